/*
 * Contract for reordering a list of resolved IP strings.
 */
package callback;

import java.util.List;

public interface IpProcessor {
    /**
     * 返回排序后的IP列表
     */
    List<String> sortIps(List<String> ips);
}
