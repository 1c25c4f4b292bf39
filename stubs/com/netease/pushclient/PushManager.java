/*
 * Stand-in for the NetEase push client (not served): init always succeeds, on the main thread, and
 * the device id is made once per install and kept in the app's preferences.
 */
package com.netease.pushclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PushManager {

    public interface PushManagerCallback {
        void onInitFailed(String error);

        void onInitSuccess();
    }

    private static SharedPreferences preferences;
    private static boolean serviceStarted;
    private static boolean sound;
    private static boolean vibrate;

    private PushManager() {
    }

    public static void init(Context context, PushManagerCallback callback) {
        preferences = context.getApplicationContext().getSharedPreferences("ngpush", Context.MODE_PRIVATE);
        if (preferences.getString("devId", null) == null) {
            preferences.edit().putString("devId", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        new Handler(Looper.getMainLooper()).post(callback::onInitSuccess);
    }

    public static String getDevId() {
        return preferences == null ? null : preferences.getString("devId", null);
    }

    public static void startService() {
        serviceStarted = true;
    }

    public static boolean isServiceStarted() {
        return serviceStarted;
    }

    public static void enableSound(boolean enable) {
        sound = enable;
    }

    public static void enableVibrate(boolean enable) {
        vibrate = enable;
    }
}
