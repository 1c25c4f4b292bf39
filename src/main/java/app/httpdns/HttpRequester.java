/*
 * Performs the HTTP fetch behind a ServiceConfig. get hands the request to a CustomRequester when
 * the manager's config supplies one, and otherwise to doRequest. doRequest opens an
 * HttpURLConnection, applies timeouts and, for HTTPS, pins certificate checking and SNI to one
 * fixed service host. It then reads a 200 response body into a new ServiceConfig. Failures return
 * null; non-200 codes, exceptions and rejected custom results are also passed to the callback when
 * one is given.
 */
package app.httpdns;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import httpdns.HttpDnsManager;
import callback.RequestCallback;
import app.dns.RequestConfig;
import log.HttpDnsLog;
import model.ServiceConfig;

public class HttpRequester {

    public static ServiceConfig get(String url, Map<String, String> params, RequestCallback callback) {
        // Reads the config without a null check, so the manager must already hold a RequestConfig
        // here.
        CustomRequester customRequester = HttpDnsManager.getInstance().getConfig().getCustomRequester();
        if (customRequester != null) {
            ServiceConfig serviceConfig = customRequester.request(url, params);
            if (serviceConfig == null) {
                return null;
            }
            // A custom result counts only if its config JSON is non-empty and getUpdatedAt()
            // returns 200; otherwise that value goes to the callback as the code. A null custom
            // result returns null with no callback.
            if (TextUtils.isEmpty(serviceConfig.getConfigJson()) || 200 != serviceConfig.getUpdatedAt()) {
                if (callback != null) {
                    callback.onFailed(url, serviceConfig.getUpdatedAt(), null);
                }
                return null;
            }
            return serviceConfig;
        } else {
            // params fills the header slot, so its entries travel as request headers; getParams is
            // null, so no query string is added.
            return doRequest(url, "GET", null, null, params,callback);
        }

    }

    private static boolean isGetMethod(String method) {
        return "GET".equalsIgnoreCase(method);
    }

    private static ServiceConfig doRequest(String url, String method, JSONObject body,
                                           Map<String, String> getParams, Map<String, String> header,
                                           RequestCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            // A query string is added only for GET, matched case-insensitively, and only with
            // non-empty parameters.
            String fullUrl = isGetMethod(method) && isNotEmpty(getParams) ? appendQuery(url, getParams) : url;
            URL requestUrl = new URL(fullUrl);
            HttpDnsLog.logInfo("httpRequest : " + requestUrl);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod(method);
            if (null != header) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // The POST check is case-sensitive, so only upper-case POST with a non-empty JSON body
            // writes a body.
            if (isPostMethod(method) && isNotEmpty(body)) {
                byte[] bodyData = body.toString().getBytes();
                connection.addRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(bodyData);
                outputStream.close();
            }
            RequestConfig config = HttpDnsManager.getInstance().getConfig();
            // Connect and read share one timeout: the config's value, or 12000 ms when there is no
            // config.
            int timeoutMs = null == config ? 12000 : config.getTimeoutMs();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            // Verification and SNI use the fixed service host, not the URL's host, so the URL may
            // name an address directly.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(new FixedHostnameVerifier("httpdns.n.netease.com"));
                ((HttpsURLConnection) connection).setSSLSocketFactory(new SniSocketFactory("httpdns.n.netease.com"));
            }
            int code = connection.getResponseCode();
            if (code == 200) {
                inputStream = connection.getInputStream();
            } else {
                if (null != callback) {
                    callback.onFailed(url, code, null);
                }
                return null;
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, so newlines in the body are dropped.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            String json = stringBuilder.toString();
            // code is 200 at this point, so every ServiceConfig built here carries 200 as its
            // third argument.
            return new ServiceConfig(url, json, code);
        } catch (Exception e) {
            HttpDnsLog.logError("HttpRequestError : " + e.toString());
            if (null != callback) {
                callback.onFailed(url, -1, e.toString());
            }
            return null;
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e2) {
                HttpDnsLog.logError("http connection close failed!");
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                HttpDnsLog.logError("http input stream close failed!");
            }
        }
    }

    private static boolean isPostMethod(String method) {
        return "POST".equals(method);
    }

    /**
     * Empty keys or values are skipped, and the last character, a trailing '&' or the lone '?', is
     * cut. E.g. {a=1, b=""} on /d gives /d?a=1, and if every pair is skipped the plain URL comes
     * back. Values are not URL-encoded.
     */
    private static String appendQuery(String url, Map<String, String> parameters) {
        StringBuilder uriBuilder = new StringBuilder(url);
        uriBuilder.append("?");
        for (String key : parameters.keySet()) {
            String value = parameters.get(key);

            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }

            uriBuilder.append(key);
            uriBuilder.append("=");
            uriBuilder.append(value);
            uriBuilder.append("&");
        }
        return uriBuilder.substring(0, uriBuilder.length() - 1);
    }

    private static boolean isNotEmpty(Map<String, String> map) {
        return map != null && map.size() != 0;
    }

    private static boolean isNotEmpty(JSONObject jsonObject) {
        return jsonObject != null && jsonObject.length() != 0;
    }

}
