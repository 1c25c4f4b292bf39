/*
 * Shows the signed-in user's linked phone number and third-party accounts, and lets them bind or
 * change these. onCreate reads the session token from stored login info. Each onResume then
 * fetches the current bindings from the profile service, fills the texts and sets up the buttons
 * from the reply. Phone actions first go through requestForbidMsg, which opens the phone screens
 * only when the service says the account is not frozen. Third-party login screens return their
 * tokens through onActivityResult, which posts them to bindOtherAccount and reloads the bindings
 * on success. All three calls run asynchronously and hand their results to the UI thread, and each
 * clears stored login and opens phone login when AccountApi reports the session invalid.
 */
package project.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.StringUtils;
import app.core.common.ui.util.ToastUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import project.bean.LoginInfo;
import project.util.AccountApi;
import project.util.CommonParams;
import project.util.LoginProvider;
import com.wisdom.dzapp.R;
import app.common.AppHelper;

public class UserAccountActivity extends BaseActivity {

    /**
     * Row holding the netease account; loadBindingStatus hides the whole row when the service
     * reports no such account.
     */
    private RelativeLayout neteaseRow;
    private Button neteaseButton;

    /**
     * Only a RESULT_OK result is handled. Request code 1 carries a single token extra, and request
     * code 2 carries an account id plus a token. Any other code, or a cancelled result, is ignored
     * and starts no request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) { //暴雪通行证
                String token = data.getStringExtra("blizzardAccessToken");
                // accountId is passed as null here, so bindOtherAccount leaves that key out of the
                // JSON body.
                bindOtherAccount(token, null, LoginProvider.blizzard.toString());
            } else if (requestCode == 2) { //网易通行证
                String accountId = data.getStringExtra("neteaseAccountId");
                String accessToken = data.getStringExtra("neteaseToken");
                // The provider string comes from the LoginProvider enum constant's toString, so
                // the server receives that constant's name.
                bindOtherAccount(accessToken, accountId, LoginProvider.netease.toString());
            }
        }
    }

    private LinearLayout loadingLayout;
    private TextView phoneText,blizzardText,neteaseText;
    private Button phoneButton,blizzardButton;
    /**
     * Session token taken from stored login info. It stays null when none is stored or parsing
     * fails, and every request then goes out without the "token" header.
     */
    private String accessToken;

