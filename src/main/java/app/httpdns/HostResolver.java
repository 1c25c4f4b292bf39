/*
 * Resolves a host to a ServiceConfig through HttpRequester, optionally with an in-memory cache.
 * Settings are read once from the manager's RequestConfig when the singleton is built: caching is
 * on only if isDebug() is true, the retry wait is the connect timeout, and the retry cap is the
 * retry count. With caching on, a host another thread is already fetching makes the caller wait
 * and retry. Otherwise a stale or missing entry is fetched and stored, and a fresh one comes
 * straight from the cache.
 */
package app.httpdns;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import httpdns.HttpDnsManager;
import callback.RequestCallback;
import app.dns.RequestConfig;
import model.ServiceConfig;

/**
 * 请求域名缓存
 *
 */
public class HostResolver {
    private static volatile HostResolver instance = null;
    private boolean cacheEnabled = false;
    private static int maxRetries;
    private int retryIntervalMs;
    // 并发队列
    private volatile Queue<String> pendingHosts = new LinkedBlockingQueue<>();
    private Map<String, ServiceConfig> cache = new ConcurrentHashMap<>(8);

    private HostResolver() {
        RequestConfig config = HttpDnsManager.getInstance().getConfig();
        if (null != config) {
            cacheEnabled = config.isDebug();
            retryIntervalMs = config.getConnectTimeoutMs();
            maxRetries = config.getRetryCount();
        }
    }

    public static HostResolver getInstance() {
        if (null == instance) {
            synchronized (HostResolver.class) {
                if (null == instance) {
                    instance = new HostResolver();
                }
            }
        }
        return instance;
    }

    private boolean hasRetryInterval() {
        return retryIntervalMs > 0;
    }

    private void sleepBeforeRetry() {
        if (hasRetryInterval()) {
            try {
                Thread.sleep(retryIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public ServiceConfig resolve(String host, Map<String, String> params, RequestCallback callback) {
        return resolveWithRetry(host, params, callback, 0);
    }

    private ServiceConfig resolveWithRetry(String host, Map<String, String> params,
                                           RequestCallback callback, int retryCount) {
        if (!cacheEnabled) {
            return HttpRequester.get(host, params, callback);
        }
        // Once the retries are used up, or whenever maxRetries is 0, the cache is bypassed and the
        // host is fetched directly.
        if (!canRetry(retryCount)) {
            return HttpRequester.get(host, params, callback);
        }
        // Another call is fetching this host, so wait and try again. E.g. with a cap of 3 and 500
        // ms this sleeps three times, 1500 ms in all, then fetches directly.
        if (pendingHosts.contains(host)) {
            sleepBeforeRetry();
            return resolveWithRetry(host, params, callback, retryCount + 1);
        }
        ServiceConfig serviceConfig;
        if (needsRefresh(host)) {
            pendingHosts.add(host);

            serviceConfig = HttpRequester.get(host, params, callback);
            // A failed fetch clears the pending mark so waiting callers stop waiting, and the
            // callback also gets -1.
            if (serviceConfig == null) {
                pendingHosts.remove(host);
                if (null != callback) {
                    callback.onFailed(host, -1, "");
                }
                return null;
            }
            serviceConfig.setUpdatedAt(System.currentTimeMillis());
            cache.put(host, serviceConfig);

            pendingHosts.remove(host);
        } else {
            serviceConfig = cache.get(host);
        }
        return serviceConfig;
    }

    private boolean canRetry(int retryCount) {
        return maxRetries > 0 && retryCount < maxRetries;
    }

    /**
     * An entry is stale when it is missing, when its version is not positive, or when it is older
     * than maxRetries × retryIntervalMs. E.g. 3 and 1000 give a 3000 ms lifetime. Entries past
     * that age are also evicted.
     */
    private boolean needsRefresh(String host) {
        ServiceConfig serviceConfig = cache.get(host);
        if (null == serviceConfig) {
            return true;
        }
        long version = serviceConfig.getVersion();
        if (version <= 0) {
            return true;
        }
        long nowTime = System.currentTimeMillis();
        if (nowTime - version > maxRetries * retryIntervalMs) {
            cache.remove(host);
            return true;
        }
        return false;
    }
}
