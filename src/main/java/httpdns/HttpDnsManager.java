/*
 * Resolves host names to IP addresses through an HTTP DNS service, using one process-wide instance
 * that holds the context, config, session id and network-type state. init must run first. It
 * restores saved domain records and, if it is less than six hours old, the saved server list.
 * checkRefreshNeeded then either refetches the server list in the background or preloads the
 * configured hosts. getIpsByHosts answers at once from HostCache or a parsed fallback and resolves
 * again in the background, where fetchIpsFromHttpDns sends a comma-joined domain query to a random
 * cached server and stores the results in memory and on disk.
 */
package httpdns;

import android.content.Context;
import android.text.TextUtils;

import callback.ResolveCallback;
import callback.RequestCallback;
import app.dns.HostCache;
import app.dns.RequestConfig;
import app.dns.TaskExecutor;
import log.HttpDnsLog;
import model.DnsRecord;
import model.ServerAddress;
import model.ServiceConfig;
import app.httpdns.FrequencyLimiter;
import app.httpdns.HostResolver;
import app.httpdns.HttpRequester;
import resolver.engine.IpResolver;
import app.storage.DomainConfigStore;
import app.storage.PrefsHelper;
import app.storage.PrefsProvider;
import app.storage.PrefsRegistry;
import sdk.net.httpdns.util.EncodeUtils;
import sdk.net.httpdns.util.IdUtils;
import sdk.net.httpdns.util.NetworkMonitor;
import app.net.httpdns.parser.IpListParser;
import app.util.NetworkTypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpDnsManager {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static HttpDnsManager instance;
    private Context context;
    private RequestConfig config;
    private NetworkMonitor networkMonitor;
    /**
     * Restored from DomainConfigStore in init, replaced after every server-list fetch, and sent as
     * X-SESSION-ID on domain queries.
     */
    private String sessionId = "";
    /**
     * Passed to every server and domain request; it is null-checked before onSuccess is called.
     */
    private RequestCallback callback;
    /**
     * Network type last seen by onNetworkChanged; it stays null until the first call with a
     * non-empty type.
     */
    private String lastNetworkType;
    /**
     * Gate for fetchIpsFromHttpDns, which sends nothing while it is false. It is set on executor
     * threads and read on callers' threads, hence volatile.
     */
    private static volatile boolean hasCachedIps = false;
    /**
     * Makes the first onNetworkChanged call only record the current type, without triggering a
     * refetch.
     */
    private static boolean firstNetworkChange = true;

    private HttpDnsManager() {

    }

    /**
     * Returns the domains of records cached for the current network type whose isRefreshNeeded is
     * true. It returns null when that type has no map or an empty map, but an empty list when
     * records exist and none need a refresh.
     */
    private List<String> getCachedHostNames(){
        String networkType = NetworkTypeUtil.getNetworkType();
        Map<String,DnsRecord> map = HostCache.getCache().get(networkType);
        if(map == null || map.size() == 0){
            return null;
        }else{
            List<String> domainList = new ArrayList<>(map.size());
            for (String key : map.keySet()) {
                DnsRecord record = map.get(key);
                if (record != null && record.isRefreshNeeded()) {
                    domainList.add(record.getDomain());
                }
            }
            return domainList;
        }
    }

    /**
     * Adds the session header to a fresh base map. When no session id exists yet, a fixed marker
     * is sent so the header is always present.
     */
    private Map<String,String> getRequestHeaders(){
        Map<String,String> headerMap = getBaseHeaders();
        String sessionId = TextUtils.isEmpty(this.sessionId) ? "getSessionError" : this.sessionId;
        headerMap.put("X-SESSION-ID",sessionId);
        return headerMap;
    }

    /**
     * Server-list fetches send only these headers; domain queries add the session header through
     * getRequestHeaders. A new map is built on each call, so callers may add to it freely.
     */
    private Map<String,String> getBaseHeaders(){
        Map<String,String> headerMap = new HashMap<>();
        headerMap.put("X-SDK-VERSION","v1.2.6.3");
        headerMap.put("X-OS-TYPE","android");
        headerMap.put("Host","gateway.example");
        return headerMap;
    }
    /**
     * get instance of HttpDnsManager
     *
     * @return the singleton of HttpDnsManager
     */
    public static HttpDnsManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check under the class
        // lock keeps concurrent first callers from creating two instances.
        if (instance == null) {
            synchronized (HttpDnsManager.class) {
                if (instance == null) {
                    instance = new HttpDnsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Both steps run in one task, in order, so the preload sees the hasCachedIps value and the
     * server list that the fetch just set.
     */
    private void refreshServerConfig() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fetchIpsFromServer();
                preLoadHotDomains();
            }
        });
    }

    /**
     * Restores the saved server list only when the stored refresh time is less than 21600000 ms
     * (six hours) old; -1 means no list was ever saved. hasCachedIps is not touched here;
     * checkRefreshNeeded decides that.
     */
    private void loadCachedHostsIfFresh() {
        long refreshTime =
                PrefsHelper.getLong(context, "wangguanbu_service_config_sp", "server_refresh_time", -1);
        if (refreshTime == -1) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - refreshTime;

        if (interval < 21600000L) {
            //在有效期范围之内，恢复服务器信息列表，
            //若过期，则在checkRefreshNeeded方法中触发
            List<ServerAddress> services =
                    DomainConfigStore.getInstance().loadServices();
            HostCache.setServers(services);
        }
    }

    /**
     * A null or empty fallback-host list does nothing. With retry enabled, every non-whitelisted
     * host is queried again; otherwise only those that are missing or expired.
     */
    private void preLoadHotDomains() {
        final List<String> hotNameList = this.config.getFallbackHosts();
        if (hotNameList != null) {
            HttpDnsLog.logInfo("preLoadDomain hotNameList :  " + hotNameList.toString());
            final int size = hotNameList.size();
            if (size > 0) {
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (HttpDnsManager.this.config.isRetryEnabled()) {
                            // size is taken when the task is scheduled and bounds the loop in both
                            // helpers.
                            refreshPreLoadList(size,hotNameList);
                        } else {
                            preLoadFromCache(size,hotNameList);
                        }
                    }
                });
            }
        }
    }

    /**
     * A refetch happens when the current and stored network types are both non-empty and differ.
     * Otherwise it happens when no refresh time is stored or the time is over six hours old.
     * Example: stored "wifi", current "4g" refetches whatever the age; an empty stored type falls
     * through to the age check.
     */
    private void checkRefreshNeeded() {
        // 检测网络切换，拉取服务器解析地址
        String networkType = NetworkTypeUtil.getNetworkType();
        //获取保存的网络类型
        String preNetworkType = PrefsHelper.getString(context, "wangguanbu_service_config_sp",
                "server_refresh_network", "");

        if (!TextUtils.isEmpty(networkType) && !TextUtils.isEmpty(preNetworkType) && !TextUtils.equals(networkType, preNetworkType)) {
            //当前网络类型和保存的网络类型不相等，说明其网络类型发生改变，则需要重新从服务器拉取IP地址
            refreshServerConfig();
        } else {
            long refreshTime =
                    PrefsHelper.getLong(context, "wangguanbu_service_config_sp", "server_refresh_time", -1);
            //网络类型不变的情况，也需要判断其有效期，如果过期则重新从服务器拉取IP地址
            if (refreshTime == -1) {
                refreshServerConfig();
            } else {
                long currentTime = System.currentTimeMillis();
                long interval = currentTime - refreshTime;
                if (interval > 21600000L) {
                    // 超过有效期
                    refreshServerConfig();
                } else {
                    //有效期之内，直接恢复缓存域名的解析
                    hasCachedIps = true;
                    preLoadHotDomains();
                }
            }
        }
    }

    /**
     * A null server list from the first HTTPS fetch leads to one more attempt, against another
     * randomly picked default server. The session id is regenerated after each attempt.
     * hasCachedIps becomes true only for a non-empty list, and in that case the frequency
     * limiter's block is reset.
     */
    private void fetchIpsFromServer() {
        // HTTP request
        String serverUrl = buildServerUrl(true);
        ServiceConfig serviceConfig = HttpRequester.get(serverUrl,getBaseHeaders(),this.callback);
        List<ServerAddress> services = ServerAddress.loadServers(context,serviceConfig);
        //完成网络请求，更新会话ID
        this.sessionId = EncodeUtils.encode(IdUtils.generateId()+System.currentTimeMillis());
        //防止HTTPS请求失败的情况，再次通过HTTPS请求另一台服务端
        if (services == null) {
            // HTTPS again: a plain HTTP server list could be forged on the way
            serverUrl = buildServerUrl(true);
            // buildServerUrl picks a random default server on each call, so this retry may reach a
            // different host.
            serviceConfig = HttpRequester.get(serverUrl,getBaseHeaders(),this.callback);
            services = ServerAddress.loadServers(context,serviceConfig);
            //完成网络请求，更新会话ID
            sessionId = EncodeUtils.encode(IdUtils.generateId()+System.currentTimeMillis());
        }
        // Persists the list before the flag is updated; a null list leaves the stored refresh time
        // and network unchanged.
        saveServerIps(services);
        if(services != null && services.size() > 0){
            hasCachedIps = true;
            //重置请求失败次数，并解除封禁
            FrequencyLimiter.getInstance().resetBlock();
        }else{
            hasCachedIps = false;
        }
    }

    /**
     * 当且仅当在网络发生变化时，调用该接口
     */
    public void onNetworkChanged() {
        //          若果无网络，不做处理
        String networkType = NetworkTypeUtil.getNetworkType();
        // An empty type (no network) and an unchanged type are ignored. The host list is computed
        // on the calling thread before lastNetworkType is overwritten, so it is based on both the
        // new and the previous type.
        if (!TextUtils.isEmpty(networkType) && !networkType.equals(lastNetworkType)) {
            if (firstNetworkChange) {
                firstNetworkChange = false;
                lastNetworkType = networkType;
                return;
            }

            HttpDnsLog.logInfo("networkType : " + networkType + "  preNetworkType : " + lastNetworkType);

            // Computed here, outside the task, because lastNetworkType is reassigned below before
            // the task runs.
            final List<String> hostNames = HostCache.getDomainList(networkType,lastNetworkType,this.config);

            // 网络切换,需要同步请求网络拉取服务器列表
            TaskExecutor.execute(new Runnable() {
                // The fetch comes first so that queryIps sees the new server list and the new
                // hasCachedIps value.
                @Override
                public void run() {
                    //重新从服务器获取
                    fetchIpsFromServer();
                    //重新解析缓存中的Hostnames
                    queryIps(hostNames);
                }
            });

            //注意：这里给lastNetworkType赋值之后，是准备给切换网络时使用，
            // 在onNetworkChanged被调用完后才真正改变了网络类型
            lastNetworkType = networkType;
        }
    }

    /**
     * Returns the RequestConfig, creating a default one if none is set
     *
     * @return the config
     */
    public RequestConfig getConfig() {
        // Creates a default config if init has not run; a later init replaces it.
        if (this.config == null) {
            this.config = RequestConfig.Builder.create();
        }
        return config;
    }

    public Context getContext() {
        return context;
    }

    /**
     * init the HttpDnsManager with the default config
     *
     * @param context
     */
    public void init(Context context) {
        // Same as init with a freshly built default RequestConfig.
        init(context, RequestConfig.Builder.create());
    }

    /**
     * 初始化HttpDns(必须初始化后才能请求)<br/>
     *
     * @param context The context that should not be null
     * @param config  different configs
     */
    public void init(Context context, RequestConfig config) {
        // A null context leaves the manager uninitialized; lookups then fail on the null config.
        if (context == null) {
            return;
        }
        // Only the application context is kept, so the singleton does not hold an activity alive.
        this.context = context.getApplicationContext();
        if (config != null) {
            this.config = config;
        } else {
            this.config = RequestConfig.Builder.create();
        }
        // Logging is switched first so the steps below can log.
        HttpDnsLog.setEnabled(this.config.isLogEnabled());
        PrefsProvider prefsProvider = this.config.getPrefsProvider();
        if (prefsProvider != null) {
            // The provider is registered before any PrefsHelper read or write below.
            PrefsRegistry.setProvider(prefsProvider);
        }

        // IpResolver is initialised only when no IP processor is configured and logging is
        // enabled.
        if (this.config.getIpProcessor() == null) {
            if (this.config.isLogEnabled()) {
                //初始化日志工具
                IpResolver.getInstance().init(context);
            }
        }
        networkMonitor = new NetworkMonitor();
        networkMonitor.init(context);
        //初始化域名存储管理类的上下文
        DomainConfigStore.getInstance().attachContext(context);
        //从本地缓存中获取已存在的域名解析结果
        HostCache.setCache(DomainConfigStore.getInstance().loadDomains());
        // The restored session id is used until the next server fetch replaces it.
        sessionId = DomainConfigStore.getInstance().getSessionId();
        //根据有效期恢复服务器列表
        loadCachedHostsIfFresh();
        //检测网络类型是否发生变化，若果发生变化，则重新从Server端获取IP
        checkRefreshNeeded();
    }


    /**
     * 清除HttpDns缓存
     */
    public void clearCache() {
        // Clears domain records in memory and on disk. The server list and the stored refresh time
        // and network stay as they are.
        HostCache.clearCache();
        //清除本地缓存文件
        DomainConfigStore.getInstance().clearDomains();
    }

    /**
     * 获取域名对应的IP(若当前对应网络域名缓存中未找到对应域名的IP，则会解析域名，下次尝试可以获取到IP)
     *
     * @param hostNames 待解析的一组域名
     * @return an list of host mapping records with built-in and resolved ips, could be invalid or expired
     */
    public List<DnsRecord> getIpsByHosts(final List<String> hostNames, final ResolveCallback resolveCallback) {
        // Null or empty input returns null and schedules nothing. Each host is looked up in the
        // cache without its scheme; on a miss, a record is built with the original host as domain
        // and IpListParser's result as IPs. The returned list can be stale; fresh results reach
        // resolveCallback from the executor thread.
        if(hostNames == null || hostNames.size() == 0){
            return null;
        }else{
            int size = hostNames.size();
            List<DnsRecord> addrList = new ArrayList<>(size);
            for (int i = 0 ; i < size ; i++){
                String host = hostNames.get(i);
                DnsRecord addr = getIpFromCache(stripScheme(host));
                if (addr != null) {
                    addrList.add(addr);
                }else{
                    addr = new DnsRecord();
                    addr.setDomain(host);
                    addr.setIps(IpListParser.parseIpList(host));
                    addrList.add(addr);
                }
            }

            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    resolveIpList(hostNames,resolveCallback);
                }
            });

            return addrList;
        }

    }

    private List<DnsRecord> resolveIpList(final List<String> hostNames, ResolveCallback resolveCallback) {
        if (hostNames == null || hostNames.size() == 0) {
            return null;
        }

        //查询本地缓存可以直接使用的域名解析结果
        List<DnsRecord> result = new ArrayList<>();
        List<String> preSolveHostNames = new ArrayList<>();
        int size = hostNames.size();
        for (int index = 0; index < size; ++index) {
            String hostName = hostNames.get(index);
            if (HostCache.isWhitelisted(hostName)) {
                DnsRecord record = new DnsRecord();
                record.setDomain(hostName);
                record.setIps(IpListParser.parseIpList(hostName));
                result.add(record);
            } else {
                // The cache is keyed by names without a scheme.
                DnsRecord addr = HostCache.getDomain(stripScheme(hostName));
                if (addr == null) {
                    preSolveHostNames.add(hostName);
                } else {
                    result.add(addr);
                }
            }
        }

        //获取上次缓存域名的Hostname列表
        List<String> refreshHostNames = getCachedHostNames();
        //解析失败的Hostname列表
        List<String> resolveFailedHostNames = new ArrayList<>(preSolveHostNames);
        // Refresh-needed names join the same query only to update the cache; their records are not
        // added to result.
        if (refreshHostNames != null && refreshHostNames.size() > 0) {
            resolveFailedHostNames.addAll(refreshHostNames);
        }

        //查询失败,做HttpDNS解析
        List<DnsRecord> addressList = queryIps(resolveFailedHostNames);

        // Records are keyed by the domain the server returned; a later duplicate overwrites an
        // earlier one.
        int addressLength = (addressList != null) ? addressList.size() : 0;
        Map<String, DnsRecord> addrMap = new HashMap<>();
        if (addressLength > 0) {
            //将解析的结果保存到临时的表中
            for (int i = 0; i < addressLength; ++i) {
                DnsRecord addr = addressList.get(i);
                if (addr != null && !TextUtils.isEmpty(addr.getDomain())) {
                    addrMap.put(addr.getDomain(), addr);
                }
            }
        }

        size = preSolveHostNames.size();
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                String hostName = preSolveHostNames.get(i);
                //从解析结果的Map(addrMap)中拿到已经解析好的结果
                DnsRecord addr = addrMap.get(stripScheme(hostName));
                if (addr != null) {
                    //将该结果添加到result中
                    result.add(addr);
                } else {
                    //未解析到结果时，构建兜底的DnsRecord
                    DnsRecord preAddr = new DnsRecord();
                    preAddr.setDomain(hostName);
                    preAddr.setIps(IpListParser.parseIpList(hostName));
                    result.add(preAddr);
                }
            }
        }

        // The callback fires even when the query failed, in which case the list holds only cached,
        // whitelisted and fallback records.
        if (resolveCallback != null) {
            // 通知调用者IP解析已完成
            resolveCallback.onIpsParsed(result);
        }
        return result;
    }

    /**
     * 取缓存中位于缺省域名列表中的域名解析
     * from cache
     */
    private void preLoadFromCache(final int size, final List<String> hotNameList) {
        // Whitelisted hosts and cached, unexpired records are skipped, so only missing or expired
        // names are queried.
        if(hotNameList == null || hotNameList.size() == 0){
            return;
        }else{
            List<String> preLoadDomainList = new ArrayList<>(size);
            // The loop runs to the size passed in, which the caller took from this same list.
            for (int index = 0; index < size; ++index) {
                String hostName = hotNameList.get(index);
                if (HostCache.isWhitelisted(hostName)) {
                    continue;
                }
                DnsRecord addr = HostCache.getDomain(hostName);
                //缓存中已经存在的域名解析,则暂不进行刷新，该方法主要用于预取解析失败的域名预取
                if (addr == null || addr.isExpired()) {
                    preLoadDomainList.add(hostName);
                }
            }
            HttpDnsLog.logInfo("preLoadDomainList : " + preLoadDomainList.toString());
            queryIps(preLoadDomainList);
        }
    }

    /**
     * 刷新缺省域名列表中的域名解析
     * refresh
     */
    private void refreshPreLoadList(int size, List<String> hotNameList) {
        // Every non-whitelisted fallback host is queried, whatever its cache state.
        List<String> refreshPreLoadDomainList = new ArrayList<>();
        for (int index = 0; index < size; ++index) {
            String hostName = hotNameList.get(index);
            if (HostCache.isWhitelisted(hostName)) {
                continue;
            }
            //刷新缺省域名列表中的域名解析
            refreshPreLoadDomainList.add(hostName);
        }
        HttpDnsLog.logInfo("refreshPreLoadDomainList : " + refreshPreLoadDomainList.toString());
        queryIps(refreshPreLoadDomainList);
    }

    /**
     * 保存服务器下发的IP(保存到缓存和本地磁盘中)
     */
    private void saveServerIps(List<ServerAddress> services) {
        // A null list writes nothing. An empty but non-null list is still stored and stamps the
        // refresh time and network.
        if (services != null) {
            long currentTime = System.currentTimeMillis();
            PrefsHelper.putLong(context, "wangguanbu_service_config_sp", "server_refresh_time", currentTime);
            //保存当前网络类型
            PrefsHelper.putString(context, "wangguanbu_service_config_sp", "server_refresh_network", NetworkTypeUtil.getNetworkType());
            HostCache.setServers(services);
            //存储到域名存储管理类
            if (context != null) {
                DomainConfigStore.getInstance().saveServices(services);
                DomainConfigStore.getInstance().saveSessionId(sessionId);
            }
        }
    }

    /**
     * 获取缓存中的域名解析结果
     */
    private DnsRecord getIpFromCache(String hostName) {
        // Returns null when the record is missing or has no IPs, so the caller uses a fallback. An
        // expired record is returned only when config.isEnabled() is true.
        DnsRecord hostRecord = HostCache.getDomain(hostName);
        //非本地IP地址缓存中不存在该域名或者解析结果为空，则也需调用HTTP请求接口请求下次解析该域名
        if (hostRecord == null || hostRecord.getIps() == null || hostRecord.getIps().size() == 0) {
            return null;
        }

        boolean isExpires = hostRecord.isExpired();
        HttpDnsLog.logInfo("getIpFromCache isExpires : " + isExpires);
        if (isExpires) {
            //是否ip过期后，仍使用缓存ip
            if (this.config.isEnabled()) {
                return hostRecord;
            }
            return null;
        }
        return hostRecord;
    }

    /**
     * 先通过HTTPS解析域名列表，无结果时再通过HTTPS向另一台服务器解析（不用HTTP，以免解析结果被篡改）
     */
    private List<DnsRecord> queryIps(List<String> hostNames) {
        // The second attempt runs when the first returns null or empty, whether from a
        // precondition check, a failed request or an empty parse.
        List<DnsRecord> addrList = fetchIpsFromHttpDns(hostNames, true);

        if (addrList == null || addrList.size() == 0) {
            addrList = fetchIpsFromHttpDns(hostNames, true);
        }

        return addrList;
    }

    /**
     * 去掉Scheme -> http的字段
     */
    private String stripScheme(String hostName) {
        if (TextUtils.isEmpty(hostName)) {
            return null;
        }

        if (hostName.contains("http://")) {
            hostName = hostName.replace("http://", "");
        }

        if (hostName.contains("https://")) {
            hostName = hostName.replace("https://", "");
        }

        return hostName;
    }

    /**
     * 根据Hostname列表从服务端解析，返回的结果并记录到域名解析表和客户端缓存
     * @param hostNames  域名列表，可以多个域名同时返回IP
     * @param isHttps  是否使用HTTPS请求
     * @return 解析结果，无结果时为null
     */
    private List<DnsRecord> fetchIpsFromHttpDns(List<String> hostNames, boolean isHttps) {
        //1、判断参数是否为空，不能为空
        if(hostNames == null || hostNames.size() < 1){
            // The checks run in this order: empty input, no server list, no network, then the
            // frequency block. Each one returns null without recording a failure.
            return null;
        }

        List<DnsRecord> recordList = null;
        StringBuilder sb;

        //2、判断是否存在可用的服务器IP，没有可用的服务器IP，则直接中断请求
        if(!hasCachedIps){
            return null;
        }

        //3、判断网路是否可用
        if(NetworkTypeUtil.isNetworkUnavailable()){
            return null;
        }

       //4、判断是否需要拦截请求(请求频率太高导致)
        if(FrequencyLimiter.getInstance().isBlocked()){
            return null;
        }

        //拼接域名，域名之间以','分隔
        sb = new StringBuilder();
        for (int i = 0; i < hostNames.size(); ++i){
            sb.append(stripScheme(hostNames.get(i)));
            sb.append(",");
        }
        String domains = sb.toString();
        if(TextUtils.isEmpty(domains)){
            return null;
        }
        //去掉多余的一个,
        domains = domains.substring(0, domains.length() - 1);

        // Free DNS is off; the scope parameter is added only when caching is enabled in the
        // config.
        String url = buildDomainUrl(domains,false,this.config.isCacheEnabled(), isHttps);
        if(TextUtils.isEmpty(url)){
            return null;
        }
        HttpDnsLog.logInfo("handlerMultiHttpDNS url : " + url);

        // The scheme is added here because buildDomainUrl returns only host, path and query.
        String hostUrl = isHttps ? "https://" + url : "http://" + url;
        ServiceConfig serviceResult = HostResolver.getInstance().resolve(hostUrl,getRequestHeaders(),this.callback);

        //没有请求到数据,则记录尝试请求的时间
        if(serviceResult == null){
            // Only failed requests record a timestamp with FrequencyLimiter, whose isBlocked check
            // above then decides whether later queries go out.
            long currentTime = System.currentTimeMillis();
            FrequencyLimiter.getInstance().recordTimestamp(currentTime);
        }else{
            String json = serviceResult.getConfigJson();
            //解析JSON
            recordList = DnsRecord.parseRecords(json);
            Map<String,List<String>> domainIpMap = new HashMap<>(8);
            if(recordList != null && recordList.size() > 0){
                int size = recordList.size();
                for (int i = 0 ; i < size ; i++){
                    DnsRecord record = recordList.get(i);
                    if(record == null){
                        continue;
                    }
                    //域名匹配配置时，合并该记录的IP
                    if (this.config.matchesPattern(record.getDomain())) {
                        record.mergeIps();
                    }
                    //缓存域名解析的结果到本地
                    cacheIp(record);
                    domainIpMap.put(record.getDomain(), record.getIps());
                }
            }
            // The callback receives the request URL, the requested names as one string, the server
            // timestamp, the raw JSON and a map from each domain to its IPs.
            if (this.callback != null) {
                this.callback.onSuccess(hostUrl,hostNames.toString(),serviceResult.getUpdatedAt(),json,domainIpMap);
            }
        }

        return recordList;
    }

    //<editor-fold desc="Url Builders">
    private String buildServerUrl(boolean isHttps) {
        // Picks from the default servers, not the fetched list, since this is the call that
        // obtains the list.
        return (isHttps ? "https://" : "http://") + HostCache.randomDefaultServer(isHttps) + "/httpdns/v2/s";
    }

    /**
     * Returns the URL without a scheme, or null when no cached server exists for the protocol.
     * Example: server "s", domains "a,b" and withScope true give
     * "s/httpdns/v2/d?domain=a,b&scope=".
     */
    private String buildDomainUrl(String domains,boolean isFreeDns,boolean withScope,boolean isHttps){
        StringBuilder sb = new StringBuilder();

        String httpDnsIp = HostCache.randomServer(isHttps);
        //判断httpDnsIp是否为空，如果为空则直接中断请求
        if(TextUtils.isEmpty(httpDnsIp)){
            return null;
        }
        sb.append(httpDnsIp);
        sb.append("/httpdns/v2/d?domain=");

        sb.append(domains);

        if(isFreeDns){
            sb.append("&free=on");
        }

        if(withScope){
            sb.append("&scope=");
        }

        return sb.toString();
    }

    /**
     * Records without a domain are skipped. One new DnsRecord built from the parsed one goes both
     * into HostCache and, once init has set the context, to disk.
     */
    private void cacheIp(DnsRecord record) {
        if (record == null || TextUtils.isEmpty(record.getDomain())) {
            return;
        }
        //缓存到内存和本地磁盘中
        DnsRecord copy = new DnsRecord(record);
        //具体缓存有关域名的信息
        HostCache.putDomain(copy.getDomain(),copy);

        if(context != null) {
            DomainConfigStore.getInstance().saveDomain(copy.getDomain(),copy);
        }
    }
    //</editor-fold>

}
