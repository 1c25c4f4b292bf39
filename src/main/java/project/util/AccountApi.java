/*
 * Wraps the account server's JSON POST calls and what happens after a login-type reply. Each
 * public call builds a JSON body with put, which leaves out null fields, and post sends it
 * asynchronously with the common query appended. login and submitAccount wrap the caller's
 * callback in a Router that carries the login state forward; on the main thread it opens the next
 * screen or calls completeLogin. completeLogin stores the login and notifies the React side,
 * analytics and push. The other calls hand the raw reply straight to the caller.
 */
package project.util;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.netease.mobidroid.DATracker;
import com.wisdom.dzapp.MainApplication;
import com.wisdom.dzapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.common.AppHelper;
import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.ToastUtils;
import app.ui.base.BaseActivity;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import project.activity.BindAccountListActivity;
import project.activity.ChooseBindTypeActivity;
import project.activity.PhoneVerificationActivity;
import project.activity.SetPasswordActivity;
import project.bean.LoginInfo;
import project.push.PushRegistrationHolder;

/**
 * The account server's calls for the phone, NetEase and Battle.net logins. The replies of login,
 * setPassword and submitAccount are routed here on data.stepCode: 0 logs in (or first asks for a
 * phone when needBindMobile), 1073 asks for a password, 1077 asks how to bind. The caller's
 * callback, when given, hears each reply after this routing is queued.
 */
public final class AccountApi {

    /**
     * Base of every request; post appends the path and then the common query.
     */
    static final String ACCOUNT_HOST = "https://api-profile-client.account.example";
    /** The status that says the session token is unknown or expired. */
    public static final int STATUS_LOGIN_INVALID = 401;

    private AccountApi() {
    }

    /** True when the status says the stored login no longer holds. */
    public static boolean isLoginInvalid(int status) {
        // Only an exact 401 counts as invalid.
        return status == STATUS_LOGIN_INVALID;
    }

    /** Sends an SMS code to the phone; the reply's data carries the billCode that names it. */
    public static void sendVerificationCode(Activity activity, String path, String phone, String accessToken, Callback callback) {
        // put drops null fields, so a call without a session token sends no accessToken key.
        JSONObject body = new JSONObject();
        put(body, "mobilePhoneNumber", phone);
        put(body, "accessToken", accessToken);
        post(path, body, callback);
    }

    /**
     * Logs in with the provider's credentials. Failures are shown in errorText, or toasted when it
     * is null.
     */
    public static void login(Activity activity, String account, LoginProvider provider, String accountId, String accessToken,
                             String mobile, String billCode, String code, String password, TextView errorText, Callback callback) {
        // Every credential field is optional here. Which ones are non-null depends on the
        // provider, and put leaves out the rest.
        JSONObject body = new JSONObject();
        put(body, "provider", provider.toString());
        put(body, "account", account);
        put(body, "accountId", accountId);
        put(body, "accessToken", accessToken);
        put(body, "mobilePhoneNumber", mobile);
        put(body, "billCode", billCode);
        put(body, "verificationCode", code);
        put(body, "password", password);
        // The Router keeps billCode, phone, code and password so the screen it opens next can pass
        // them on, and account becomes the analytics account on success.
        post("/login", body, new Router(activity, provider.toString(), billCode, mobile, code, password, account, errorText, callback));
    }

    /** Gives a new phone account its password (sent as PasswordEncryptor would hash it). */
    public static void setPassword(Activity activity, String billCode, String mobile, String code, String password, Callback callback) {
        JSONObject body = new JSONObject();
        put(body, "billCode", billCode);
        put(body, "mobilePhoneNumber", mobile);
        put(body, "verificationCode", code);
        // Only this call hashes; login and submitAccount put the password they receive as it is.
        put(body, "password", security.crypto.password.util.PasswordEncryptor.encrypt(password));
        // The caller's callback gets the raw reply, since no Router is attached.
        post("/password/set", body, callback);
    }

