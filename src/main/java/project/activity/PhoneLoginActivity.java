/*
 * Runs the phone-number sign-in screen, with one form that switches between SMS-code login and
 * password login, plus entries to two third-party sign-in screens. Field edits pass through one
 * shared text watcher, which recomputes which buttons are enabled. Sending a code stores the
 * returned billCode and starts the countdown, and a later code login needs that billCode. Both
 * login requests re-enable the UI from OkHttp callbacks after checking that the activity is still
 * alive. A broadcast receiver registered in onCreate and unregistered in onDestroy lets other
 * screens close this one.
 */
package project.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import security.crypto.password.util.PasswordEncryptor;

import com.wisdom.dzapp.R;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.StringUtils;
import app.core.common.ui.util.ToastUtils;

import config.UrlConstants;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import project.util.AccountApi;
import project.util.InputValidator;
import project.util.LoginProvider;
import project.util.SmsCountdownTimer;
import ray.toolkit.pocketx.activity.WebviewActivity;

public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance: onCreate fills it from the "from" extra, and any
     * instance's onDestroy sets it back to null.
     */
    public static String loginSource;

    private TextView loginButton;
    private TextView switchModeText;
    private TextView getCodeButton;
    private TextView forgetPasswordText;
    private TextView agreementWarning;

    private LinearLayout codeLayout;
    private LinearLayout passwordLayout;

    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;

    private CheckBox agreementCheckBox;

    private TextView errorText;

    private ImageView clearPhoneIcon;
    private ImageView clearCodeIcon;
    private ImageView clearPasswordIcon;

    private LinearLayout loadingLayout;

    private SpannableString agreementText;

    private CloseActivityReceiver closeReceiver;

    /**
     * Drives the resend countdown on getCodeButton; addInputWatcher asks isFinished() before it
     * re-enables that button.
     */
    private SmsCountdownTimer countDownTimer;
    /**
     * Token from the last successful send-code response. It is only overwritten on a later
     * success, so a failed resend keeps the previous value.
     */
    private String billCode;
    /**
     * True for SMS-code mode and false for password mode. It decides which second field the
     * watcher checks, which event doLogin reports and which provider doLogin sends.
     */
    private boolean useCodeLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_login_layout);
        loginSource = getIntent().getStringExtra("from");
        Log.v("dbj", "from=" + loginSource);
        initViews();
        registerCloseReceiver();
        // Must come after initViews because the timer wraps getCodeButton, which initViews looks
        // up; 60 * 1000 and 1000 give a 60-second run with 1-second ticks.
        countDownTimer = new SmsCountdownTimer(getCodeButton, 60 * 1000, 1000);
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer and unregistering the receiver here balance the setup in onCreate,
        // so neither outlives the activity.
        loginSource = null;
        if (countDownTimer != null) countDownTimer.cancel();
        if (closeReceiver != null) unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.request_code:
                sendVerificationCode();
                break;
            case R.id.login:
                // Login is refused until the agreement box is ticked; the warning this reveals is
                // hidden again by the checkbox listener once it is ticked.
                if (!agreementCheckBox.isChecked()) {
                    ToastUtils.show(getActivity(), "请先勾选用户协议与隐私政策");
                    agreementWarning.setVisibility(View.VISIBLE);
                } else {
                    if (useCodeLogin)
                        EventReporter.report("click_login_register");
                    else
                        EventReporter.report("click_login_password");
                    doLogin();
                }
                break;
            case R.id.forget_pswd:
                EventReporter.report("click_forget_password");
                ForgetPasswordActivity.start(getActivity());
                break;
            case R.id.battlenet_icon:
                openLoginPlatform(0);
                break;
            case R.id.use_phone_code:
                errorText.setText("");
                // The mode flag is flipped before the newly shown field is cleared, so the
                // afterTextChanged fired by setText("") already tests the new mode's field. The
                // button is then disabled explicitly in either direction, because the field just
                // shown is empty.
                if (useCodeLogin) {
                    EventReporter.report("click_use_password");
                    useCodeLogin = false;
                    switchModeText.setText("使用验证码登录");
                    codeLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    forgetPasswordText.setVisibility(View.VISIBLE);
                    passwordInput.setText("");
                    loginButton.setText(R.string.quick_login);
                } else {
                    EventReporter.report("click_use_Vcode");
                    useCodeLogin = true;
                    switchModeText.setText("使用密码登录");
                    codeLayout.setVisibility(View.VISIBLE);
                    codeInput.setText("");
                    passwordLayout.setVisibility(View.GONE);
                    forgetPasswordText.setVisibility(View.GONE);
                    loginButton.setText("登录/注册");
                }
                loginButton.setEnabled(false);
                break;
            case R.id.netease_icon:
                openLoginPlatform(1);
                break;
        }
    }

    // platformType: 0 = Battle.net, 1 = NetEase
    private void openLoginPlatform(int platformType) {
        // Without a ticked agreement box, a confirm dialog is shown instead. Its accept button
        // opens the chosen sign-in screen directly and does not tick the checkbox, so the next
        // visit asks again.
        if (!agreementCheckBox.isChecked()) {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            // Custom content is set on the window after show(), once the dialog has been created,
            // so confirm_dialog is what appears.
            window.setContentView(R.layout.confirm_dialog);
            window.setBackgroundDrawableResource(R.color.transparent);
            TextView dialogTitle = window.findViewById(R.id.title);
            dialogTitle.setText("用户协议与隐私政策");
            TextView dialogSubTitle = window.findViewById(R.id.sub_title);
            dialogSubTitle.setVisibility(View.GONE);
            TextView dialogContent = window.findViewById(R.id.content);
            // The dialog reuses the same span-bearing agreementText, and LinkMovementMethod makes
            // its two clickable spans respond to taps here as well.
            dialogContent.setMovementMethod(LinkMovementMethod.getInstance());
            dialogContent.setText(agreementText);
            TextView dialogOk = window.findViewById(R.id.ok);
            dialogOk.setText("同意并登录");
            dialogOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) dialog.dismiss();
                    if (platformType == 0) {
                        EventReporter.report("click_battlenet_login");
                        LoginBattleActivity.startNewTask(getActivity());
                    } else if (platformType == 1) {
                        EventReporter.report("click_netease_login");
                        LoginNeteaseActivity.startNewTask(getActivity());
                    }
                }
            });
            TextView dialogCancel = window.findViewById(R.id.cancel);
            dialogCancel.setText("不同意");
            dialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) dialog.dismiss();
                }
            });
        } else {
            // Agreement already accepted: report the event and start the chosen screen with no
            // prompt. Values other than 0 and 1 do nothing in either branch.
            if (platformType == 0) {
                EventReporter.report("click_battlenet_login");
                LoginBattleActivity.startNewTask(getActivity());
            } else if (platformType == 1) {
                EventReporter.report("click_netease_login");
                LoginNeteaseActivity.startNewTask(getActivity());
            }
        }
    }

    /**
     * Listens for the custom "ACTION_CLOSE_ACTIVITY" broadcast so that other screens can finish
     * this one.
     */
    private void registerCloseReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CLOSE_ACTIVITY");
        closeReceiver = new CloseActivityReceiver();
        registerReceiver(closeReceiver, filter);
    }

    private class CloseActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared again even though the filter holds only this action; finish()
            // runs only while getActivity() is non-null.
            if (intent.getAction().equals("ACTION_CLOSE_ACTIVITY") && getActivity() != null) {
                finish();
            }
        }
    }

    /**
     * Looks up the views and wires their listeners, then builds the agreement text with its two
     * links. The three clear icons only empty their field; the watcher then hides the icon and
     * recomputes the buttons.
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.loading);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText("登录");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        TextView settingsView = findViewById(R.id.settings);
        settingsView.setBackgroundResource(R.drawable.baseline_settings_24);
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RnInNativeActivity.start(getActivity(), "settings", null, null);
                EventReporter.report("click_logpage_setting");
            }
        });
        clearPhoneIcon = findViewById(R.id.clear_phone);
        clearPhoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneInput.setText("");
            }
        });
        clearCodeIcon = findViewById(R.id.clear_code);
        clearCodeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeInput.setText("");
            }
        });
        clearPasswordIcon = findViewById(R.id.clear_password);
        clearPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.setText("");
            }
        });
        phoneInput = findViewById(R.id.phoneInput);
        // Each of the three inputs gets its own instance of the same watcher, and every instance
        // recomputes all button and icon state whatever field changed.
        addInputWatcher(phoneInput);
        codeLayout = findViewById(R.id.code_layout);
        codeInput = findViewById(R.id.codeInput);
        addInputWatcher(codeInput);
        getCodeButton = findViewById(R.id.request_code);
        getCodeButton.setOnClickListener(this);
        passwordLayout = findViewById(R.id.password_layout);
        passwordInput = findViewById(R.id.passwordInput);
        addInputWatcher(passwordInput);
        errorText = findViewById(R.id.error_text);
        forgetPasswordText = findViewById(R.id.forget_pswd);
        forgetPasswordText.setOnClickListener(this);
        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        switchModeText = findViewById(R.id.use_phone_code);
        switchModeText.setOnClickListener(this);
        (findViewById(R.id.battlenet_icon)).setOnClickListener(this);
        (findViewById(R.id.netease_icon)).setOnClickListener(this);
        agreementText = new SpannableString("我已仔细阅读并同意用户协议与隐私政策的全部内容");
        // Ranges 9-13 and 14-18 cover "用户协议" and "隐私政策"
        agreementText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                WebviewActivity.start(getActivity(), "用户协议", UrlConstants.USER_AGREEMENT_URL);
            }
        }, 9, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        agreementText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Unlike the first link, this one starts the web page with the application context
                // rather than the activity.
                WebviewActivity.start(getApplicationContext(), "隐私政策", UrlConstants.PRIVACY_POLICY_URL);
            }
        }, 14, 18, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        agreementText.setSpan(new ForegroundColorSpan(Color.parseColor("#40b4ff")), 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setSpan(new ForegroundColorSpan(Color.parseColor("#40b4ff")), 14, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementCheckBox = findViewById(R.id.agreement_cb);
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a tick hides the warning; unticking leaves it as it is, and only a refused
                // login shows it again.
                if (b) agreementWarning.setVisibility(View.INVISIBLE);
            }
        });
        // LinkMovementMethod is needed, or the ClickableSpans would render but ignore taps.
        TextView agreementTextView = findViewById(R.id.agreement_tv);
        agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        agreementTextView.setText(agreementText);
        agreementWarning = findViewById(R.id.agreement_hint);
    }

    /**
     * Validates locally, then locks the button and shows the loading overlay before the request;
     * both callbacks undo exactly those two steps.
     */
    private void doLogin() {
        errorText.setText("");
        // On an invalid phone number the request is never sent, and the button stays enabled so
        // the user can retry.
        if (!InputValidator.isPhoneNumber(StringUtils.getText(phoneInput))) {
            errorText.setText(R.string.invalid_phone);
            return;
        }
        // Code login needs the bill code returned when the SMS code was sent
        if (useCodeLogin && StringUtils.isEmpty(billCode)) {
            errorText.setText(R.string.code_post_error);
            return;
        }
        // Disabling the button stops repeated taps from sending duplicate requests while one is in
        // flight.
        loginButton.setEnabled(false);
        loadingLayout.setVisibility(View.VISIBLE);
        if (useCodeLogin) {
            // The phone text is passed in two argument positions. Code mode sends billCode and the
            // typed code and leaves the password slot null; errorText is handed to AccountApi as
            // well.
            AccountApi.login(getActivity(), StringUtils.getText(phoneInput), LoginProvider.mobile_code, null, null,
                    StringUtils.getText(phoneInput), billCode, StringUtils.getText(codeInput), null, errorText, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // OkHttp delivers callbacks on a worker thread, so the view changes
                            // are posted with runOnUiThread. The alive check skips them once the
                            // activity has gone.
                            if (getActivity() == null || isDestroyed()) return;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loginButton != null) loginButton.setEnabled(true);
                                    if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Success and failure are handled alike here: the UI is unlocked, and
                            // nothing in this callback reads the response.
                            if (getActivity() == null || isDestroyed()) return;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loginButton != null) loginButton.setEnabled(true);
                                    if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
        } else {
            // Password mode sends PasswordEncryptor.encrypt of the typed password and leaves
            // billCode and the code slots null, the reverse of the code branch.
            AccountApi.login(getActivity(), StringUtils.getText(phoneInput), LoginProvider.mobile_password, null, null,
                    StringUtils.getText(phoneInput), null, null, PasswordEncryptor.encrypt(StringUtils.getText(passwordInput)), errorText, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (getActivity() == null || isDestroyed()) return;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loginButton != null) loginButton.setEnabled(true);
                                    if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (getActivity() == null || isDestroyed()) return;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loginButton != null) loginButton.setEnabled(true);
                                    if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Asks the server to text a code to the typed phone. The button is disabled until a callback
     * answers, so double taps cannot send twice.
     */
    private void sendVerificationCode() {
        EventReporter.report("click_getVcode_login");
        getCodeButton.setEnabled(false);
        AccountApi.sendVerificationCode(getActivity(), "/mobile/verification/send", StringUtils.getText(phoneInput), null, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (getActivity() == null || isDestroyed()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorText.setText(R.string.network_error);
                        getCodeButton.setEnabled(true);
                        EventReporter.report("sendSmsCode", "reason", "服务器错误:" + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The response is closed before returning, so its connection is released even
                // though nothing reads the body.
                if (getActivity() == null || isDestroyed()) {
                    response.close();
                    return;
                }
                // The body is read here on the worker thread, because string() does blocking I/O.
                // Only the resulting String is handed to the UI thread.
                final String body = response.body().string();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enabled before parsing, so a rejected request can be retried at once.
                        // On success the countdown is then started to manage the button.
                        getCodeButton.setEnabled(true);
                        try {
                            JSONObject data = new JSONObject(body);
                            // optInt returns 0 when "status" is missing, so such a body takes the
                            // error branch. Only status 200 together with a "data" object counts
                            // as sent.
                            int status = data.optInt("status");
                            String msg = data.optString("message");
                            if (status == 200) {
                                JSONObject array = data.optJSONObject("data");
                                if (null != array) {
                                    // Stored for doLogin. optString yields an empty string when
                                    // the key is absent, which doLogin's isEmpty check then
                                    // rejects.
                                    billCode = array.optString("billCode");
                                    countDownTimer.start();
                                    ToastUtils.show(getActivity(), "验证码已发送，请注意查收");
                                    EventReporter.report("sendSmsCode", "reason", "Success:" + body);
                                } else {
                                    errorText.setText(getActivity().getString(R.string.code_post_error) + " " + msg);
                                    EventReporter.report("sendSmsCode", "reason", body);
                                }
                            } else {
                                errorText.setText(getActivity().getString(R.string.code_post_error) + " " + msg);
                                EventReporter.report("sendSmsCode", "reason", body);
                            }
                        } catch (Exception e) {
                            errorText.setText(getActivity().getString(R.string.code_post_error));
                            EventReporter.report("sendSmsCode", "reason", body + " Exception:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * The watcher recomputes state on every edit. In code mode, login needs a non-empty phone and
     * code; in password mode, a non-empty phone and password. Each clear icon is shown only while
     * its own field has text.
     */
    private void addInputWatcher(EditText inputEditText) {
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The flag is read at edit time, so one watcher serves both modes and follows a
                // mode switch without being re-registered.
                if (useCodeLogin){
                    if (!StringUtils.isEmpty(StringUtils.getText(phoneInput)) && !StringUtils.isEmpty(StringUtils.getText(codeInput))){
                        loginButton.setEnabled(true);
                    }else loginButton.setEnabled(false);
                }else {
                    if (!StringUtils.isEmpty(StringUtils.getText(phoneInput)) && !StringUtils.isEmpty(StringUtils.getText(passwordInput))) {
                        loginButton.setEnabled(true);
                    } else loginButton.setEnabled(false);
                }
                if (!StringUtils.isEmpty(StringUtils.getText(phoneInput))) {
                    clearPhoneIcon.setVisibility(View.VISIBLE);
                } else clearPhoneIcon.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(StringUtils.getText(codeInput))) {
                    clearCodeIcon.setVisibility(View.VISIBLE);
                } else clearCodeIcon.setVisibility(View.GONE);
                if (!StringUtils.isEmpty(StringUtils.getText(passwordInput))) {
                    clearPasswordIcon.setVisibility(View.VISIBLE);
                } else clearPasswordIcon.setVisibility(View.GONE);
                // A valid phone number enables the code button only if no countdown is running. An
                // invalid number disables it at any time, even during a countdown.
                if (InputValidator.isPhoneNumber(StringUtils.getText(phoneInput))) {
                    if (countDownTimer.isFinished()) getCodeButton.setEnabled(true);
                } else getCodeButton.setEnabled(false);
            }
        });
    }

    /**
     * A null context makes this a no-op. FLAG_ACTIVITY_NEW_TASK lets callers that are not
     * activities start the screen; "from" becomes loginSource in onCreate.
     */
    public static void launch(Context context, String from) {
        if (null != context) {
            Intent intent = new Intent(context, PhoneLoginActivity.class);
            intent.putExtra("from", from);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

}
