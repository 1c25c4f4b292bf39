package project.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import okhttp3.MediaType;

/**
 * The query parameters every request to the app's servers carries.
 */
public final class CommonParams {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static String query = "platform=android";

    private CommonParams() {
    }

    /** Called once by the application. */
    public static void init(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // The app always finds itself.
        }
        query = "platform=android&appVersion=" + Uri.encode(version);
    }

    /** The parameters, starting with "?" when first is true and with "&" otherwise. */
    public static String buildQuery(boolean first) {
        return (first ? "?" : "&") + query;
    }
}