    /**
     * Finishes a new phone account: bind "0" makes a player (or takes playerId's), "1" binds the
     * Battle.net or NetEase account given.
     */
    public static void submitAccount(Activity activity, String provider, String bind, String billCode, String mobile, String code,
                                     String password, String blizzardAccessToken, String neteaseAccountId, String neteaseToken,
                                     String playerId, Callback callback) {
        JSONObject body = new JSONObject();
        put(body, "provider", provider);
        put(body, "bind", bind);
        put(body, "billCode", billCode);
        put(body, "mobilePhoneNumber", mobile);
        put(body, "verificationCode", code);
        put(body, "password", password);
        put(body, "blizzardAccessToken", blizzardAccessToken);
        put(body, "neteaseAccountId", neteaseAccountId);
        put(body, "neteaseToken", neteaseToken);
        put(body, "playerId", playerId);
        // The phone number doubles as the account and errorText is null, so failures are toasted.
        post("/account/submit", body, new Router(activity, provider, billCode, mobile, code, password, mobile, null, callback));
    }

    /** Binds the phone to the account of the session token. */
    public static void bindMobile(Activity activity, String accessToken, String billCode, String mobile, String code,
                                  String oldBillCode, String oldVerificationCode, String signature, Callback callback) {
        JSONObject body = new JSONObject();
        put(body, "accessToken", accessToken);
        put(body, "billCode", billCode);
        put(body, "mobilePhoneNumber", mobile);
        put(body, "verificationCode", code);
        put(body, "oldBillCode", oldBillCode);
        put(body, "oldVerificationCode", oldVerificationCode);
        put(body, "signature", signature);
        post("/mobile/bind", body, callback);
    }

    /** The phone is bound: the login that waited for it completes. */
    public static void onMobileBound(Activity activity, String mobile, String provider, LoginInfo info) {
        // Clearing the flag first means the stored login JSON says no phone is needed any more.
        info.setNeedBindMobile(false);
        completeLogin(activity, mobile, provider, info);
    }

