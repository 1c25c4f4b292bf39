/*
 * Signs a user in from an account and password field in two stages: a URS SDK login, then a
 * request to a platform login endpoint. The fragment is its own URSAPICallback, so the SDK result
 * arrives in onSuccess or onError. On success, requestPlatformLogin builds the request from the id
 * and token in the SDK's product config. The login button is enabled only while both fields are
 * non-empty. From submission, the button stays disabled and the progress bar visible until either
 * stage fails or the platform response is handled. A successful platform response saves the
 * returned data as login info, notifies and finishes the hosting LoginActivity, and records
 * analytics and a push subscription.
 */
package app.selrorex;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import security.crypto.password.util.PasswordEncryptor;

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

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import project.activity.LoginActivity;
import ray.toolkit.pocketx.activity.WebviewActivity;
import project.push.PushRegistrationHolder;

import app.ui.base.BaseFragment;
import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.StringUtils;
import app.core.common.ui.util.ToastUtils;
import app.common.AppHelper;
import project.util.CommonParams;
import project.util.InputValidator;

public class LoginFragment extends BaseFragment implements URSAPICallback {

    /**
     * Set in onActivityCreated; only the platform-login success path uses it, to call
     * notifyLoggedIn, read fromSource and finish the screen.
     */
    private LoginActivity loginActivity;
    private ProgressBar progressBar;
    private EditText accountInput;
    private EditText passwordInput;
    /**
     * Its enabled state is changed by both text watchers, by attemptLogin and by every failure or
     * response path of the two login stages.
     */
    private Button loginButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // LoginActivity.
        loginActivity = (LoginActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.login_netease_fragment, container, false);

        // Must run before any callback, since onError, attemptLogin and the watchers all use the
        // view fields it assigns.
        bindViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onError(URSAPI urs, int code, int errcode, String errdesc, Object data, Object extra) {
        // 发生异常停止显示Loading
        loginButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);

        Trace.p(LoginFragment.class, "[新SDK回调onError]:%s:%s", errcode, data);

