package log;

import android.util.Log;

/**
 * Every message goes out under the tag "HttpDns" and is dropped while enabled is false.
 */
public class HttpDnsLog {

    private static boolean enabled;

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
