/*
 * Persists DNS records, server addresses and a session id in three SharedPreferences files through
 * PrefsHelper, as a lazily created singleton. Nothing is read or written until attachContext
 * supplies a non-null context. Domain records are stored as one entry per network type, each a
 * JSON object from domain to record text; loadDomains rebuilds the nested network-type-to-domain
 * map from them. The static lock guards singleton creation and every domain-file operation, while
 * session and service saves lock on the instance instead.
 */
package app.storage;

import android.content.Context;
import android.text.TextUtils;

import app.util.NetworkTypeUtil;

import model.DnsRecord;
import model.ServerAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainConfigStore {

    private static DomainConfigStore instance = null;
    /**
     * Shared by getInstance and the domain methods so that saveDomain's read-modify-write never
     * interleaves with a load or clear.
     */
    private final static byte[] lock = new byte[1];
    private Context context;

    private DomainConfigStore() {

    }

    public static DomainConfigStore getInstance() {
        if (instance == null) {
            synchronized (lock) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from creating two instances.
                if (instance == null) {
                    instance = new DomainConfigStore();
                }
            }
        }
        return instance;
    }

    /**
     * 注入上下文
     */
    public void attachContext(Context context) {
        if (context != null) {
            // Keeps the application context, so the store does not hold on to whichever context
            // was passed.
            this.context = context.getApplicationContext();
        }
    }

    /**
     * 获取域名配置信息
     */
    public Map<String, Map<String, DnsRecord>> loadDomains() {
        if (context == null) return null;

        Map<String, Map<String, DnsRecord>> cache = new HashMap<>();
        synchronized (lock) {
            Map<String, String> all = PrefsHelper.getAll(context, "wangguanbu_domain_sp");
            // An empty file gives null, the same as a missing context.
            if (all == null || all.size() == 0) return null;

            Set<Map.Entry<String, String>> set = all.entrySet();
            Iterator<Map.Entry<String, String>> entryIterator = set.iterator();
            Map.Entry<String, String> entry;
            String key;
            String value;
            Map<String, DnsRecord> items;
            JSONObject jsonObject;

            DnsRecord dnsRecord;
            while (entryIterator.hasNext()) {
                entry = entryIterator.next();
                if (entry == null) continue;

                key = entry.getKey();
                value = entry.getValue();
                // Empty values and unparsable JSON drop that network type's bucket; other buckets
                // still load.
                if (TextUtils.isEmpty(value)) continue;

                items = new ConcurrentHashMap<>();
                jsonObject = null;
                try {
                    jsonObject = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject == null) continue;

                Iterator<String> jsonKeyIterator = jsonObject.keys();
                while (jsonKeyIterator.hasNext()) {
                    // Records that DnsRecord.fromJson rejects are skipped, and entries are keyed
                    // by the record's own domain, not the JSON key.
                    dnsRecord = DnsRecord.fromJson(jsonObject.optString(jsonKeyIterator.next()));
                    if (dnsRecord == null) continue;
                    items.put(dnsRecord.getDomain(), dnsRecord);
                }
                // A bucket whose records all failed still goes in as an empty map.
                cache.put(key, items);
            }
        }
        return cache;
    }

    /**
     * 获取域名配置项对应的服务器配置信息
     */
    public List<ServerAddress> loadServices() {
        if (context == null) return null;

        List<ServerAddress> services = null;
        Map<String, String> all = PrefsHelper.getAll(context, "wangguanbu_service_sp");
        // Each stored entry is one server, keyed by host as written by putServices.
        if (all == null || all.size() == 0) return services;

        services = new ArrayList<>();
        Set<Map.Entry<String, String>> set = all.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        Map.Entry<String, String> entry;

        String value;
        ServerAddress serverAddress;
        while (iterator.hasNext()) {
            entry = iterator.next();
            if (entry == null) continue;

            value = entry.getValue();
            if (TextUtils.isEmpty(value)) continue;

            serverAddress = ServerAddress.fromJson(value);
            if (serverAddress == null) continue;

            services.add(serverAddress);
        }
        // Non-null once the file has entries, even if every entry failed to parse.
        return services;
    }


    public synchronized String getSessionId() {
        String sessionId = "";
        if (context != null) {
            // Gives an empty string when there is no context or no stored id.
            sessionId = PrefsHelper.getString(context, "wangguanbu_service_config_sp", "session_id", "");
        }
        return sessionId;
    }

    /**
     * 保存域名配置信息
     */
    public void saveDomain(String domain, DnsRecord dnsItem) {
        if (context == null) return;
        if (dnsItem == null) return;
        if (TextUtils.isEmpty(domain)) return;

        synchronized (lock) {

            String type = NetworkTypeUtil.getNetworkType();
            // The bucket is chosen by the network type at call time, matching how loadDomains keys
            // its map.
            String oldValue = PrefsHelper.getString(context, "wangguanbu_domain_sp", type);

            JSONObject jsonObject = null;
            if (TextUtils.isEmpty(oldValue)) {
                jsonObject = new JSONObject();
            } else {
                try {
                    jsonObject = new JSONObject(oldValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // An unparsable stored bucket aborts the save and leaves storage unchanged.
            if (jsonObject == null) return;

            // 删除旧值
            if (!TextUtils.isEmpty(jsonObject.optString(domain))) {
                jsonObject.remove(domain);
            }

            // 存储最新值
            try {
                // Stores the record's toString, which loadDomains parses with DnsRecord.fromJson,
                // so the two formats must match.
                jsonObject.put(domain, dnsItem.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole bucket is rewritten and encoded, and apply queues the disk write
            // asynchronously.
            PrefsHelper.putString(context, "wangguanbu_domain_sp", type, jsonObject.toString());
        }
    }

    /**
     * 清空域名配置信息
     */
    public void clearDomains() {
        if (context != null) {
            // Same lock as saveDomain, so a save never writes back domains cleared meanwhile.
            synchronized (lock) {
                PrefsHelper.clearPrefs(context, "wangguanbu_domain_sp");
            }
        }
    }

    /**
     * 保存域名配置项对应的服务器配置信息
     */
    public synchronized void saveServices(List<ServerAddress> services) {
        if (context != null) {
            // Entries are keyed by host: the same host overwrites, other stored hosts remain, and
            // a null or empty list writes nothing.
            PrefsHelper.putServices(context, "wangguanbu_service_sp", services);
        }
    }

    /**
     * 保存session id
     */
    public synchronized void saveSessionId(String value) {
        if (context != null) {
            PrefsHelper.putString(context, "wangguanbu_service_config_sp", "session_id", value);
        }
    }
}
