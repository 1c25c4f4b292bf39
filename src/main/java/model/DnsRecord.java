/*
 * Cached resolution result for one domain. It is built from JSON either by parseRecords, from a
 * server response, or by fromJson, from its own toString output. Expiry checks use the global
 * config TTL. Parsing passes the IPs through IpSortHelper and keeps the parsed order when no
 * sorter is active. mergeIps later adds IPs from IpListParser without duplicates.
 */
package model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import httpdns.HttpDnsManager;
import log.HttpDnsLog;
import app.net.httpdns.parser.IpListParser;
import resolver.engine.IpSortHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsRecord {

    private List<String> ips;

    private String domain;

    /**
     * 服务器返回的有效期
     */
    private long ttl;

    /**
     * 开始计时的时间
     */
    private long refreshTime;

    public DnsRecord() {
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getTtl() {
        return ttl;
    }

    /**
     * 判断是否需要刷新（已超过有效期的75%）
     */
    public boolean isRefreshNeeded() {
        long userTtl = HttpDnsManager.getInstance().getConfig().getTtl();
        // 用户自定义ttl为-1时不刷新
        if (userTtl == -1) {
            return false;
        }

        //当前时间
        long currentTime = System.currentTimeMillis();

        //ttl默认 服务器返回
        long realTime = ttl;

        //用户自定义ttl 大于0 的时候 生效
        if (userTtl > 0) {
            realTime = userTtl;
        }

        // Uses 75% of the TTL in milliseconds, computed as a double: a 60 s TTL set at time T
        // needs refreshing from T + 45000 ms onward. A user TTL of 0, or below -1, falls through
        // to the server TTL.
        return refreshTime + realTime * 1000 * 0.75 <= currentTime;
    }

    /**
     * 判断是否过期
     */
    public boolean isExpired() {
        long userTtl = HttpDnsManager.getInstance().getConfig().getTtl();
        //如果用户设置不需要刷新ttl则返回false
        if (userTtl == -1) {
            return false;
        }
        //当前时间
        long currentTime = System.currentTimeMillis();

        //ttl默认 服务器返回
        long realTime = ttl;

        //用户自定义ttl 大于0 的时候 生效
        if (userTtl > 0) {
            realTime = userTtl;
        }

        HttpDnsLog.logInfo("isCacheExpires  userDefinedTll : " + userTtl + " ,ttl: " + ttl
                + ", refreshTime : " + refreshTime + " , currentTime : " + currentTime);
        // Uses the full TTL window, so a 60 s TTL expires at refreshTime + 60000 ms.
        return refreshTime + realTime * 1000 <= currentTime;
    }

    /**
     * 合并增量IP列表
     */
    public void mergeIps() {
        if (TextUtils.isEmpty(domain)) {
            return;
        }

        List<String> dnsResolve = IpListParser.parseIpList(domain);
        if (dnsResolve == null || dnsResolve.size() == 0) {
            return;
        }

        // Without a current list, the parsed IPs are copied in parsed order; otherwise only
        // missing ones are appended, so existing entries and their order stay.
        if (ips == null) {
            ips = new ArrayList<>(dnsResolve);
            return;
        }

        for (String ip : dnsResolve) {
            if (!containsIp(ip)) {
                ips.add(ip);
            }
        }
    }

    @Override
    public String toString() {
        // An empty record serializes to an empty string, which fromJson reads as no record; the
        // keys written here are the ones parseRecord reads back.
        if (ips == null || ips.size() == 0) {
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray(this.ips);
        try {
            jsonObject.put("domain", domain);
            jsonObject.put("refreshTime", refreshTime);
            jsonObject.put("ttl", ttl);
            jsonObject.put("ip", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Gives this record its own copy of a non-empty IP list, so the two records don't share it; a
     * null source leaves every field at its default.
     */
    public DnsRecord(DnsRecord dnsRecord) {
        if (dnsRecord != null) {
            this.domain = dnsRecord.domain;
            this.ttl = dnsRecord.ttl;
            this.refreshTime = dnsRecord.refreshTime;
            if (dnsRecord.ips != null && dnsRecord.ips.size() > 0) {
                this.ips = new ArrayList<>(dnsRecord.ips);
            }
        }
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public boolean containsIp(String ip) {
        if (ips == null || ips.size() == 0) {
            return false;
        }

        return ips.contains(ip);
    }

    /**
     * Returns the response's "data" object, or null for an empty body, invalid JSON, or a "data"
     * value that is missing or not an object.
     */
    private static JSONObject parseData(String responseBody) {
        if (TextUtils.isEmpty(responseBody)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            return jsonObject.optJSONObject("data");
        } catch (JSONException e) {
            return null;
        }
    }

    private static DnsRecord parseRecord(JSONObject jsonObject, String domain) {
        if (jsonObject == null) {
            return null;
        }
        // A missing ttl becomes -1; a missing or zero refreshTime is replaced below by the current
        // time, so the record counts as freshly fetched.
        long ttl = jsonObject.optLong("ttl", -1);
        long refreshTime = jsonObject.optLong("refreshTime");
        JSONArray array = jsonObject.optJSONArray("ip");
        // Records without a non-empty ip array are dropped; an array holding only empty strings
        // still yields a record, with an empty IP list.
        if (array == null || array.length() == 0) {
            return null;
        }

        DnsRecord record = new DnsRecord();
        record.setRefreshTime(refreshTime == 0 ? System.currentTimeMillis() : refreshTime);
        record.setDomain(domain);
        List<String> ips = new ArrayList<>();
        record.setTtl(ttl);
        int len = array.length();
        for (int i = 0; i < len; i++) {
            String ip = array.optString(i);
            if (!TextUtils.isEmpty(ip)) {
                ips.add(ip);
            }
        }

        /*
        对结果进行排序
         */
        List<String> sorted = IpSortHelper.sortIps(ips);
        // IpSortHelper returns null when no sorter is active, so the parsed order is kept then, or
        // when sorting yields nothing.
        if (sorted == null || sorted.isEmpty()) {
            record.setIps(ips);
        } else {
            record.setIps(sorted);
        }

        return record;
    }

    public static DnsRecord fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (obj == null) {
            return null;
        }

        // The domain comes from the object itself, as toString writes it, and a stored refreshTime
        // is kept rather than reset.
        return parseRecord(obj, obj.optString("domain"));
    }

    public static List<DnsRecord> parseRecords(String responseBody) {
        if (TextUtils.isEmpty(responseBody)) {
            return null;
        }

        List<DnsRecord> records = new ArrayList<>();
        JSONObject data = parseData(responseBody);
        if (data == null) {
            return null;
        }

        // Each key under data is taken as the domain for its object; non-object values and
        // unusable entries are skipped, so once data exists the result may be empty but is not
        // null.
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject obj = data.optJSONObject(key);
            if (obj == null) {
                continue;
            }

            DnsRecord dnsRecord = parseRecord(obj, key);
            if (dnsRecord != null) {
                records.add(dnsRecord);
            }
        }

        return records;
    }
}
