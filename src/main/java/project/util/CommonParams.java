/*
 * Builds the query string every request appends, and shows login SDK errors. init replaces the
 * default query once it knows the app version, and buildQuery then prefixes it for the caller's
 * URL. handleUrsError stands apart and only turns an SDK error into a toast.
 */
package project.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.netease.loginapi.expose.URSAPI;

import app.core.common.ui.util.ToastUtils;
import app.ui.base.BaseActivity;
import okhttp3.MediaType;

/**
 * The query parameters every request to the app's servers carries.
 */
public final class CommonParams {

    /**
     * Body type that AccountApi.post uses for its JSON requests.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Until init runs, requests carry only the platform.
     */
    private static String query = "platform=android";

    private CommonParams() {
    }

    /** Called once by the application. */
    public static void init(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName becomes "", which gives appVersion= with an empty value.
            version = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // The app always finds itself.
        }
        // Uri.encode escapes the version, so a name like "2.0 beta" is sent as 2.0%20beta.
        query = "platform=android&appVersion=" + Uri.encode(version);
    }

    /**
     * Shows a login SDK error that reached a screen, and gives the screen its back key again. A
     * code of 1000 or more is the account server's, and its description is shown with it.
     */
    public static void handleUrsError(Activity activity, URSAPI api, int type, int code, String description, Object data, Object extra) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setBackEnabled(true);
        }
        // Code 1002 with a description gets the description and two line breaks as a prefix; code
        // 999, or a null description, gives no prefix.
        String prefix = code >= 1000 && description != null ? "urs错误提示：" + description + "\r\n\r\n" : "";
        ToastUtils.showLongToast(activity, "%s%s失败：[%s]: %s", prefix, api == URSAPI.LOGIN ? "登录" : String.valueOf(api), code, data);
    }

    /** The parameters, starting with "?" when first is true and with "&" otherwise. */
    public static String buildQuery(boolean first) {
        // After init with version 2.0, buildQuery(true) gives "?platform=android&appVersion=2.0";
        // false swaps the ? for & so the query can follow existing parameters.
        return (first ? "?" : "&") + query;
    }
}
