/*
 * Holds settings for DNS requests, made only through the nested Builder. The Builder constructor
 * sets defaults, each setter changes one field and returns the builder for chaining, and build
 * copies every field into a new RequestConfig via the private constructor. Lists and callback
 * objects are shared by reference, not copied. matchesPattern is the only method with logic; the
 * rest are plain getters.
 */
package app.dns;

import android.text.TextUtils;

import app.httpdns.CustomRequester;

import app.storage.PrefsProvider;

import callback.IpProcessor;

import log.HttpDnsLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * HttpDns 配置类
 * <p>用于指定 HttpDns 服务的基础行为和参数
 */
public class RequestConfig {

    /**
     * 是否启用 HttpDns 功能
     */
    private boolean enabled;

    /**
     * 首选域名列表与兜底域名列表
     */
    private List<String> preferredHosts;
    /**
     * Both lists default to empty ArrayLists in the builder and are stored by reference, so later
     * changes to the list passed in show through here.
     */
    private List<String> fallbackHosts;

    /**
     * HTTP 请求超时时间（毫秒）
     */
    private int timeoutMs;

    /**
     * 是否启用重试策略
     */
    private boolean retryEnabled;

    /**
     * 最大重试次数
     */
    private int retryCount;

    /**
     * 是否启用缓存
     */
    private boolean cacheEnabled;

    /**
     * DNS 缓存最长过期时间
     */
    private long ttl;

    /**
     * 连接超时时间（毫秒）
     */
    private int connectTimeoutMs;

    /**
     * 是否启用日志输出
     */
    private boolean logEnabled;

    /**
     * 用于获取和缓存 DNS 配置的本地存储提供者（SharedPreferences 适配）
     */
    private  PrefsProvider prefsProvider;

    /**
     * Gates matchesPattern: while false every host is rejected, whatever pattern holds.
     */
    private boolean patternEnabled;

    /**
     * A Java regex matched against the whole host; null or empty means every host matches once
     * patternEnabled is true.
     */
    private  String pattern;


    /**
     * 自定义请求接口
     */
    private CustomRequester customRequester;

    /**
     * Passed through unchanged; null unless setIpProcessor was called.
     */
    private IpProcessor ipProcessor;

    /**
     * 是否启用调试模式
     */
    private boolean debug;

    /**
     * 是否可以进行dns请求
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 首选域名列表
     */
    public List<String> getPreferredHosts() {
        return preferredHosts;
    }

    /**
     * 兜底域名列表
     */
    public List<String> getFallbackHosts() {
        return fallbackHosts;
    }

    /**
     * 超时时间
     */
    public int getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * 是否允许多次重试
     */
    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    /**
     * 最多能够请求多少次
     */
    public int getRetryCount() {
        // Defaults to 5, but the builder also leaves retryEnabled false.
        return retryCount;
    }


    /**
     * 是否开启缓存
     */
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * 域名缓存失效时间
     */
    public long getTtl() {
        // Holds -2 unless setTtl was called; nothing in this class interprets the value.
        return ttl;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public PrefsProvider getPrefsProvider() {
        return prefsProvider;
    }

    /**
     * 判断域名是否匹配配置的正则（未配置正则时全部匹配）
     */
    public boolean matchesPattern(String host) {
        // Starts false so a disabled pattern returns false; e.g. pattern ".*\.example\.com"
        // accepts "api.example.com" but not "example.com.cn", because Pattern.matches needs a full
        // match.
        boolean flag = false;
        if (!patternEnabled) return flag;

        if (TextUtils.isEmpty(pattern)) {
            flag = true;
        } else {
            try {
                // The pattern is compiled on every call; host must be non-null here or
                // Pattern.matches throws NullPointerException.
                flag = Pattern.matches(pattern, host);
            } catch (PatternSyntaxException e) {
                // An invalid pattern is logged and yields false, so a bad setting rejects every
                // host rather than throwing.
                HttpDnsLog.logError("PatternSyntaxException : " + e.toString());
            }
        }
        return flag;
    }

    public CustomRequester getCustomRequester() {
        return customRequester;
    }

    public boolean isDebug() {
        return debug;
    }

    public IpProcessor getIpProcessor() {
        return ipProcessor;
    }

    /**
     * Copies each builder field one for one; a builder reused after build yields configs sharing
     * the same lists.
     */
    private RequestConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.retryEnabled = builder.retryEnabled;
        this.cacheEnabled = builder.cacheEnabled;
        this.ttl = builder.ttl;
        this.preferredHosts = builder.preferredHosts;
        this.fallbackHosts = builder.fallbackHosts;
        this.timeoutMs = builder.timeoutMs;
        this.prefsProvider = builder.prefsProvider;
        this.customRequester = builder.customRequester;
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.retryCount = builder.retryCount;
        this.debug = builder.debug;
        this.logEnabled = builder.logEnabled;
        this.ipProcessor = builder.ipProcessor;
        this.patternEnabled = builder.patternEnabled;
        this.pattern = builder.pattern;
    }

