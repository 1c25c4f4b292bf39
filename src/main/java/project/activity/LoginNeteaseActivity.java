package project.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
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
import com.netease.loginapi.expose.vo.URSCaptchaConfiguration;
import com.netease.loginapi.util.Trace;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import project.util.AccountApi;
import project.util.CommonParams;
import project.util.InputValidator;
import project.util.LoginProvider;
import app.common.KeyboardResizeHelper;
import ray.toolkit.pocketx.activity.WebviewActivity;
import com.wisdom.dzapp.R;

/**
 * Email/password login through the login SDK. Results arrive through the URSAPICallback methods on
 * this activity.
 */
public class LoginNeteaseActivity extends BaseActivity implements URSAPICallback {
    private EditText accountInput;
    private EditText passwordInput;
    private Button loginButton;
    private ProgressBar progressBar;
    private LoginNeteaseCloseReceiver closeReceiver;
    private String action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_netease);
        KeyboardResizeHelper.attach(getActivity());
        action = getIntent().getStringExtra("action");
        Log.v("dbj", "action=" + action);
        initViews();
        registerCloseReceiver();
    }

    @Override
    public void onDestroy() {
        if (null != closeReceiver) {
            unregisterReceiver(closeReceiver);
        }
        super.onDestroy();
    }

    private class LoginNeteaseCloseReceiver extends BroadcastReceiver {
        public LoginNeteaseCloseReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_CLOSE_ACTIVITY")) {
                if (getActivity() != null) {
                    finish();
                }
            }
        }
    }

    private void registerCloseReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CLOSE_ACTIVITY");
        closeReceiver = new LoginNeteaseCloseReceiver();
        registerReceiver(closeReceiver, filter);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title_bar)).setText("网易通行证");
        ((TextView)findViewById(R.id.btn_back)).setOnClickListener(l -> finish());
        progressBar = findViewById(R.id.pb_loading);
        accountInput = findViewById(R.id.et_email);
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Both watchers apply the same rule. The button is enabled at full alpha only when
                // both fields are non-empty; otherwise it is disabled at 0.3 alpha.
                if (StringUtils.isEmpty(StringUtils.getText(accountInput)) || StringUtils.isEmpty(StringUtils.getText(passwordInput))) {
                    loginButton.setEnabled(false);
                    loginButton.setAlpha(0.3F);
                } else {
                    loginButton.setEnabled(true);
                    loginButton.setAlpha(1F);
                }
            }
        });
        passwordInput = findViewById(R.id.et_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (StringUtils.isEmpty(StringUtils.getText(accountInput)) || StringUtils.isEmpty(StringUtils.getText(passwordInput))) {
                    loginButton.setEnabled(false);
                    loginButton.setAlpha(0.3F);
                } else {
                    loginButton.setEnabled(true);
                    loginButton.setAlpha(1F);
                }
            }
        });
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                login();
            }
        });
        TextView registerText = findViewById(R.id.tv_regist);
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewActivity.start(v.getContext(), "注册", "https://zc.reg.163.com/m/regInitialized");
            }
        });
        TextView forgetPasswordText = findViewById(R.id.tv_forget_pwd);
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewActivity.start(v.getContext(), "网易邮箱账号", URSExports.getRegisterURL());
            }
        });
    }

    public void login() {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Format checks run before any UI locking, so rejected input leaves the button and back
        // navigation unchanged.
        if (!InputValidator.isValidAccount(account)) {
            Toast.makeText(getActivity(), R.string.error_account_format, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!InputValidator.isValidPassword(password)) {
            Toast.makeText(getActivity(), R.string.error_password_format, Toast.LENGTH_SHORT).show();
            return;
        }
        // The request is issued first, then the button, spinner and back navigation are locked.
        // onError re-enables the button and hides the spinner.
        loginWithPassword(account, password);
        loginButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        setBackEnabled(false);
    }

    private void loginWithPassword(String account, String password) {
        LoginOptions options = new LoginOptions(LoginOptions.AccountType.EMAIL);
        // The password is passed already processed by PasswordEncryptor, and setAlreadyMD5Password
        // tells the SDK so.
        String encryptPassword = PasswordEncryptor.encrypt(password);
        options.setAlreadyMD5Password();
        Trace.p(LoginNeteaseActivity.class, "LoginOptions:alreadyMD5Password:%s, encryptPassword:%s", options.alreadyMD5Password, options.encryptPassword);
        URSdk.customize("YOUR_URS_PRODUCT_ID", this).build().requestURSLogin(account, encryptPassword, options, new URSCaptchaConfiguration());
    }

    @Override
    public void onError(URSAPI ursapi, int code, int subCode, String message, Object extra, Object extra2) {
        loginButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        CommonParams.handleUrsError(getActivity(), ursapi, code, subCode, message, extra, extra2);
    }

    @Override
    public void onSuccess(URSAPI ursapi, Object rsp, Object extra) {
        final Class<?> TAG = LoginNeteaseActivity.class;

        Trace.p(TAG, "[新SDK回调onSuccess]:%s", rsp);

        // Only LOGIN results are handled; other API kinds fall through.
        switch (ursapi) {
            case LOGIN:
                Log.v("dbj", "网易登录成功");
                NEConfig config = URSdk.getConfig("YOUR_URS_PRODUCT_ID");
                String neteaseAccountId = config.getId();
                String uat = config.getToken();
                // A null action logs into the app with the SDK id and token. Both network outcomes
                // only restore the button and spinner. OkHttp calls these callbacks on a
                // background thread, so they hop to the UI thread and skip it once the activity is
                // destroyed.
                if (action == null) {
                    AccountApi.login(getActivity(), StringUtils.getText(accountInput), LoginProvider.netease,neteaseAccountId,uat,null,null,null,null,null, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (getActivity() != null && !isDestroyed()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        loginButton.setEnabled(true);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            if (getActivity() != null && !isDestroyed()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        loginButton.setEnabled(true);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
                } else if (action.equals("action_bind")) {
                    Intent intent = new Intent();
                    intent.putExtra("neteaseAccountId", neteaseAccountId);
                    intent.putExtra("neteaseToken", uat);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * NEW_TASK allows starting from a non-Activity context. No action extra is set, so a success
     * logs in.
     */
    public static void startNewTask(Context context) {
        if (null != context) {
            Intent intent = new Intent(context, LoginNeteaseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Request code 2. A null action starts nothing.
     */
    public static void startForResult(Activity activity, String action) {
        if (null != action) {
            Intent intent = new Intent(activity, LoginNeteaseActivity.class);
            intent.putExtra("action", action);
            activity.startActivityForResult(intent, 2);
        }
    }
}
