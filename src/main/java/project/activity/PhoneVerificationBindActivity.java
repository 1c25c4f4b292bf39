/*
 * Binds a new phone number after an earlier old-phone verification. open passes the access token
 * plus oldBillCode, oldVerificationCode and signature as intent extras, and onCreate copies them
 * into fields. The user first requests an SMS code with sendSmsCode, which stores the returned
 * billCode and starts the 60-second countdown. bindPhone then sends the new phone, code and
 * billCode together with the three old-phone values. Both requests go through OkHttp callbacks
 * that read the body off the UI thread and update views on it, and a successful bind simply
 * finishes the screen without any login-screen routing.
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

import project.util.AccountApi;
import project.util.InputValidator;
import project.util.SmsCountdownTimer;
import com.wisdom.dzapp.R;
import app.common.AppHelper;

//绑定手机
public class PhoneVerificationBindActivity extends BaseActivity {
    private TextView sendCodeButton;
    private TextView submitButton;
    private LinearLayout loadingLayout;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView errorText;

    /**
     * Built in onCreate after initViews; the phone watcher reads isFinished() so the send button
     * stays off until the 60-second wait ends.
     */
    private SmsCountdownTimer countdown;

    /**
     * Taken straight from the intent and null if the extra is absent; it is sent with both server
     * calls.
     */
    private String accessToken;
    private String billCode;                 //绑定手机号所需的billCode
    private String oldVerificationCode;      //旧手机验证通过的验证码
    private String oldBillCode;              //旧手机验证通过的Code
    private String signature;                //签名

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);
        accessToken = getIntent().getStringExtra("accessToken");
        oldBillCode = getIntent().getStringExtra("oldBillCode");
        oldVerificationCode = getIntent().getStringExtra("oldVerificationCode");
        signature = getIntent().getStringExtra("signature");

        initViews();

        // Must follow initViews, since the timer is given sendCodeButton, which initViews looks
        // up.
        countdown = new SmsCountdownTimer(sendCodeButton, 60 * 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so the timer does not touch sendCodeButton after the activity is
        // gone.
        if (countdown != null) {
            countdown.cancel();
        }

        super.onDestroy();
    }

    /**
     * Needs a billCode from a prior successful send; the overlay and the disabled submit button
     * block duplicate requests until a UI-thread branch below restores them.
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

        // Read on the UI thread before the request, as the callbacks run on another thread.
        final String phone = StringUtils.getText(phoneInput);
        final String code = StringUtils.getText(codeInput);

        // Unlike PhoneVerificationActivity, the old-phone billCode, code and signature from the
        // intent are sent along with the new phone's values.
        AccountApi.bindMobile(getActivity(), accessToken, billCode, phone, code, oldBillCode, oldVerificationCode, signature, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // The callback may arrive after the user left, so UI work is skipped for a missing
                // or destroyed activity.
                if (getActivity() == null || isDestroyed()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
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
                    // The body is never read on this early return, so closing the response
                    // releases the connection.
                    response.close();
                    return;
                }

                // string() reads and closes the body on the background thread; only the text is
                // handed to the UI thread.
                final String body = response.body().string();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        submitButton.setEnabled(true);
                        loadingLayout.setVisibility(View.GONE);
                        try {
                            JSONObject bodyObj = new JSONObject(body);
                            // optInt returns 0 for a missing status, so such a body never counts
                            // as success.
                            int status = bodyObj.optInt("status");
                            String message = bodyObj.optString("message");

                            // Status 200 toasts and closes this screen; a status accepted by
                            // AccountApi.isLoginInvalid clears the login and opens
                            // PhoneLoginActivity; anything else shows the server message.
                            if (status == 200) {
                                EventReporter.report("bindMobile", "reason", "Success:" + body);
                                ToastUtils.show(getActivity(), R.string.connect_success);

                                finish();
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
                            errorText.setText(getActivity().getString(R.string.connect_failed));
                            EventReporter.report("bindMobile", "reason", body + " Exception:" + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void initViews() {
        TextView title = findViewById(R.id.header_text);
        title.setText("绑定手机");

        TextView back = findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the screen; no login-screen routing happens here.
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
                // Invalid phone input disables sending; valid input re-enables it only after the
                // countdown has finished, so typing cannot shorten the wait.
                if (!InputValidator.isPhoneNumber(StringUtils.getText(phoneInput))) {
                    sendCodeButton.setEnabled(false);
                } else if (countdown.isFinished()) {
                    sendCodeButton.setEnabled(true);
                }

                // Submit needs both fields valid, so it is recomputed on every phone edit.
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
                // Mirrors the phone watcher's submit check; the send button is left to the phone
                // field.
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
        // Disabled before the request so repeated taps cannot send several SMS requests; each
        // UI-thread outcome re-enables it.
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
                        // Re-enabled on every outcome; on success countdown.start() follows
                        // immediately with the timer holding this button.
                        sendCodeButton.setEnabled(true);
                        try {
                            JSONObject bodyObj = new JSONObject(body);
                            int status = bodyObj.optInt("status");
                            String message = bodyObj.optString("message");

                            if (status == 200) {
                                // A 200 status with no data object is shown as a failure, and
                                // billCode keeps its earlier value.
                                JSONObject data = bodyObj.optJSONObject("data");
                                if (data != null) {
                                    // optString yields an empty string if the billCode key is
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
     * Silently ignores a null context; FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity
     * context, and the four extras are read back as strings in onCreate.
     */
    public static void open(Context context, String accessToken, String oldBillCode, String oldVerificationCode, String signature) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, PhoneVerificationBindActivity.class);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("oldBillCode", oldBillCode);
        intent.putExtra("oldVerificationCode", oldVerificationCode);
        intent.putExtra("signature", signature);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
