/*
 * Keeps the login record in Prefs under two keys and reads single fields out of it as JSON, which
 * then authorize or fill backend requests. The push subscription, etiquette pass and version check
 * each build a fresh OkHttpClient and enqueue asynchronously. Replies arrive on a background
 * thread and are moved to the UI thread with runOnUiThread before views change or screens start.
 * Prefs must be initialized before any login accessor runs. The remaining helpers are one-shot
 * bridges to React events, a package-local broadcast, the album picker and dialogs.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import androidx.core.content.pm.PackageInfoCompat;

import com.facebook.react.bridge.ReactContext;
import com.huantansheng.easyphotos.ui.EasyPhotosActivity;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;

import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.StringUtils;
import lib.base.core.support.util.Prefs;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import project.etiquetteTest.EtiquetteTestActivity;
import project.etiquetteTest.EtiquetteTestFailActivity;
import project.etiquetteTest.EtiquetteTestSuccessActivity;
import project.util.CommonParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers: the stored login, cookies, events to the React side, the tab-switch broadcast,
 * push subscription and the version check.
 */
public final class AppHelper {

    /**
     * Preference key for the raw login JSON; clearLoginInfo removes it together with LOGIN_TYPE.
     */
    private static final String LOGIN_INFO = "LOGIN_INFO";
    private static final String LOGIN_TYPE = "LOGIN_TYPE";
    /**
     * Every request below appends CommonParams.buildQuery(true) to its endpoint as the query
     * string.
     */
    static final String VERSION_URL = "https://cdn.example/4/app/version.json";
    static final String ETIQUETTE_PASS_URL = "https://profile-api.example/api/v1/user/action/etiquette/pass";
    static final String PUSH_SUBSCRIBE_URL = "https://api-profile-client.example/api/v1/push/subscribe";

    /**
     * No instances; every member is static.
     */
    private AppHelper() {
    }

    /** The login data the server returned (a JSON object), or null when logged out. */
    public static String getLoginInfo() {
        return Prefs.get(LOGIN_INFO);
    }

    /**
     * A null argument removes the key through Prefs.put, which is how clearLoginInfo logs out.
     */
    public static void setLoginInfo(String loginInfo) {
        Prefs.put(LOGIN_INFO, loginInfo);
    }

    /** "battlenet", "netease" or the phone login's type; null when logged out. */
    public static String getLoginType() {
        return Prefs.get(LOGIN_TYPE);
    }

    public static void setLoginType(String loginType) {
        Prefs.put(LOGIN_TYPE, loginType);
    }

