/*
 * Host and port of a resolution server, read from a single JSON object or from the servers array
 * of a service config, and written back as JSON by toString. getHost falls back to the first
 * built-in address when the host is empty, and toHostPort picks the port from the scheme.
 */
package model;

import android.content.Context;
import android.text.TextUtils;

import app.dns.ServerAddresses;
import app.storage.PrefsHelper;
import log.HttpDnsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerAddress {

    private String host;
    private String port;

    public ServerAddress(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        // The fallback is stored into host, so later toString calls include it.
        if (TextUtils.isEmpty(host)) {
            host = ServerAddresses.addresses[0];
        }

        return host;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("port", port);
            jsonObject.put("host", host);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static ServerAddress fromJson(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            return null;
        }
        String host = jsonObject.optString("host");
        String port = jsonObject.optString("port");
        // A missing or empty host rejects the entry, while an empty port is accepted.
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return new ServerAddress(host, port);
    }

    public static List<ServerAddress> loadServers(Context context, ServiceConfig serviceConfig) {
        if (serviceConfig == null) {
            return null;
        }

        String configString = serviceConfig.getConfigJson();
        if (TextUtils.isEmpty(configString)) {
            return null;
        }

        JSONObject configJson;
        try {
            configJson = new JSONObject(configString);
        } catch (JSONException e) {
            HttpDnsLog.logError("parse server address failed");
            return null;
        }

        JSONArray serverJsonArray = configJson.optJSONArray("servers");
        if (serverJsonArray == null) {
            return null;
        }
        // When updated_at is present, it is saved to preferences before the servers are read.
        long updatedAt = configJson.optLong("updated_at", -1);
        if (updatedAt != -1) {
            // 记录updated_at值
            PrefsHelper.putLong(context, "wangguanbu_service_config_sp", "updated_at", updatedAt);
        }
        int len = serverJsonArray.length();
        List<ServerAddress> addresses = new ArrayList<>(len);
        // Unlike fromJson, this keeps entries with an empty host; getHost later puts the built-in
        // address in their place.
        for (int i = 0; i < len; i++) {
            JSONObject server = serverJsonArray.optJSONObject(i);
            String host = server.optString("host");
            String port = server.optString("port");
            addresses.add(new ServerAddress(host, port));
        }
        return addresses;
    }

    public String toHostPort(boolean isSecure) {
        StringBuilder builder = new StringBuilder();
        builder.append(getHost()).append(":");
        // Overwrites the stored port: true gives "host:443", false gives "host:80", and the new
        // port then also appears in toString.
        if (isSecure) {
            port = "443";
        } else {
            port = "80";
        }
        return builder.append(port).toString();
    }
}
