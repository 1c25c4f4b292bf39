/*
 * Holds a raw service-config JSON string and a local version number; ServerAddress.loadServers
 * reads the server list from the JSON.
 */
package model;

public class ServiceConfig {
    /**
     * 配置内容
     */
    private String configJson;
    /**
     * 本地记录版本
     */
    private int version;

    /**
     * 服务器返回版本
     */
    private long updatedAt;

    /**
     * updatedAt stays 0 until setUpdatedAt is called.
     */
    public ServiceConfig(String from, String configJson, int version) {
        this.configJson = configJson;
        this.version = version;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getConfigJson() {
        return configJson;
    }

    public int getVersion() {
        return version;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