        // Only LOGIN errors reach the user; any other URSAPI value is only traced.
        switch (urs) {
            case LOGIN:
                String extraMsg = ""; // 确定是URS的errcode，而非SDK错误
                if (errcode >= 1000 && errdesc != null) {
                    // 如果有urs返回的描述信息，给予提示
                    extraMsg += "urs错误提示：" + errdesc + "\r\n\r\n";
                }
                // When errcode is at least 1000 and errdesc is present, the server text comes
                // first. For example, errcode 1001 with a description puts that description above
                // the failure line.
                ToastUtils.showLongToast(getContext(), extraMsg + "登录失败：[%s]: %s", errcode, data);
                EventReporter.report("login_fail");
                break;
        }
    }

    @Override
    public void onSuccess(URSAPI urs, Object rsp, Object extra) {
        Trace.p(LoginFragment.class, "[新SDK回调onSuccess]:%s", rsp);

        switch (urs) {
            // The URS login alone does not finish sign-in; the progress bar stays visible and the
            // button disabled until requestPlatformLogin's callback resets them.
            case LOGIN:
                requestPlatformLogin();

                Log.v("tags", "网易登录成功");

                break;
        }
    }

    private void loginWithUrs(String account, String password) {
        // The options declare the account as an EMAIL type, whatever InputValidator accepted.
        LoginOptions loginOption = new LoginOptions(LoginOptions.AccountType.EMAIL);
        String alreadyMD5Password = PasswordEncryptor.encrypt(password);

        loginOption.setAlreadyMD5Password();
        Trace.p(LoginFragment.class, "LoginOptions:alreadyMD5Password:%s, encryptPassword:%s", loginOption.alreadyMD5Password, loginOption.encryptPassword);

        // The SDK receives the output of PasswordEncryptor.encrypt, not the typed text.
        // customize(this) makes this fragment the receiver of onSuccess and onError.
        URSdk.customize(this).build().requestURSLogin(account, alreadyMD5Password, loginOption);
    }

    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.urs_progressBar);

        accountInput = view.findViewById(R.id.urs_account);
        // This watcher reads passwordInput and loginButton, which are assigned further down this
        // method; it only fires on text changes, which come after onCreateView returns.
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String accountText = StringUtils.getText(accountInput);
                String passwordText = StringUtils.getText(passwordInput);
                // Both watchers run the same check, so the button reflects both fields whichever
                // one changed. For example, account "a" with an empty password leaves it disabled
                // at alpha 0.3.
                if (StringUtils.isEmpty(accountText) || StringUtils.isEmpty(passwordText)) {
                    loginButton.setEnabled(false);
                    loginButton.setAlpha(0.3f);
                } else {
                    loginButton.setEnabled(true);
                    loginButton.setAlpha(1f);
                }
            }
        });

        passwordInput = view.findViewById(R.id.urs_passwd);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String accountText = StringUtils.getText(accountInput);
                String passwordText = StringUtils.getText(passwordInput);
                if (StringUtils.isEmpty(accountText) || StringUtils.isEmpty(passwordText)) {
                    loginButton.setEnabled(false);
                    loginButton.setAlpha(0.3f);
                } else {
                    loginButton.setEnabled(true);
                    loginButton.setAlpha(1f);
                }
            }
        });
        loginButton = view.findViewById(R.id.login_urs);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        TextView registerButton = view.findViewById(R.id.urs_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the registration page in the in-app web view, titled with the first
                // argument.
                WebviewActivity.start(v.getContext(), "注册", "https://zc.reg.163.com/m/regInitialized");
            }
        });

        TextView forgetPassword = view.findViewById(R.id.urs_forget_password);
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page comes from URSExports.getRegisterURL().
                WebviewActivity.start(v.getContext(), "网易邮箱账号", URSExports.getRegisterURL());
            }
        });
    }

    private void requestPlatformLogin() {
        // The account id and token come from the app's product config that the URS SDK filled in
        // during the login step.
        NEConfig config = URSdk.getConfig(MainApplication.URS_PRODUCT);
        // The id and token are concatenated straight into the query string, then
        // CommonParams.buildQuery(false) appends the shared parameters.
        String loginUrl = "https://profile-api.example/nebnlogin?provider=netease" +
                "&accountId=" + config.getId() + "&accessToken=" + config.getToken() +
                CommonParams.buildQuery(false);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(loginUrl).build();
        Call call = client.newCall(request);
        // enqueue runs the call on an OkHttp background thread, so both callbacks hop to the UI
        // thread before touching views.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // If the fragment has lost its activity or is destroyed, nothing is shown and the
                // button stays disabled.
                if (getActivity() == null || isDestroyed()) {
                    return;
                }
                // UI处理
                getActivity().runOnUiThread(() -> {
                    // The screen may have gone while this waited for the main thread.
                    if (getActivity() == null || isDestroyed()) {
                        return;
                    }
                    loginButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    ToastUtils.show(getContext(), R.string.tip_request_err);
                    EventReporter.report("login_fail", "reason", "无网");

                    Log.v("tags", "无网获取平台toke失败");
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (getActivity() == null || isDestroyed()) {
                    // Closed on the early return so the connection is released; on the normal
                    // path, body().string() reads and closes the body.
                    response.close();
                    return;
                }
                // Read here because string() does network I/O; only the resulting String is handed
                // to the UI thread.
                final String resStr = response.body().string();
                // UI处理
                getActivity().runOnUiThread(() -> {
                    if (getActivity() == null || isDestroyed()) {
                        return;
                    }
                    loginButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    try {
                        JSONObject object = new JSONObject(resStr);
                        // optInt yields 0 when "status" is missing or not numeric, so such a body
                        // takes the failure branch, as does any value other than 200, such as 500.
                        int status = object.optInt("status");
                        String message = object.optString("message");
                        if (status == 200) {
                            String data = object.optString("data");
                            // A 200 whose data is missing, empty or "{}" still counts as a failed
                            // login, and the server's message is appended to the tip.
                            if (StringUtils.isEmpty(data) || data.equals("{}")) {
                                String errTip = getResources().getString(R.string.tip_login_fail) + " " + message;
                                ToastUtils.show(getContext(), errTip);
                                EventReporter.report("login_fail", "reason", message);
                                Log.v("tags", "date为空");
                            } else {
                                JSONObject dataObject = new JSONObject(data);
                                // playerId becomes 0 if the data object lacks it; that 0 is still
                                // sent to analytics.
                                int playerId = dataObject.optInt("playerId");

                                ToastUtils.show(getContext(), R.string.tip_login_success);
                                // Login info and type are saved before the activity is notified,
                                // so both are stored by the time notifyLoggedIn runs.
                                AppHelper.setLoginInfo(data);
                                AppHelper.setLoginType("netease");
                                loginActivity.notifyLoggedIn();
                                // The "my" tab switch is broadcast only when the login screen was
                                // opened with a fromSource.
                                if (loginActivity.fromSource != null) {
                                    AppHelper.sendTabSwitchBroadcast(getActivity(), "my");
                                }
                                loginActivity.finish();
                                // data analysis
                                DATracker.getInstance().getPeople().setAccount(StringUtils.getText(accountInput));
                                DATracker.getInstance().getPeople().set("channel",
                                        "netease");
                                DATracker.getInstance().getPeople().set("playerId", String.valueOf(playerId));
                                EventReporter.report("login_success");
                                // 订阅
                                AppHelper.subscribePush(getContext(), PushRegistrationHolder.registrationId, null, null);

                            }
                        } else {
                            String errTip = getResources().getString(R.string.tip_login_fail) + " " + message;
                            ToastUtils.show(getContext(), errTip);
                            EventReporter.report("login_fail", "reason", message);
                            Log.v("tags", "status获取平台toke失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.show(getContext(), R.string.tip_login_fail);
                        EventReporter.report("login_fail", "reason", "json解析错误");

                        Log.v("tags", "json获取平台toke失败");
                    }
                });
            }
        });
    }

    /**
     * The account is validated before the password, so at most one error toast appears. The button
     * is disabled and progress shown only once the URS login has been started.
     */
    public void attemptLogin() {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        boolean accountValid = InputValidator.isValidAccount(account);
        if (accountValid) {
            boolean passwdValid = InputValidator.isValidPassword(password);
            if (passwdValid) {
                loginWithUrs(account, password);
                loginButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                toggleKeyboard(false);
            } else {
                Toast.makeText(getContext(), R.string.tip_type_passwd_err, Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            Toast.makeText(getContext(), R.string.tip_type_account_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

}
