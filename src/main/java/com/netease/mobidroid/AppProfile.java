/*
 * Holds one app's key, user id, session count, location, device model, OS version, extra string
 * properties and a debug flag. All values are set once in the constructor and read back through
 * getters, and the class implements Serializable.
 */
package com.netease.mobidroid;

import java.io.Serializable;
import java.util.Map;

public class AppProfile implements Serializable {

    private String appKey;
    private String userId;
    private int sessionCount;
    private double latitude;
    private double longitude;
    private String deviceModel;
    private String osVersion;
    /**
     * Stored as the reference passed in, so getProperties returns that same map and changes made
     * through either one show in the other.
     */
    private Map<String, String> properties;
    private boolean debug;

    public AppProfile(String appKey, String userId, int totalSessionCount, double latitude, double longitude,
                      String deviceModel, String osVersion, Map<String, String> properties, boolean debug) {
        this.appKey = appKey;
        this.userId = userId;
        // The constructor's totalSessionCount argument is kept under this name.
        this.sessionCount = totalSessionCount;
        this.latitude = latitude;
        this.longitude = longitude;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.properties = properties;
        this.debug = debug;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUserId() {
        return userId;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public boolean isDebug() {
        return debug;
    }
}
