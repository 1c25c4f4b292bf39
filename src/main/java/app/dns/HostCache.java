/*
 * Keeps process-wide DNS state in static fields: a cache from network type to domain to DnsRecord,
 * a default server list built once from the ServerAddresses addresses, and a replaceable server
 * list. Static synchronized methods guard the lists and the outer map. getDomain and putDomain
 * pick the bucket from NetworkTypeUtil.getNetworkType() at call time, so a record stored under one
 * network type is not seen under another. getDomainList chooses between cached domains and the
 * configured fallback hosts.
 */
package app.dns;

import android.text.TextUtils;

import app.util.NetworkTypeUtil;

import httpdns.HttpDnsManager;

import log.HttpDnsLog;

import model.DnsRecord;
import model.ServerAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class HostCache implements ServerAddresses {

    /**
     * Outer key is a network type string and inner key a domain; it starts empty until setCache or
     * putDomain fill it.
     */
    private static final Map<String, Map<String, DnsRecord>> cache = new HashMap<>(8);
    private static final List<ServerAddress> defaultServers = new ArrayList<>(8);
    /**
     * Empty until setServers gets a non-empty list; until then randomServer returns null.
     */
    private static final List<ServerAddress> servers = new ArrayList<>(8);

    static {
        loadDefaultServers();
    }

    /**
     * 生成一个随机索引值
     */
    private static synchronized int randomIndex(int range) {
        Random random = new Random();
        return random.nextInt(range);
    }

    /**
     * 随机获取一个服务器地址
     */
    public static synchronized String randomServer(boolean isSecure) {
        int size = servers.size();
        // With no servers set this gives null, so callers need their own fallback such as
        // randomDefaultServer.
        if (size == 0) return null;

        int index = randomIndex(size);
        ServerAddress serverAddress = servers.get(index);
        if (serverAddress == null) return null;

        return serverAddress.toHostPort(isSecure);
    }

    /**
     * 加载默认服务器配置
     */
    private static void loadDefaultServers() {
        int size = addresses.length;
        for (int i = 0; i < size; i++) {
            // Every default entry gets port "443" as text, so four addresses give four entries.
            defaultServers.add(new ServerAddress(addresses[i], "443"));
        }
    }

    /**
     * 随机获取一个默认服务器地址
     */
    public static synchronized String randomDefaultServer(boolean isSecure) {
        int size = defaultServers.size();
        if (size == 0) {
            // Falls back to the first address with port 443 when secure or 80 otherwise, e.g.
            // addresses[0] + ":443".
            return isSecure ? addresses[0] + ":" + 443 : addresses[0] + ":" + 80;
        }

        int index = randomIndex(size);
        ServerAddress serverAddress = defaultServers.get(index);
        if (serverAddress == null)
            return isSecure ? addresses[0] + ":" + 443 : addresses[0] + ":" + 80;

        return serverAddress.toHostPort(isSecure);
    }

    public static Map<String, Map<String, DnsRecord>> getCache() {
        // Hands out the live map, not a copy, and does so without taking the class lock.
        return cache;
    }

    /**
     * 判断给定的域名是否在可用的域名列表中
     */
    public static boolean isWhitelisted(String host) {
        RequestConfig requestConfig = HttpDnsManager.getInstance().getConfig();
        List<String> preHosts = requestConfig.getPreferredHosts();
        // Uses an exact string match via List.contains; a null preferred list means no host is
        // whitelisted.
        return preHosts != null && preHosts.contains(host);
    }


    /**
     * 设置服务器列表
     */
    public static synchronized void setServers(List<ServerAddress> list) {
        // A null or empty list is ignored and the previous servers stay; otherwise the list is
        // replaced whole.
        if (list != null && list.size() > 0) {
            servers.clear();
            servers.addAll(list);
        }
    }

    /**
     * 清除所有域名缓存
     */
    public static synchronized void clearCache() {
        cache.clear();
    }


    /**
     * 获取域名解析记录
     */
    public static synchronized DnsRecord getDomain(String domain) {
        if (TextUtils.isEmpty(domain)) return null;

        String networkType = NetworkTypeUtil.getNetworkType();
        Map<String, DnsRecord> map = cache.get(networkType);
        // With no bucket for the current network type, e.g. just after a network switch, this
        // gives null.
        if (map == null) return null;

        return map.get(domain);
    }

    /**
     * 设置域名解析记录
     */
    public static synchronized void setCache(Map<String, Map<String, DnsRecord>> map) {
        if (map == null) return;
        cache.clear();
        cache.putAll(map);
    }

    /**
     * 存储域名
     */
    public static synchronized void putDomain(String domain, DnsRecord dnsItem) {
        if (TextUtils.isEmpty(domain)) return;

        String networkType = NetworkTypeUtil.getNetworkType();
        Map<String, DnsRecord> map = cache.get(networkType);
        // The bucket is created as a ConcurrentHashMap on the first put for a network type.
        if (map == null) {
            map = new ConcurrentHashMap<>();
            cache.put(networkType, map);
        }

        // 更新缓存
        map.remove(domain);
        // dnsItem must be non-null for buckets made here, since ConcurrentHashMap rejects null
        // values.
        map.put(domain, dnsItem);
    }

    /**
     * 获取域名列表
     */
    public static synchronized List<String> getDomainList(String networkType, String cacheKey, RequestConfig requestConfig) {
        List<String> domainList = null;

        Map<String, Map<String, DnsRecord>> hotCache = getCache();
        // True when any network type has a bucket, not only cacheKey; a missing cacheKey still
        // falls back below.
        boolean isHasCache = hotCache.size() > 0;
        // networkType must be non-null because startsWith is called on it.
        HttpDnsLog.logInfo("networkType : " + networkType + " , isHasCache : " + hotCache.keySet().contains(networkType) + " , isWifi : " + networkType.startsWith("wifi_"));

        if (isHasCache) {
            // 读取缓存
            Map<String, DnsRecord> domainRecordMap = getCache().get(cacheKey);
            if (domainRecordMap != null) {
                domainList = new ArrayList<>(domainRecordMap.keySet());
                HttpDnsLog.logInfo("updateCached  domainList : " + domainList.toString());
            } else {
                // The configured list is returned by reference and is an empty list unless the
                // builder set one.
                domainList = requestConfig.getFallbackHosts();
            }
        } else {
            domainList = requestConfig.getFallbackHosts();
        }

        return domainList;
    }
}
