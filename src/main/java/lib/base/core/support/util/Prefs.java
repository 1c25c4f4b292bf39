/*
 * Wraps one SharedPreferences instance in static get and put calls. Every write commits
 * synchronously, and a null value means delete.
 */
package lib.base.core.support.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.storage.PrefsRegistry;

/**
 * The app's key-value settings, kept in one preferences file. init() is called once by the
 * application before any other call.
 */
public final class Prefs {

    private static final String FILE_NAME = "app_prefs";
    /**
     * Set only by init; until then, get and put throw NullPointerException.
     */
    private static SharedPreferences prefs;

    private Prefs() {
    }

    public static void init(Context context) {
        // Stores the application context's preferences so the static field never holds an
        // activity; PrefsRegistry supplies the instance for FILE_NAME.
        prefs = PrefsRegistry.getPrefs(context.getApplicationContext(), FILE_NAME);
    }

    /** The stored value, or null when none is stored. */
    public static String get(String key) {
        return prefs.getString(key, null);
    }

    /** Stores the value; a null value removes the key. */
    public static void put(String key, String value) {
        if (value == null) {
            // commit writes synchronously, so the change is already on disk when put returns.
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }
}
