package resolver.engine;

import app.dns.RequestConfig;
import callback.IpProcessor;
import httpdns.HttpDnsManager;

import java.util.List;

public class IpSortHelper {

    /**
     * Returns null when neither a listener nor the built-in sort is enabled.
     */
    public static List<String> sortIps(List<String> ips) {
        IpProcessor resolver = getResolver();
        if (resolver == null) {
            return null;
        }
        return resolver.sortIps(ips);
    }

    // 优先使用自定义排序，其次在开启时使用内置排序
    private static IpProcessor getResolver() {
        RequestConfig config = HttpDnsManager.getInstance().getConfig();
        return config.getListener() != null ? config.getListener() : config.isIpSortEnabled() ? IpResolver.getInstance() : null;
    }
}
