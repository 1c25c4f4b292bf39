/*
 * Reads the Android id from secure settings, and turns a missing activity or id into an empty
 * string so callers never get null.
 */
package project.util;

import android.app.Activity;
import android.provider.Settings;

/**
 * Facts about the device the app runs on.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** The device's Android id, stable for this app on this device; "" without an activity. */
    public static String getDeviceId(Activity activity) {
        if (activity == null) {
            return "";
        }
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