    /** A field of the stored login data; null when logged out, absent, or the data is not JSON. */
    private static String loginField(String key) {
        try {
            // Each getLoginInfo call is a separate preference read. Example: stored
            // {"playerId":"42"} with key "playerId" gives "42", a missing key gives the null
            // fallback, and stored text that is not JSON throws JSONException and yields null.
            return getLoginInfo() == null ? null : new JSONObject(getLoginInfo()).optString(key, null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Both keys are removed with synchronous commits, so a following getLoginInfo already returns
     * null.
     */
    public static void clearLoginInfo() {
        setLoginInfo(null);
        setLoginType(null);
    }

    /** Drops the web views' cookies, so a web login starts without the last session. */
    public static void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies runs asynchronously when given no callback; flush then writes the
        // cookie store to persistent storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /** Emits the event to the JavaScript side; nothing happens without a React context. */
    public static void sendEvent(ReactContext reactContext, String eventName, String value) {
        if (reactContext != null) {
            // The value string is the event payload received by JavaScript listeners registered
            // under eventName.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, value);
        }
    }

    /** Asks the main screen to switch to the tab "finder", "rank" or "my". */
    public static void sendTabSwitchBroadcast(Context context, String tabId) {
        if (context != null) {
            Intent intent = new Intent("ACTION_SWITCH_APP_TABBAR");
            intent.putExtra("tabId", tabId);
            // setPackage limits delivery to receivers inside this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Subscribes the push device id for the player at the backend. A null playerId means the
     * logged-in player's; an empty device id subscribes nothing. The callback, when given, hears the
     * reply.
     */
    public static void subscribePush(Context context, String deviceId, String playerId, Callback callback) {
        // Returns before building anything, so no request is sent for a null context or a null or
        // "" device id.
        if (context == null || StringUtils.isEmpty(deviceId)) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // When logged out, loginField returns null, and JSONObject.put with a null value
            // removes the key, so the body then carries only deviceId.
            body.put("deviceId", deviceId).put("playerId", playerId != null ? playerId : loginField("playerId"));
        } catch (JSONException e) {
            // put only throws for a null name or a non-finite number, neither of which occurs
            // here, so the checked exception is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        Request request = new Request.Builder().url(PUSH_SUBSCRIBE_URL + CommonParams.buildQuery(true))
                .post(RequestBody.create(CommonParams.JSON, body.toString())).build();
        // The default callback closes the response to release the connection and ignores failures;
        // a caller-supplied callback takes over handling the response.
        new OkHttpClient().newCall(request).enqueue(callback != null ? callback : new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * Ends the etiquette quiz. passed true sends the pass for the logged-in player and opens the
     * success screen, or the fail screen when the send fails; false starts the quiz again. The
     * loading view, when given, shows while the pass is sent. The calling screen closes.
     */
    public static void submitEtiquetteTest(Activity activity, boolean passed, LinearLayout loading) {
        // A failed quiz never touches the network: it reopens the quiz screen and closes this one.
        if (!passed) {
            EtiquetteTestActivity.start(activity);
            activity.finish();
            return;
        }
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
        // Without a stored token the server refuses the pass.
        String token = loginField("accessToken");
        Request.Builder request = new Request.Builder().url(ETIQUETTE_PASS_URL + CommonParams.buildQuery(true))
                .post(RequestBody.create(CommonParams.JSON, "{}"));
        // The header is added only when the stored login has an accessToken field.
        if (token != null) {
            request.addHeader("token", token);
        }
        // Both outcomes end in showEtiquetteResult on the UI thread, so the loading view is always
        // hidden again and the screen always finishes.
        new OkHttpClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(() -> showEtiquetteResult(activity, false, loading));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it. Success depends on the JSON status
                // field, not the HTTP code: {"status":200} opens the success screen, while
                // {"status":401} or a reply that is not JSON opens the fail screen.
                String content = response.body().string();
                boolean accepted;
                try {
                    accepted = new JSONObject(content).optInt("status") == 200;
                } catch (JSONException e) {
                    accepted = false;
                }
                // Copied into an effectively final local because the lambda below cannot capture
                // the reassigned accepted.
                boolean result = accepted;
                activity.runOnUiThread(() -> showEtiquetteResult(activity, result, loading));
            }
        });
    }

    /**
     * Runs on the UI thread, hides the loading view, starts the screen for the outcome, then
     * closes the quiz screen.
     */
    private static void showEtiquetteResult(Activity activity, boolean accepted, LinearLayout loading) {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        if (accepted) {
            EtiquetteTestSuccessActivity.start(activity);
        } else {
            EtiquetteTestFailActivity.start(activity);
        }
        activity.finish();
    }

    /** Asks before leaving the quiz; confirming closes the screen. */
    public static void showExitEtiquetteDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("退出答题")
                .setMessage("确定要退出礼仪答题吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // The exit event is reported only on confirm; cancelling just dismisses the
                    // dialog.
                    EventReporter.report("exit_comment_etiquette_test");
                    activity.finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Opens the album to pick up to count images; the picks come back on request code 101. */
    public static void selectImages(Activity activity, int count) {
        if (activity != null) {
            Intent intent = new Intent(activity, EasyPhotosActivity.class);
            intent.putExtra(EasyPhotosActivity.EXTRA_COUNT, count);
            // The picker's results return to this activity's onActivityResult with request code
            // 101, and count caps the selection through EasyPhotosActivity.EXTRA_COUNT.
            activity.startActivityForResult(intent, 101);
        }
    }

    /**
     * Asks the CDN for the newest version and, when its versionCode is higher than the app's own,
     * shows the update dialog, whose update button opens the download address.
     */
    public static void checkVersion(Activity activity, String source) {
        if (activity == null) {
            return;
        }
        // Reported before anything can fail, so every check is counted, including ones that show
        // nothing.
        EventReporter.report("check_version", "source", source);
        long ownVersion;
        try {
            // PackageInfoCompat reads the long version code on every API level; if the app's own
            // package cannot be found, the check is abandoned.
            ownVersion = PackageInfoCompat.getLongVersionCode(
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        Request request = new Request.Builder().url(VERSION_URL + CommonParams.buildQuery(true)).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content = response.body().string();
                try {
                    JSONObject latest = new JSONObject(content);
                    // optLong gives 0 for a missing or non-numeric field, which never exceeds a
                    // real installed code. Example: installed 120 and remote 121 shows the dialog;
                    // remote 120 shows nothing.
                    if (latest.optLong("versionCode") > ownVersion) {
                        activity.runOnUiThread(() -> showUpdateDialog(activity, latest));
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged.
                    e.printStackTrace();
                }
            }
        });
    }

    private static void showUpdateDialog(Activity activity, JSONObject latest) {
        // The asynchronous reply can arrive after the screen is closing or gone, and a dialog
        // cannot be shown on a finished activity.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + latest.optString("versionName"))
                .setMessage(latest.optString("desc"))
                .setPositiveButton("立即更新", (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latest.optString("url")))))
                .setNegativeButton("以后再说", null)
                .show();
    }
}
