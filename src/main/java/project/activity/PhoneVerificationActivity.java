/*
 * Lets a signed-in user bind a phone number by SMS. onCreate reads the login provider and
 * LoginInfo from the launching intent, and initViews wires the inputs and buttons. sendSmsCode
 * asks the server for a code and stores the returned billCode; bindPhone then submits phone, code
 * and billCode with the access token. The calls must come in that order, because bindPhone refuses
 * to run until a send has succeeded and set billCode. Both requests use OkHttp callbacks that read
 * the body off the UI thread and then switch to it to reset buttons, parse the JSON status and
 * update the screen.
 */
package project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.StringUtils;
import app.core.common.ui.util.ToastUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import project.bean.LoginInfo;
import project.util.AccountApi;
import project.util.InputValidator;
import project.util.LoginProvider;
import project.util.SmsCountdownTimer;
import app.common.AppHelper;
import com.wisdom.dzapp.R;

//短信验证页面
public class PhoneVerificationActivity extends BaseActivity {
    /**
     * Passed to the countdown timer, disabled by sendSmsCode while a request runs, and toggled by
     * the phone field's watcher.
     */
    private TextView sendCodeButton;
    /**
     * Enabled only while both inputs pass InputValidator, and disabled while a bind request is in
     * flight.
     */
    private TextView submitButton;
    private LinearLayout loadingLayout;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView errorText;

    /**
     * Built in onCreate with 60 * 1000 ms total and a 1000 ms step, that is 60 one-second ticks;
     * the phone watcher reads isFinished() before it re-enables the send button.
     */
    private SmsCountdownTimer countdown;

    /**
     * Copied from loginInfo in onCreate, so it stays null when the extra is missing or fails to
     * cast, and is then sent as null to both server calls.
     */
    private String accessToken;
    private LoginInfo loginInfo;
    private String provider;  //登录类型，用于返回对应的登录页
    /**
     * Set only by a successful send response that has a data object; a later send overwrites it
     * with the newest value.
     */
    private String billCode;

    @Override
    public void onBackPressed() {
        goBackByProvider();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);
        provider = getIntent().getStringExtra("provider");