    /**
     * Collects settings before build; start with new Builder() or use create for all defaults.
     */
    public static class Builder {
        /**
         * 是否启用 HttpDns 功能
         */
        private boolean enabled;
        private List<String> preferredHosts;
        private List<String> fallbackHosts;
        /**
         * HTTP 请求超时时间（毫秒）
         */
        private int timeoutMs;

        /**
         * 是否启用重试策略
         */
        private boolean retryEnabled;

        /**
         * 最大重试次数
         */
        private int retryCount;

        /**
         * 是否启用缓存
         */
        private boolean cacheEnabled;

        /**
         * DNS 缓存最长过期时间
         */
        private long ttl;

        /**
         * 连接超时时间（毫秒）
         */
        private int connectTimeoutMs;

        /**
         * 是否启用日志输出
         */
        private boolean logEnabled;

        /**
         * 用于获取和缓存 DNS 配置的本地存储提供者（SharedPreferences 适配）
         */
        private  PrefsProvider prefsProvider;

        private boolean patternEnabled;

        private String pattern;

        /**
         * 自定义请求接口
         */
        private CustomRequester customRequester;

        private IpProcessor ipProcessor;

        /**
         * 是否启用调试模式
         */
        private boolean debug;

        public static RequestConfig create() {
            // Gives all defaults: disabled, 12000 ms request timeout, 3000 ms connect timeout, 5
            // retries with retry off, cache off, ttl -2, empty host lists, pattern off, and null
            // providers.
            return new Builder().build();
        }

        public RequestConfig build() {
            // Can be called more than once; each call returns a new config from the current field
            // values.
            return new RequestConfig(this);
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setPreferredHosts(List<String> preferredHosts) {
            // Stored by reference; passing null makes HostCache.isWhitelisted return false for
            // every host.
            this.preferredHosts = preferredHosts;
            return this;
        }

        public Builder setFallbackHosts(List<String> fallbackHosts) {
            // Passing null makes HostCache.getDomainList return null on its fallback path.
            this.fallbackHosts = fallbackHosts;
            return this;
        }

        public Builder setTimeoutMs(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Builder setRetryEnabled(boolean retryEnabled) {
            this.retryEnabled = retryEnabled;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        public Builder setTtl(long ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Builder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder setPrefsProvider(PrefsProvider prefsProvider) {
            this.prefsProvider = prefsProvider;
            return this;
        }

        public Builder setPatternEnabled(boolean patternEnabled) {
            this.patternEnabled = patternEnabled;
            return this;
        }

        public Builder setPattern(String pattern) {
            this.pattern = pattern;
            return this;
        }

        public Builder setCustomRequester(CustomRequester customRequester) {
            this.customRequester = customRequester;
            return this;
        }

        public Builder setIpProcessor(IpProcessor ipProcessor) {
            this.ipProcessor = ipProcessor;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder() {
            // 12 * 1000 ms is 12 seconds for a request, against 3 seconds for connecting below.
            this.timeoutMs = 12 * 1000;
            this.enabled = false;
            this.cacheEnabled = false;
            this.retryEnabled = false;
            this.ttl = -2;
            this.preferredHosts = new ArrayList<>(8);
            // Host lists start empty, not null, so the getters return a list even when no setter
            // ran.
            this.fallbackHosts = new ArrayList<>(8);
            this.connectTimeoutMs = 3 * 1000;
            this.retryCount = 5;
            this.debug = false;
            this.logEnabled = false;
            // customRequester, ipProcessor, prefsProvider and pattern are not set here and stay
            // null.
            this.patternEnabled = false;
        }
    }
}