    /**
     * Stores the login, tells the React side and analytics, subscribes push, and closes the login
     * screens (ACTION_CLOSE_ACTIVITY) with the calling one.
     */
    public static void completeLogin(Activity activity, String account, String provider, LoginInfo info) {
        // The login is stored before the event is sent, so a listener that reads the stored login
        // on onLoginStatusChange finds the new one.
        AppHelper.setLoginInfo(new Gson().toJson(info));
        AppHelper.setLoginType(loginType(provider));
        AppHelper.sendEvent(((MainApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext(), "onLoginStatusChange", "logIn");
        // Analytics get the typed account or phone, the channel name from loginType, and the
        // player id.
        DATracker.getInstance().getPeople().setAccount(account);
        DATracker.getInstance().getPeople().set("channel", loginType(provider));
        DATracker.getInstance().getPeople().set("playerId", String.valueOf(info.getPlayerId()));
        EventReporter.report("login_success");
        // Push is subscribed with the registration id held in PushRegistrationHolder, under this
        // player id.
        AppHelper.subscribePush(activity, PushRegistrationHolder.registrationId, String.valueOf(info.getPlayerId()), null);
        ToastUtils.show(activity, R.string.tip_login_success);
        // setPackage keeps the close broadcast inside this app. The calling activity is also
        // finished explicitly.
        activity.sendBroadcast(new Intent("ACTION_CLOSE_ACTIVITY").setPackage(activity.getPackageName()));
        activity.finish();
    }

    /**
     * Maps a provider string to the stored login type: the string of LoginProvider.blizzard gives
     * battlenet, netease's gives netease, and any other value, null included, gives mobile.
     */
    private static String loginType(String provider) {
        if (LoginProvider.blizzard.toString().equals(provider)) {
            return "battlenet";
        }
        if (LoginProvider.netease.toString().equals(provider)) {
            return "netease";
        }
        return "mobile";
    }

    /**
     * Skips null values, so absent fields are left out of the body rather than sent as JSON null.
     * The checked JSONException, which org.json raises for a null key, is rethrown unchecked.
     */
    private static void put(JSONObject body, String key, String value) {
        try {
            if (value != null) {
                body.put(key, value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void post(String path, JSONObject body, Callback callback) {
        // With path "/login" the URL is ACCOUNT_HOST followed by
        // "/login?platform=android&appVersion=...", because buildQuery(true) starts with "?".
        Request request = new Request.Builder().url(ACCOUNT_HOST + path + CommonParams.buildQuery(true))
                .post(RequestBody.create(CommonParams.JSON, body.toString())).build();
        // enqueue returns at once and calls back on an OkHttp worker thread, not the main thread.
        // Each call builds a new client.
        new OkHttpClient().newCall(request).enqueue(callback);
    }

    /** Routes a login-type reply on its stepCode, then hands it to the caller's callback. */
    private static final class Router implements Callback {
        private final Activity activity;
        private final String provider, billCode, mobile, code, password, account;
        private final TextView errorText;
        private final Callback callback;

        Router(Activity activity, String provider, String billCode, String mobile, String code, String password,
               String account, TextView errorText, Callback callback) {
            this.activity = activity;
            this.provider = provider;
            this.billCode = billCode;
            this.mobile = mobile;
            this.code = code;
            this.password = password;
            this.account = account;
            this.errorText = errorText;
            this.callback = callback;
        }

        /**
         * View updates are posted to the main thread because OkHttp calls back on a worker. The
         * caller's callback runs right away on that worker, so it may run before the posted
         * update.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            activity.runOnUiThread(() -> {
                enableBack();
                showError(activity.getString(R.string.network_error));
            });
            if (callback != null) {
                callback.onFailure(call, e);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read once, here and off the main thread; the resulting string is what
            // the posted routing parses.
            String result = response.body().string();
            activity.runOnUiThread(() -> {
                enableBack();
                // The reply can arrive after the screen closed. Routing is then skipped so that no
                // screen is opened from a destroyed activity, but the back key is re-enabled
                // either way.
                if (!activity.isDestroyed()) {
                    route(result);
                }
            });
            if (callback != null) {
                callback.onResponse(call, response);
            }
        }

        /**
         * Re-enables back on a BaseActivity; other activities are left as they are.
         */
        private void enableBack() {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).setBackEnabled(true);
            }
        }

        private void route(String result) {
            try {
                JSONObject reply = new JSONObject(result);
                JSONObject data = reply.optJSONObject("data");
                // A reply counts only with status 200 and a data object. Otherwise its message is
                // shown, or "" when the message is absent.
                if (reply.optInt("status") != 200 || data == null) {
                    showError(reply.optString("message"));
                    return;
                }
                switch (data.optInt("stepCode")) {
                    case 0:
                        // stepCode 0: Gson fills LoginInfo from the fields of data. A missing
                        // stepCode also reads as 0, because optInt defaults to it.
                        LoginInfo info = new Gson().fromJson(data.toString(), LoginInfo.class);
                        if (info.isNeedBindMobile()) {
                            // The phone screen takes over with the LoginInfo, and this screen
                            // closes without storing anything.
                            PhoneVerificationActivity.open(activity, provider, info);
                            activity.finish();
                        } else {
                            completeLogin(activity, account, provider, info);
                        }
                        break;
                    case 1073:
                        // A billCode in the reply replaces the request's one; without it the
                        // request's is kept. This screen stays open.
                        SetPasswordActivity.start(activity, provider, data.optString("billCode", billCode), mobile, code);
                        break;
                    case 1077:
                        // optString gives "" when the key is absent and "[]" for an empty array,
                        // so both mean there are no profiles, and the bind-type choice opens.
                        // Otherwise the profiles go on as JSON text.
                        String profiles = data.optString("bindableUserProfiles");
                        if (profiles.isEmpty() || "[]".equals(profiles)) {
                            ChooseBindTypeActivity.start(activity, provider, billCode, mobile, code, password);
                        } else {
                            BindAccountListActivity.start(activity, profiles, provider, billCode, mobile, code, password);
                        }
                        activity.finish();
                        break;
                    default:
                        showError(reply.optString("message"));
                }
            } catch (JSONException e) {
                // A body that is not JSON shows the generic could_not_access text instead of the
                // raw reply.
                showError(activity.getString(R.string.could_not_access));
            }
        }

        /**
         * Sets the text inline when the caller gave a TextView, and toasts otherwise.
         */
        private void showError(String message) {
            if (errorText != null) {
                errorText.setText(message);
            } else {
                ToastUtils.show(activity, message);
            }
        }
    }
}
