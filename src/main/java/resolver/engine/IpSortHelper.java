/*
 * Chooses which IpProcessor, if any, orders parsed IPs: the config's own processor first,
 * otherwise the built-in IpResolver when IP sorting is enabled.
 */
package resolver.engine;

import app.dns.RequestConfig;
import callback.IpProcessor;
import httpdns.HttpDnsManager;

import java.util.List;

public class IpSortHelper {

    /**
     * Returns null when neither an IP processor nor the built-in sort is enabled.
     */
    public static List<String> sortIps(List<String> ips) {
        IpProcessor processor = getIpProcessor();
        if (processor == null) {
            return null;
        }
        // The list goes straight to the processor; DnsRecord keeps the unsorted order when this
        // returns null or an empty list.
        return processor.sortIps(ips);
    }

    // 优先使用自定义排序，其次在开启时使用内置排序
    private static IpProcessor getIpProcessor() {
        RequestConfig config = HttpDnsManager.getInstance().getConfig();
        return config.getIpProcessor() != null ? config.getIpProcessor() : config.isIpSortEnabled() ? IpResolver.getInstance() : null;
    }
}