        // The LoginInfo extra is read back as Serializable; a failed cast is caught and printed,
        // leaving loginInfo and accessToken null instead of ending the screen.
        try {
            loginInfo = (LoginInfo) getIntent().getSerializableExtra("loginInfo");
            if (loginInfo != null) {
                accessToken = loginInfo.getAccessToken();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        initViews();

        // Created after initViews because sendCodeButton must already be looked up; the text
        // watchers read countdown only when text changes, which is after this line has run.
        countdown = new SmsCountdownTimer(sendCodeButton, 60 * 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        if (countdown != null) {
            countdown.cancel();
        }

        super.onDestroy();
    }

    /**
     * Submits the bind request; the loading overlay and the disabled submit button block a second
     * tap from sending a duplicate, and every UI-thread branch below undoes both.
     */
    private void bindPhone() {
        EventReporter.report("confirm_bind_phone");
        errorText.setText("");

        //未获取到billCode时需先获取验证码
        if (StringUtils.isEmpty(billCode)) {
            errorText.setText(R.string.request_failed);
            return;
        }

        loadingLayout.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);

        // Read now on the UI thread; phone is reused on success when handing the result to
        // AccountApi.onMobileBound.
        final String phone = StringUtils.getText(phoneInput);
        final String code = StringUtils.getText(codeInput);

        // The three nulls fill the old-phone arguments that PhoneVerificationBindActivity
        // supplies; this screen binds without them.
        AccountApi.bindMobile(getActivity(), accessToken, billCode, phone, code, null, null, null, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp calls back on a background thread, possibly after the user left, so UI
                // work is skipped for a missing or destroyed activity.
                if (getActivity() == null || isDestroyed()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        submitButton.setEnabled(true);
                        loadingLayout.setVisibility(View.GONE);
                        errorText.setText(R.string.exception_server_error);
                        EventReporter.report("bindMobile", "reason", "服务器错误:" + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (getActivity() == null || isDestroyed()) {
                    // The body is never read on this early return, so closing the response here
                    // releases the connection.
                    response.close();
                    return;
                }

                // string() reads the whole body on this background thread and closes it, so only
                // the finished text crosses to the UI thread.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    public void run() {
                        submitButton.setEnabled(true);
                        loadingLayout.setVisibility(View.GONE);
                        try {
                            JSONObject bodyObj = new JSONObject(body);
                            // optInt gives 0 when status is missing, so such a body never takes
                            // the success branch.
                            int status = bodyObj.optInt("status");
                            String message = bodyObj.optString("message");

                            // A status of 200 reports success and hands phone, provider and
                            // loginInfo to AccountApi.onMobileBound; a status that
                            // AccountApi.isLoginInvalid accepts clears the stored login and opens
                            // PhoneLoginActivity; any other status shows the server message.
                            if (status == 200) {
                                EventReporter.report("bindMobile", "reason", "Success:" + body);
                                ToastUtils.show(getActivity(), R.string.connect_success);
                                AccountApi.onMobileBound(getActivity(), phone, provider, loginInfo);
                            } else if (AccountApi.isLoginInvalid(status)) {
                                AppHelper.clearLoginInfo();
                                PhoneLoginActivity.launch(getActivity(), null);
                                ToastUtils.show(getActivity(), R.string.info_error_reset);
                                EventReporter.report("bindMobile", "reason", body);
                            } else {
                                errorText.setText(message);
                                EventReporter.report("bindMobile", "reason", body);
                            }
                        } catch (Exception ex) {
                            errorText.setText(R.string.connect_failed);
                            EventReporter.report("bindMobile", "reason", body + " Exception:" + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Compares provider with the toString of two LoginProvider values; a null or unmatched
     * provider leaves the activity untouched.
     */
    private void goBackByProvider() {
        if (provider == null) {
            return;
        }

        if (provider.equals(LoginProvider.blizzard.toString())) {
            LoginBattleActivity.startNewTask(getActivity());
            finish();
        } else if (provider.equals(LoginProvider.netease.toString())) {
            LoginNeteaseActivity.startNewTask(getActivity());
            finish();
        }
    }

    private void initViews() {
        TextView title = findViewById(R.id.header_text);
        title.setText("绑定手机");

        TextView back = findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the same route as the system back key, so the header arrow also returns to
                // the provider's login screen.
                goBackByProvider();
                finish();
            }
        });

        loadingLayout = findViewById(R.id.loading_layout);

        phoneInput = findViewById(R.id.mobile_number);
        phoneInput.setFocusable(true);
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.requestFocus();//获得焦点
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any invalid phone disables sending, but a valid one re-enables it only once the
                // countdown has finished, so typing during the 60-second wait cannot unlock it
                // early.
                if (!InputValidator.isPhoneNumber(StringUtils.getText(phoneInput))) {
                    sendCodeButton.setEnabled(false);
                } else if (countdown.isFinished()) {
                    sendCodeButton.setEnabled(true);
                }

                // Recomputed from both fields because editing either one can change whether the
                // pair is valid.
                if (InputValidator.isPhoneNumber(StringUtils.getText(phoneInput))
                        && InputValidator.isVerificationCode(StringUtils.getText(codeInput))) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        codeInput = findViewById(R.id.verification_code);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only submit depends on the code field; the send button follows the phone field
                // alone.
                if (InputValidator.isPhoneNumber(StringUtils.getText(phoneInput))
                        && InputValidator.isVerificationCode(StringUtils.getText(codeInput))) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });

        errorText = findViewById(R.id.error_text);

        sendCodeButton = findViewById(R.id.send_verification_code);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });

        submitButton = findViewById(R.id.bind_phone);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindPhone();
            }
        });
    }

    private void sendSmsCode() {
        // Disabled before the request so repeated taps cannot fire several SMS requests; each
        // UI-thread outcome below enables it again.
        sendCodeButton.setEnabled(false);
        EventReporter.report("bind_phone_getVcode");
        AccountApi.sendVerificationCode(getActivity(), "/mobile/verification/send", StringUtils.getText(phoneInput), accessToken, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (getActivity() == null || isDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendCodeButton.setEnabled(true);
                        errorText.setText(R.string.exception_server_error);
                        EventReporter.report("sendSmsCode", "reason", "服务器错误:" + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (getActivity() == null || isDestroyed()) {
                    response.close();
                    return;
                }

                final String body = response.body().string();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enabled on every outcome; on success countdown.start() follows right
                        // after, with the timer holding sendCodeButton.
                        sendCodeButton.setEnabled(true);
                        try {
                            JSONObject bodyObj = new JSONObject(body);
                            int status = bodyObj.optInt("status");
                            String message = bodyObj.optString("message");

                            if (status == 200) {
                                // A 200 status without a data object is shown as a failure, and
                                // billCode keeps whatever value it had before.
                                JSONObject data = bodyObj.optJSONObject("data");
                                if (data != null) {
                                    // optString yields an empty string when the billCode key is
                                    // absent.
                                    billCode = data.optString("billCode");
                                    countdown.start();
                                    ToastUtils.show(getActivity(), "验证码已发送，请注意查收");
                                    EventReporter.report("sendSmsCode", "reason", "Success:" + body);
                                } else {
                                    errorText.setText(getActivity().getString(R.string.request_failed) + " " + message);
                                    EventReporter.report("sendSmsCode", "reason", body);
                                }
                            } else {
                                errorText.setText(getActivity().getString(R.string.request_failed) + " " + message);
                                EventReporter.report("sendSmsCode", "reason", body);
                            }
                        } catch (Exception ex) {
                            errorText.setText(R.string.request_failed);
                            EventReporter.report("sendSmsCode", "reason", body + " Exception:" + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing for a null context; FLAG_ACTIVITY_NEW_TASK lets a non-activity context start
     * the screen, and onCreate reads loginInfo back with getSerializableExtra.
     */
    public static void open(Context context, String provider, LoginInfo loginInfo) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, PhoneVerificationActivity.class);
        intent.putExtra("provider", provider);
        intent.putExtra("loginInfo", loginInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
