/*
 * Reads and writes long and string values in named private SharedPreferences files, with constants
 * naming the files, keys and session start types. A single shared instance is built lazily by the
 * holder class. Every getInstance call replaces the static context, and every read and write goes
 * through the context from the latest call. Writes use commit, which saves to disk before
 * returning.
 */
package com.netease.mobidroid;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {

    private static final String TAG = "DASharePref";

    //SharedPreferences for activate
    public static final String ACTIVATE_PREF_FILE = "da_activate";
    public static final String KEY_ACTIVATE = "activate";

    //SharedPreferences for session prop
    public static final String SESSION_PREF_FILE = "da_session";
    public static final String KEY_SESSION_UUID = "session_uuid";
    public static final String KEY_SESSION_START_TYPE = "session_start_type";
    public static final String START_TYPE_NORMAL = "normal";
    public static final String START_TYPE_BACKGROUND = "background";
    public static final String START_TYPE_CRASH = "crash";

    public static final String KEY_SESSION_START_TIME = "session_start_time";
    public static final String KEY_SESSION_STOP_TIME = "session_stop_time";


    /**
     * getInstance must run before any read or write, because getPrefs uses this field.
     */
    private static Context context;

    public static final SharedPrefsHelper getInstance(Context context) {
        SharedPrefsHelper.context = context;
        return PrefsHolder.INSTANCE;
    }


    /**
     * INSTANCE is created when this holder is first loaded, on the first getInstance call, and
     * class loading ensures only one is made.
     */
    private static final class PrefsHolder {

        private static final SharedPrefsHelper INSTANCE = new SharedPrefsHelper();
    }


    private SharedPrefsHelper() {
    }

    /**
     * MODE_PRIVATE keeps each named file readable only by this app's process user.
     */
    private SharedPreferences getPrefs(String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public long getLong(String fileName, String key, long defVal) {
        return getPrefs(fileName).getLong(key, defVal);
    }


    public String getString(String fileName, String key, String defVal) {
        return getPrefs(fileName).getString(key, defVal);
    }


    public void putString(String fileName, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(fileName).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putLong(String fileName, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(fileName).edit();
        editor.putLong(key, value);
        editor.commit();
    }

}
