package callback;

import java.util.List;
import java.util.Map;

/**
 * Results are reported per host; onSuccess also hands over the raw response body and the HTTP
 * headers.
 */
public interface RequestCallback {
    /**
     * @param host    解析域名
     * @param ip      解析IP
     * @param eType   解析类型
     * @param json    原始数据
     * @param headers http返回头
     */
    void onSuccess(String host, String ip, int eType, String json,
                   Map<String, List<String>> headers);

    /**
     * @param host 解析域名
     * @param code 错误码
     * @param msg  错误描述
     */
    void onFailed(String host, int code, String msg);
}
