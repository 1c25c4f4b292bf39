/*
 * Static logging switch: the three methods forward to Android Log under the tag HttpDns, and only
 * once enabled.
 */
package log;

import android.util.Log;

public class HttpDnsLog {

    /**
     * Volatile, so a change made on one thread is seen by logging calls on other threads; false by
     * default.
     */
    private static volatile boolean enabled;

    /** HttpDnsManager.init turns logging on when its config asks for it. */
    public static void setEnabled(boolean enabled) {
        HttpDnsLog.enabled = enabled;
    }

    public static void logDebug(String message) {
        if (enabled) {
            Log.d("HttpDns", message);
        }
    }

    public static void logError(String message) {
        if (enabled) {
            Log.e("HttpDns", message);
        }
    }

    public static void logInfo(String message) {
        if (enabled) {
            Log.i("HttpDns", message);
        }
    }
}