    /**
     * initViews must run here because loadBindingStatus, called from onResume, uses loadingLayout
     * and the other cached views immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account);
        initViews();
        try {
            // A missing or malformed stored string either yields null or throws. Both cases are
            // caught, leaving accessToken null rather than crashing the screen.
            LoginInfo loginInfo = new Gson().fromJson(AppHelper.getLoginInfo(), LoginInfo.class);
            if (loginInfo != null && loginInfo.getAccessToken() != null) {
                accessToken = loginInfo.getAccessToken();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Reloading on every resume means the screen shows fresh data after returning from the
        // phone bind or change screens, which report nothing back here.
        loadBindingStatus();
        super.onResume();
    }

    /**
     * A null context does nothing. FLAG_ACTIVITY_NEW_TASK lets callers that are not activities,
     * such as an application context, start this screen.
     */
    public static void start(Context context){
        if (context != null){
            Intent intent = new Intent(context, UserAccountActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Sends a GET for the current bindings, shows the loading overlay until the reply is handled,
     * then rebuilds the texts, visibilities and click listeners. setOnClickListener replaces
     * earlier listeners, so repeated reloads do not stack handlers.
     */
    private void loadBindingStatus() {
        loadingLayout.setVisibility(View.VISIBLE);
        // Each call builds its own OkHttpClient; nothing is shared between the three requests in
        // this class.
        OkHttpClient client = new OkHttpClient();
        Request.Builder b = new Request.Builder()
                .url("https://profile-api.example/api/v1/user/action/bindingAccount" + CommonParams.buildQuery(true));
        if (accessToken != null) {
            b.addHeader("token", accessToken);
        }
        Request request = b.build();
        // enqueue runs the callbacks on an OkHttp background thread, so every view change below is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Skips UI work once the activity is gone, so a late reply cannot touch destroyed
                // views.
                if (getActivity() == null || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventReporter.report("bindingAccount",  "reason", "服务器错误:" + e.getMessage());
                        ToastUtils.show(getActivity(), R.string.service_error);
                        loadingLayout.setVisibility(View.GONE);
                    }
                });


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the lifecycle check, so the response is consumed even
                // when the result is then dropped.
                final String data = response.body().string();
                if (getActivity() == null || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay is hidden before parsing, so every outcome, including a
                        // parse exception, clears it.
                        loadingLayout.setVisibility(View.GONE);
                        try {
                            JSONObject obj = new JSONObject(data);
                            // optInt gives 0 when "status" is absent or not numeric, so such a
                            // body never takes the 200 branch.
                            int status = obj.optInt("status");
                            String msg = obj.optString("message");
                            if (status == 200) {
                                JSONObject accountObj = obj.optJSONObject("data");
                                if(accountObj!=null){
                                    EventReporter.report("bindingAccount",  "reason", "Success:"+data);
                                    String blizzardAccount = accountObj.optString("blizzardAccount");
                                    String neteaseAccount = accountObj.optString("neteaseAccount");
                                    String mobile = accountObj.optString("mobile");
                                    phoneText.setText(mobile);
                                    blizzardText.setText(blizzardAccount);
                                    neteaseText.setText(neteaseAccount);
                                    // Example: data {"blizzardAccount":"", "neteaseAccount":"n1",
                                    // "mobile":""} shows blizzardButton with a bind listener,
                                    // hides neteaseButton, and sets phoneButton to "绑定".
                                    if (StringUtils.isEmpty(blizzardAccount)) {
                                        blizzardButton.setVisibility(View.VISIBLE);
                                        blizzardButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                EventReporter.report("setting_bind_battlenet");
                                                // The bound token comes back through
                                                // onActivityResult, which calls bindOtherAccount
                                                // with LoginProvider.blizzard.
                                                LoginBattleActivity.startForResult(getActivity(), "action_bind");
                                            }
                                        });
                                    } else {
                                        blizzardButton.setVisibility(View.GONE);
                                    }
                                    // Both outcomes hide something: an empty account hides the
                                    // whole row, while a present account hides only its button. No
                                    // click listener is set on neteaseButton in this class.
                                    if (StringUtils.isEmpty(neteaseAccount)) {
                                        neteaseRow.setVisibility(View.GONE);

                                    } else {
                                        neteaseButton.setVisibility(View.GONE);
                                    }
                                    // On a 200 reply with data, phoneButton is always shown; only
                                    // its label and action depend on whether a mobile number
                                    // exists.
                                    phoneButton.setVisibility(View.VISIBLE);
                                    if (StringUtils.isEmpty(mobile)) {
                                        phoneButton.setText("绑定");
                                        phoneButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The phone bind screen opens only after
                                                // requestForbidMsg confirms the account is not
                                                // frozen.
                                                requestForbidMsg(() -> {
                                                    EventReporter.report("click_bind_phone_number");
                                                    PhoneVerificationBindActivity.open(getActivity(), accessToken,null,null,null);
                                                });
                                            }
                                        });
                                    } else {
                                        phoneButton.setText("更换");
                                        phoneButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                requestForbidMsg(()->{
                                                    EventReporter.report("click_change_phone_number");
                                                    // mobile is effectively final, so the listener keeps
                                                    // the number from this reply until the next reload
                                                    // replaces it.
                                                    MyPhoneVerificationActivity.start(getActivity(), mobile, accessToken);
                                                });
                                            }
                                        });
                                    }
                                }else{
                                    ToastUtils.show(getActivity(), getActivity().getString(R.string.service_error) + " " + msg);
                                    EventReporter.report("bindingAccount",  "reason", data);
                                }
                            } else if(AccountApi.isLoginInvalid(status)){
                                EventReporter.report("bindingAccount",  "reason", data);
                                AppHelper.clearLoginInfo();
                                PhoneLoginActivity.launch(getActivity(), null);
                                ToastUtils.show(getActivity(), R.string.login_failed);
                                UserAccountActivity.this.finish();
                            } else {
                                ToastUtils.show(getActivity(), getActivity().getString(R.string.service_error) + " " + msg);
                                EventReporter.report("bindingAccount",  "reason", data);
                            }
                        } catch (Exception e) {
                            ToastUtils.show(getActivity(), R.string.service_error);
                            EventReporter.report("bindingAccount",  "reason", data+" Exception:"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });


            }
        });
    }

    /**
     * Looks up every view used by the network paths and makes the back control close the screen.
     * It has to run before any request is made.
     */
    private void initViews() {
        TextView title = findViewById(R.id.title);
        title.setText("账号与安全");

        TextView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        loadingLayout = findViewById(R.id.loadingLayout);
        neteaseRow = findViewById(R.id.neteaseRow);
        phoneText = findViewById(R.id.phone_text);
        blizzardText = findViewById(R.id.blizzard_text);
        neteaseText = findViewById(R.id.netease_text);
        phoneButton = findViewById(R.id.phone_button);
        blizzardButton = findViewById(R.id.blizzard_button);
        neteaseButton = findViewById(R.id.netease_button);

    }

    /**
     * Asks the service whether the account may proceed before a phone action and runs callback
     * only on a 200 reply whose data says the account is not frozen. Every other outcome shows a
     * message instead.
     */
    private void requestForbidMsg(ForbidCallback callback){

        loadingLayout.setVisibility(View.VISIBLE);
        // Disabling phoneButton while the check is in flight stops repeated taps from sending
        // several checks; both callbacks enable it again.
        phoneButton.setEnabled(false);
        OkHttpClient client = new OkHttpClient();
        Request.Builder b = new Request.Builder()
                .url("https://profile-api.example/api/v1/user/action/forbidMsg" + CommonParams.buildQuery(true))
                .post(RequestBody.create(CommonParams.JSON, ""));
        if (accessToken != null) {
            b.addHeader("token", accessToken);
        }
        Request request = b.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() == null || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventReporter.report("forbidMsg",  "reason", "服务器错误:" + e.getMessage());
                        ToastUtils.show(getActivity(), R.string.service_error);
                        // Re-enabled on failure as well as on response, so the button never stays
                        // stuck disabled.
                        phoneButton.setEnabled(true);
                        loadingLayout.setVisibility(View.GONE);
                    }
                });


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String data = response.body().string();
                if (getActivity() == null || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Button and overlay are reset before parsing, so a parse exception still
                        // leaves them usable.
                        phoneButton.setEnabled(true);
                        loadingLayout.setVisibility(View.GONE);
                        try {
                            JSONObject obj = new JSONObject(data);
                            int status = obj.optInt("status");
                            String msg = obj.optString("message");
                            if (status == 200) {
                                JSONObject loginObj = obj.optJSONObject("data");
                                if(loginObj!=null){
                                    // A missing "accountFreezing" key counts as not frozen, so the
                                    // callback runs.
                                    boolean accountFreezing = loginObj.optBoolean("accountFreezing",false);
                                    if (accountFreezing) {
                                        String freezingMsg =loginObj.optString("freezingMsg");
                                        ToastUtils.show(getActivity(), freezingMsg);
                                        // A frozen account loses its stored login and a tab-switch
                                        // broadcast with "finder" is sent. This screen itself is
                                        // not finished here.
                                        AppHelper.clearLoginInfo();
                                        AppHelper.sendTabSwitchBroadcast((Context) getActivity(), "finder");
                                    }else{
                                        // The callback runs on the UI thread, so it may start
                                        // activities directly, as both phone listeners do.
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    }
                                }else{
                                    ToastUtils.show(getActivity(), getActivity().getString(R.string.service_error) + " " + msg);
                                    EventReporter.report("forbidMsg",  "reason", data);
                                }
                            } else if(AccountApi.isLoginInvalid(status)){
                                EventReporter.report("forbidMsg",  "reason", data);
                                AppHelper.clearLoginInfo();
                                PhoneLoginActivity.launch(getActivity(), null);
                                ToastUtils.show(getActivity(), R.string.login_failed);
                            } else {
                                ToastUtils.show(getActivity(), getActivity().getString(R.string.service_error) + " " + msg);
                                EventReporter.report("forbidMsg",  "reason", data);
                            }
                        } catch (Exception e) {

                            ToastUtils.show(getActivity(), R.string.service_error);
                            EventReporter.report("forbidMsg",  "reason", data+" Exception:"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });


            }
        });
    }

    /**
     * Single-method interface, so the phone listeners can pass lambdas to requestForbidMsg.
     */
    private interface ForbidCallback{
        void onSuccess();
    }
    /**
     * The accessToken parameter shadows the field: the parameter is the provider token sent in the
     * JSON body, while this.accessToken is the session token sent as the header. Null arguments
     * are left out of the body rather than sent as JSON null.
     */
    private void bindOtherAccount(String accessToken,String accountId,String accountProvider){
        loadingLayout.setVisibility(View.VISIBLE);

        JsonObject json = new JsonObject();
        if (accessToken != null) {
            json.addProperty("accessToken",accessToken);
        }
        if (accountId != null) {
            json.addProperty("accountId",accountId);
        }
        if (accountProvider != null) {
            json.addProperty("accountProvider",accountProvider);
        }
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(CommonParams.JSON, json.toString());

        Request.Builder b = new Request.Builder()
                .url("https://profile-api.example/api/v1/user/action/account/bind/other" + CommonParams.buildQuery(true))
                .post(body);
        // this.accessToken is needed here because the bare name refers to the parameter.
        if(this.accessToken!=null){
            b.addHeader("token",this.accessToken);
        }

        Request request = b.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() == null || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                        ToastUtils.show(getActivity(), R.string.service_error);
                        EventReporter.report("bindOther",  "reason", "服务器错误:" + e.getMessage());
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String data = response.body().string();
                if (getActivity() == null || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                            try {
                                JSONObject obj = new JSONObject(data);
                                int status = obj.optInt("status");
                                String msg = obj.optString("message");
                                // A successful bind reloads the bindings, so the new account text
                                // appears and its bind button is hidden.
                                if (status == 200) {
                                    EventReporter.report("bindOther",  "reason", "Success:"+data);
                                    ToastUtils.show(getActivity(), "绑定成功");
                                    loadBindingStatus();
                                } else if(AccountApi.isLoginInvalid(status)){
                                    EventReporter.report("bindOther",  "reason", data);
                                    AppHelper.clearLoginInfo();
                                    PhoneLoginActivity.launch(getActivity(), null);
                                    ToastUtils.show(getActivity(), R.string.login_failed);
                                } else {
                                    ToastUtils.show(getActivity(), getActivity().getString(R.string.service_error) + " " + msg);
                                    EventReporter.report("bindOther",  "reason", data);
                                }
                            } catch (Exception e) {
                                ToastUtils.show(getActivity(), R.string.reset_pwd_error);
                                EventReporter.report("bindOther", "reason", data + " Exception:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                });


            }
        });
    }
}
