/*
 * Binds a URS account to the blizzardToken received from the previous screen. Tapping login
 * validates the input and starts an SDK login, and the SDK reports back to this activity through
 * onSuccess or onError. On success, the id and token held by the SDK config are sent with bind
 * status 1 to an HTTP bind endpoint by bindAccount. That call runs on an OkHttp background thread
 * and posts every UI change back to the main thread. Pressing back or the title back view opens a
 * give-up dialog, which can keep binding, skip binding with status 0, or return to LoginActivity.
 * A successful bind stores the returned login data, notifies the React side and closes the screen.
 */
package project.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.StringUtils;
import app.core.common.ui.util.ToastUtils;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.URSdk;
import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSAPICallback;
import com.netease.loginapi.expose.URSExports;
import com.netease.loginapi.expose.vo.LoginOptions;
import com.netease.loginapi.util.Trace;
import com.netease.mobidroid.DATracker;
import com.wisdom.dzapp.MainApplication;
import com.wisdom.dzapp.R;

import app.common.AppHelper;
import project.util.CommonParams;
import project.util.InputValidator;
import app.common.KeyboardResizeHelper;
import ray.toolkit.pocketx.activity.WebviewActivity;

import security.crypto.password.util.PasswordEncryptor;

import project.push.PushRegistrationHolder;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginNeteaseBindActivity extends BaseActivity implements URSAPICallback {

    /**
     * Taken from the intent and sent unchanged with every bind request.
     */
    private String blizzardToken;
    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;
    private ProgressBar progressBar;
    /**
     * When non-null, a successful bind also broadcasts a switch to the "my" tab. It is also passed
     * back to LoginActivity when the user chooses to log in again.
     */
    private String fromSource;

    /**
     * super is not called, so back never closes the screen directly and the dialog decides what
     * happens.
     */
    @Override
    public void onBackPressed() {
        showGiveUpDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_netease_bind_activity);
        KeyboardResizeHelper.attach(getActivity());

        Intent intent = getIntent();
        blizzardToken = intent.getStringExtra("blizzardToken");

        fromSource = getIntent().getStringExtra("from");
        Log.v("tags", "from=" + fromSource);

        initViews();
    }

    @Override
    public void onError(URSAPI ursapi, int apiType, int errCode, String message, Object rsp, Object bindInfo) {
        loginButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);

        Trace.p(LoginNeteaseBindActivity.class, "[新SDK回调onError]:%s:%s", errCode, rsp);

        switch (ursapi) {
            case LOGIN:
                String apiMessage = "";
                // For codes of 1000 and above that have a message, the SDK message is put in front
                // of the failure text. For example, errCode 1001 with message "m" shows "m"
                // followed by the code and rsp. Lower codes show only the code and rsp.
                if (errCode >= 1000 && message != null) {
                    apiMessage = "urs错误提示：" + message + "\r\n\r\n";
                }
                ToastUtils.showLongToast(getActivity(), apiMessage + "登录失败：[%s]: %s", errCode, rsp);
                break;
        }
    }

    @Override
    public void onSuccess(URSAPI ursapi, Object rsp, Object bindInfo) {
        Trace.p(LoginNeteaseBindActivity.class, "[新SDK回调onSuccess]:%s", rsp);

        switch (ursapi) {
            case LOGIN:
                // The id and token come from the SDK config of the app's product, not from rsp.
                // They are bound with status 1.
                NEConfig config = URSdk.getConfig(MainApplication.URS_PRODUCT);
                String exAccountId = config.getId();
                String exAccessToken = config.getToken();

                // The login button stays disabled and the progress bar stays visible until the
                // bind response arrives.
                bindAccount(blizzardToken, 1, exAccountId, exAccessToken);

                Log.v("tags", "网易登录成功");

                break;
        }
    }

    /**
     * Both text watchers read loginButton, which is assigned further down. They run only on later
     * text edits, after initViews has returned.
     */
    private void initViews() {
        TextView back = findViewById(R.id.mian_title_bar_left_view);
        TextView logo = findViewById(R.id.main_title_bar_title);

        logo.setText("绑定网易通行证账号");

        // 返回监听
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 放弃绑定
                showGiveUpDialog();
            }
        });

        // 输入框
        progressBar = findViewById(R.id.urs_progressBar);
        accountInput = findViewById(R.id.urs_account);
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled at full opacity only while both fields are non-empty;
                // otherwise it is disabled and dimmed to 0.3.
                if (StringUtils.isEmpty(StringUtils.getText(accountInput)) || StringUtils.isEmpty(StringUtils.getText(passwordInput))) {
                    loginButton.setEnabled(false);
                    loginButton.setAlpha(0.3f);
                } else {
                    loginButton.setEnabled(true);
                    loginButton.setAlpha(1);
                }
            }
        });
        passwordInput = findViewById(R.id.urs_passwd);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the account watcher, so editing either field re-checks both.
                if (StringUtils.isEmpty(StringUtils.getText(accountInput)) || StringUtils.isEmpty(StringUtils.getText(passwordInput))) {
                    loginButton.setEnabled(false);
                    loginButton.setAlpha(0.3f);
                } else {
                    loginButton.setEnabled(true);
                    loginButton.setAlpha(1);
                }
            }
        });

        // 登录按钮
        loginButton = findViewById(R.id.login_urs);
        // Starts input validation and the SDK login.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testNewNetEaseSdk();
            }
        });

        // 注册网易通行证
        TextView register = findViewById(R.id.urs_register);
        register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the registration page in a web view.
                WebviewActivity.start(v.getContext(), "注册", "https://zc.reg.163.com/m/regInitialized");
            }
        });
        // 忘记密码
        TextView findPassWord = findViewById(R.id.urs_forget_password);
        // 点击忘记密码
        findPassWord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the URL from URSExports.getRegisterURL() in a web view.
                WebviewActivity.start(v.getContext(), "网易邮箱账号", URSExports.getRegisterURL());
            }

        });
    }

    // 挽留弹框
    private void showGiveUpDialog() {
        // The dialog cannot be cancelled, so only its three buttons close it. The custom layout is
        // set after show(), replacing the default alert content that show() installs.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.bind_alert_dialog);
        window.setBackgroundDrawableResource(R.color.transparent);

        LinearLayout dialogBg = window.findViewById(R.id.bind_alert_dialog_bg);
        dialogBg.setBackgroundResource(R.drawable.nb_app_bg_not_binding_dialog);

        TextView title = window.findViewById(R.id.bind_alert_dialog_title);
        title.setText("放弃绑定");

        TextView content = window.findViewById(R.id.bind_alert_dialog_message);
        content.setText("绑定还未完成，确定放弃绑定并创建角色？");

        // Closes only the dialog, leaving the bind form as it was.
        TextView button1 = window.findViewById(R.id.bind_alert_dialog_btn1);
        button1.setText("继续绑定");
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView button2 = window.findViewById(R.id.bind_alert_dialog_btn2);
        button2.setText("放弃绑定并创建角色");
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status 0 with null ids means binding is skipped. Because exAccountId is null, a
                // failed request then closes the screen, so the dialog goes first.
                dialog.dismiss();
                bindAccount(blizzardToken, 0, null, null);
            }
        });

        TextView button3 = window.findViewById(R.id.bind_alert_dialog_btn3);
        button3.setText("重新登陆");
        // Clears cookies and restarts LoginActivity with the same fromSource before closing this
        // screen.
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.clearCookies();
                LoginActivity.launch(getActivity(), fromSource);
                dialog.dismiss();
                getActivity().finish();
            }
        });
    }


    // 通知bind接口
    private void bindAccount(String blizzardToken, int status, String exAccountId, String exAccessToken) {
        // exAccountId being null marks the skip path. On that path any failure closes the screen,
        // while a failed status-1 bind keeps the screen open with login re-enabled for another
        // try. A JSON status of 200 with non-empty data other than "{}" completes the login, and
        // every other outcome shows the bind error toast and reports "login_fail".
        progressBar.setVisibility(View.VISIBLE);

        // 拼接
        StringBuilder pathBuilder = new StringBuilder();
        // Builds the query from bind=status and blizzardToken, adding accountId and accessToken
        // only when they are non-null, then appends the common params. For example, status 1 gives
        // "?bind=1&blizzardToken=t&accountId=a&accessToken=k" plus
        // CommonParams.buildQuery(false).
        pathBuilder.append("https://api-profile-client.example/nebnbind");
        pathBuilder.append("?bind=");
        pathBuilder.append(status);
        pathBuilder.append("&blizzardToken=");
        pathBuilder.append(blizzardToken);
        if (exAccountId != null)  { pathBuilder.append("&accountId="); pathBuilder.append(exAccountId); }
        if (exAccessToken != null) { pathBuilder.append("&accessToken="); pathBuilder.append(exAccessToken); }
        String api = pathBuilder.toString() + CommonParams.buildQuery(false);

        // 请求登陆API，获取token
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(api).build();
        // enqueue runs the request off the main thread, so both callbacks arrive on a background
        // thread and switch to the UI thread for view work.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Skips all UI work if the activity is gone.
                if (getActivity() == null || isDestroyed()) return;

                getActivity().runOnUiThread(() -> {
                    ToastUtils.show(getActivity(), R.string.tip_bind_err);
                    loginButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);

                    // Only the skip path closes the screen on a network failure.
                    if (exAccountId == null) getActivity().finish();

                    EventReporter.report("login_fail", "reason", "无网");
                    Log.v("tags", "bind 无网获取平台toke失败");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed when returning early so its connection is released.
                if (getActivity() == null || isDestroyed()) {
                    response.close();
                    return;
                }
                // The body is read here on the background thread, before switching to the UI
                // thread.
                String jsonString = response.body().string();

                getActivity().runOnUiThread(() -> {
                    loginButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);

                    try {
                        JSONObject json = new JSONObject(jsonString);
                        int status1 = json.optInt("status");
                        String message = json.optString("message");
                        // This is the status field inside the JSON body, not the HTTP status code.
                        if (status1 == 200) {
                            String data = json.optString("data");
                            if (!StringUtils.isEmpty(data) && !data.equals("{}")) {
                                JSONObject json2 = new JSONObject(data);
                                // optInt gives 0 if "playerId" is absent.
                                int playerId = json2.optInt("playerId");

                                ToastUtils.show(getActivity(), R.string.tip_login_success);
                                // Stores the raw data string as the login info.
                                AppHelper.setLoginInfo(data);
                                AppHelper.setLoginType("netease");
                                AppHelper.sendEvent(getReactInstanceManager().getCurrentReactContext(), "onLoginStatusChange", "logIn");
                                if (fromSource != null) { AppHelper.sendTabSwitchBroadcast(getActivity(), "my"); }
                                getActivity().finish();

                                // The analytics account is the text typed in the account field.
                                DATracker.getInstance().getPeople().setAccount(StringUtils.getText(accountInput));
                                DATracker.getInstance().getPeople().set("channel", "netease");
                                DATracker.getInstance().getPeople().set("playerId", String.valueOf(playerId));

                                EventReporter.report("login_success");

                                // Subscribes push using the registration id held in
                                // PushRegistrationHolder.
                                AppHelper.subscribePush(getActivity(), PushRegistrationHolder.registrationId, null, null);

                            } else {
                                // A 200 status with empty or "{}" data counts as a failed bind.
                                ToastUtils.show(getActivity(), getResources().getString(R.string.tip_bind_err) + " " + message);
                                if (exAccountId == null) getActivity().finish();

                                Log.v("tags", "bind date为空");

                                EventReporter.report("login_fail", "reason", message);
                            }

                        } else {
                            ToastUtils.show(getActivity(), getResources().getString(R.string.tip_bind_err) + " " + message);
                            if (exAccountId == null) getActivity().finish();

                            EventReporter.report("login_fail", "reason", message);
                            Log.v("tags", "bind status获取平台toke失败");
                        }

                    } catch (JSONException e) {
                        // Malformed JSON in the body or in data takes the same failure path.
                        e.printStackTrace();
                        ToastUtils.show(getActivity(), R.string.tip_bind_err);
                        if (exAccountId == null) getActivity().finish();

                        EventReporter.report("login_fail", "reason", "json解析错误");
                        Log.v("tags", "bind json获取平台toke失败");

                    }
                });
            }
        });
    }


    /** NetEase */
    private void requestUrsLogin(String account, String password) {
        // Sends the login as an EMAIL-type account. The result arrives asynchronously: this
        // activity, which implements URSAPICallback, is passed to customize, and the outcome
        // reaches onSuccess or onError.
        LoginOptions.AccountType type = LoginOptions.AccountType.EMAIL;

        // The PasswordEncryptor.encrypt output and setAlreadyMD5Password go to the SDK together; change
        // them as a pair.
        String pass = PasswordEncryptor.encrypt(password);

        final LoginOptions options = new LoginOptions(type);

        options.setAlreadyMD5Password();

        // Traces the option flags that go to the SDK with the encrypted password.
        Trace.p(LoginNeteaseBindActivity.class, "LoginOptions:alreadyMD5Password:%s, encryptPassword:%s",
                options.alreadyMD5Password, options.encryptPassword);

        URSdk.customize(this).build().requestURSLogin(account, pass, options);
    }

    /**
     * Checks the account first and then the password, and shows a toast for the first check that
     * fails. Only when both pass does it start the login, disable the button, show progress and
     * hide the keyboard. The button is re-enabled by onError or by the bind response.
     */
    public void testNewNetEaseSdk() {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (InputValidator.isValidAccount(account)) {
            if (InputValidator.isValidPassword(password)) {
                requestUrsLogin(account, password);
                loginButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                toggleKeyboard(false);

            } else {
                Toast.makeText(getActivity(), R.string.tip_type_passwd_err, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.tip_type_account_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing for a null context. Unlike LoginActivity.launch, it clears no cookies and sets
     * no new-task flag.
     */
    public static void launch(Context context, String blizzardToken, String fromSource) {
        if (context != null) {
            Intent intent = new Intent(context, LoginNeteaseBindActivity.class);
            intent.putExtra("blizzardToken", blizzardToken);
            intent.putExtra("from", fromSource);
            context.startActivity(intent);
        }
    }

}
