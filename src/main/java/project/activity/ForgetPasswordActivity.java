/*
 * Resets a forgotten password by phone, then logs in with the new password. The user requests an
 * SMS code, enters it, and enters the new password twice. sendVerificationCode stores the billCode
 * the server returns and starts the resend countdown; submitReset refuses to run without that
 * billCode, posts the reset form, and on status 200 hands off to autoLogin. Each network callback
 * returns early if the activity is gone; otherwise it switches to the UI thread to update
 * errorText, the loading overlay and the buttons. watchInput keeps the submit, clear and send
 * buttons in step with the four fields.
 */
package project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import security.crypto.password.util.PasswordEncryptor;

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

import com.wisdom.dzapp.R;
import project.util.AccountApi;
import project.util.CommonParams;
import project.util.InputValidator;
import project.util.LoginProvider;
import project.util.SmsCountdownTimer;
import app.common.KeyboardResizeHelper;

public class ForgetPasswordActivity extends BaseActivity {

    /**
     * Token taken from a successful send-code reply. It stays null until then, and each later
     * successful send overwrites it; submitReset stops with an error while it is null or empty.
     */
    private String billCode;

    private EditText phoneInput;

    private EditText codeInput;

    private EditText passwordInput;

    private EditText confirmPasswordInput;

    private ImageView clearPhoneButton;

    private ImageView clearCodeButton;

    private ImageView clearPasswordButton;

    private ImageView clearConfirmButton;

    private TextView sendCodeButton;

    private TextView submitButton;

    private TextView errorText;

    /**
     * Overlay shown while a reset request, and the login that follows a successful reset, is in
     * flight.
     */
    private LinearLayout loadingLayout;

    /**
     * Created in onCreate only after initViews, because it needs sendCodeButton. watchInput reads
     * its isFinished state to decide whether the send button may come back.
     */
    private SmsCountdownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget_password);

        KeyboardResizeHelper.attach(getActivity());

        initViews();

        // The arguments set a 60000 ms wait counted in 1000 ms steps, which is 60 one-second
        // ticks. The text watchers call countDownTimer.isFinished once a valid phone number is
        // typed, so the timer must exist before any field can change.
        countDownTimer = new SmsCountdownTimer(sendCodeButton, 60000, 1000);
    }

    @Override
    protected void onDestroy() {
        // Cancels the resend countdown so that it does not run on after the screen is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        super.onDestroy();
    }

    /**
     * A null context is ignored; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this
     * screen.
     */
    public static void start(Context context) {
        if (context != null) {
            Intent starter = new Intent(context, ForgetPasswordActivity.class);
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(starter);
        }
    }

    /**
     * Looks up each view once into the fields that the callbacks and watchers use later. All four
     * inputs get the same watcher, so any edit re-evaluates every button.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.title_title_text)).setText("登录");
        findViewById(R.id.title_back_button).setOnClickListener(v -> finish());

        loadingLayout = findViewById(R.id.loading_layout);

        errorText = findViewById(R.id.error_message);

        phoneInput = findViewById(R.id.phone_number_input);
        watchInput(phoneInput);

        codeInput = findViewById(R.id.verification_code_input);
        watchInput(codeInput);

        passwordInput = findViewById(R.id.password_input);
        watchInput(passwordInput);

        confirmPasswordInput = findViewById(R.id.confirm_password_input);
        watchInput(confirmPasswordInput);

        clearPhoneButton = findViewById(R.id.phone_number_clear_button);
        // Setting empty text fires the watcher, which then hides this clear button and disables
        // submit.
        clearPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneInput.setText("");
            }
        });

        clearCodeButton = findViewById(R.id.verification_code_clear_button);
        clearCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeInput.setText("");
            }
        });

        clearPasswordButton = findViewById(R.id.new_password_clear_button);
        clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.setText("");
            }
        });

        clearConfirmButton = findViewById(R.id.new_confirm_password_clear_button);
        clearConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPasswordInput.setText("");
            }
        });

        sendCodeButton = findViewById(R.id.send_code_button);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });

        submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });
    }

    /**
     * Logs in with the typed phone number and the new password, which goes through
     * PasswordEncryptor.encrypt, using the mobile_password provider; errorText is handed to
     * AccountApi.login. Both callbacks only re-enable submit and hide the overlay. submitReset
     * leaves both in their busy state after a successful reset so that they cover the login as
     * well.
     */
    private void autoLogin() {
        AccountApi.login(getActivity(), StringUtils.getText(phoneInput), LoginProvider.mobile_password, null, null, StringUtils.getText(phoneInput), null, null, PasswordEncryptor.encrypt(StringUtils.getText(passwordInput)), errorText, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs callbacks off the main thread. The callback therefore returns if the
                // screen is gone, and otherwise posts its view changes to the UI thread.
                if (getActivity() == null || isDestroyed()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (submitButton != null) {
                            submitButton.setEnabled(true);
                        }

                        loadingLayout.setVisibility(View.GONE);
                    }

                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (getActivity() == null || isDestroyed()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (submitButton != null) {
                            submitButton.setEnabled(true);
                        }

                        loadingLayout.setVisibility(View.GONE);
                    }

                });
            }

        });
    }

    /**
     * 向服务器提交重置密码请求
     */
    private void submitReset() {
        EventReporter.report("confirm_reset_password");

        // 清空已有的错误信息
        errorText.setText("");

        // billCode comes only from a successful sendVerificationCode, so pressing submit before
        // requesting a code stops here with a prompt.
        if (StringUtils.isEmpty(billCode)) {
            errorText.setText(R.string.missing_sending_sms_code_request);

            return;
        }

        // A mismatch stops before any request is made; the password itself is not otherwise
        // checked here.
        if (!StringUtils.getText(passwordInput).equals(StringUtils.getText(confirmPasswordInput))) {
            errorText.setText("两次输入不一致");

            return;
        }

        // Submit stays disabled and the overlay visible until a callback restores them. After a
        // success they stay that way until autoLogin's callbacks finish.
        submitButton.setEnabled(false);
        loadingLayout.setVisibility(View.VISIBLE);

        // Builds the JSON body field by field and skips any value that is null; the password is
        // sent as entered.
        JsonObject requestForm = new JsonObject();

        if (billCode != null) {
            requestForm.addProperty("billCode", billCode);
        }

        String mobilePhoneNumber = StringUtils.getText(phoneInput);
        if (mobilePhoneNumber != null) {
            requestForm.addProperty("mobilePhoneNumber", mobilePhoneNumber);
        }

        String password = StringUtils.getText(passwordInput);
        if (password != null) {
            requestForm.addProperty("password", password);
        }

        String verificationCode = StringUtils.getText(codeInput);
        if (verificationCode != null) {
            requestForm.addProperty("verificationCode", verificationCode);
        }

        OkHttpClient client = new OkHttpClient();

        RequestBody formBody = RequestBody.create(CommonParams.JSON, requestForm.toString());

        Request request = new Request.Builder()
                .url("https://api-profile-client.account.example/password/reset" + CommonParams.buildQuery(true))
                .post(formBody)
                .build();
        // The call runs asynchronously, and either onFailure or onResponse follows it.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // On a transport failure, the callback shows the server error text, re-enables
                // submit and reports the exception message.
                if (getActivity() == null || isDestroyed()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitButton.setEnabled(true);

                        loadingLayout.setVisibility(View.GONE);

                        errorText.setText(R.string.server_error);

                        EventReporter.report("resetPassword", "reason", "服务器错误:" + e.getMessage());
                    }

                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (getActivity() == null || isDestroyed()) {
                    return;
                }

                // The body is read here on the callback thread because string() performs I/O and
                // can be consumed only once; the UI runnable then works on the captured text.
                String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(data);

                            // optInt returns 0 when status is missing or not a number, so such a
                            // reply goes to the error branch. There it shows message, which
                            // optString turns into "" when absent.
                            int status = json.optInt("status");

                            String message = json.optString("message");

                            // On status 200, submit stays disabled and the overlay stays up;
                            // autoLogin's callbacks restore both.
                            if (status == 200) {
                                EventReporter.report("resetPassword", "reason", "Success:" + data);

                                autoLogin();
                            } else {
                                submitButton.setEnabled(true);

                                loadingLayout.setVisibility(View.GONE);

                                errorText.setText(message);

                                EventReporter.report("resetPassword", "reason", data);
                            }
                        } catch (Exception e) {
                            // A body that is not valid JSON ends here: the screen shows a fixed
                            // failure text and reports the raw body along with the exception
                            // message.
                            submitButton.setEnabled(true);

                            loadingLayout.setVisibility(View.GONE);

                            errorText.setText("设置登录密码失败");

                            EventReporter.report("resetPassword", "reason", data + " Exception:" + e.getMessage());

                            e.printStackTrace();
                        }
                    }

                });
            }

        });
    }

    /**
     * The button is disabled at once so repeated taps send only one request; every reply, or
     * failure, re-enables it.
     */
    private void sendVerificationCode() {
        sendCodeButton.setEnabled(false);

        EventReporter.report("click_getVcode_reset_password");

        // Requests a code for the typed phone number; the reply arrives on a background thread.
        AccountApi.sendVerificationCode(getActivity(), "/mobile/verification/send", StringUtils.getText(phoneInput), null, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() == null || isDestroyed()) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorText.setText(R.string.server_error);

                        sendCodeButton.setEnabled(true);

                        EventReporter.report("sendSmsCode", "reason", "服务器错误:" + e.getMessage());
                    }

                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (getActivity() == null || isDestroyed()) {
                    return;
                }

                String data = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The button is re-enabled on any reply before parsing; only a reply that
                        // yields a billCode starts countDownTimer.
                        sendCodeButton.setEnabled(true);

                        try {
                            JSONObject json = new JSONObject(data);

                            int status = json.optInt("status");

                            String message = json.optString("message");

                            // For example, {"status":200,"data":{"billCode":"b1"}} stores "b1" and
                            // starts the countdown. Both {"status":200} without data and
                            // {"status":500,"message":"m"} show the missing-code text followed by
                            // a space and the server message.
                            if (status == 200) {
                                JSONObject result = json.optJSONObject("data");

                                if (result != null) {
                                    // optString returns "" when billCode is absent, and
                                    // submitReset treats "" the same as null.
                                    billCode = result.optString("billCode");

                                    countDownTimer.start();

                                    ToastUtils.show(getActivity(), "验证码已发送，请注意查收");

                                    EventReporter.report("sendSmsCode", "reason", "Success:" + data);
                                } else {
                                    errorText.setText(getActivity().getString(R.string.missing_sending_sms_code_request) + " " + message);

                                    EventReporter.report("sendSmsCode", "reason", data);
                                }
                            } else {
                                errorText.setText(getActivity().getString(R.string.missing_sending_sms_code_request) + " " + message);

                                EventReporter.report("sendSmsCode", "reason", data);
                            }
                        } catch (Exception e) {
                            errorText.setText(R.string.missing_sending_sms_code_request);

                            EventReporter.report("sendSmsCode", "reason", data + " Exception:" + e.getMessage());

                            e.printStackTrace();
                        }
                    }

                });
            }

        });
    }

    /**
     * Adds a watcher that reruns the full check on all four fields after any edit, so button
     * states do not depend on which field changed.
     */
    private void watchInput(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only when all four fields are non-empty. For example, if
                // phone, code and password are filled but the confirmation is empty, submit stays
                // disabled. Whether the passwords match is left to submitReset.
                if (StringUtils.isEmpty(StringUtils.getText(phoneInput)) || StringUtils.isEmpty(StringUtils.getText(codeInput)) || StringUtils.isEmpty(StringUtils.getText(passwordInput)) || StringUtils.isEmpty(StringUtils.getText(confirmPasswordInput))) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }

                if (!StringUtils.isEmpty(StringUtils.getText(phoneInput))) {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                } else {
                    clearPhoneButton.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(StringUtils.getText(codeInput))) {
                    clearCodeButton.setVisibility(View.VISIBLE);
                } else {
                    clearCodeButton.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(StringUtils.getText(passwordInput))) {
                    clearPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordButton.setVisibility(View.GONE);
                }

                if (!StringUtils.isEmpty(StringUtils.getText(confirmPasswordInput))) {
                    clearConfirmButton.setVisibility(View.VISIBLE);
                } else {
                    clearConfirmButton.setVisibility(View.GONE);
                }

                // The send button only comes back once the resend countdown has finished
                if (InputValidator.isPhoneNumber(StringUtils.getText(phoneInput))) {
                    // An invalid number disables the send button even while the countdown runs; a
                    // valid number during the countdown leaves the button's state unchanged.
                    if (countDownTimer.isFinished()) {
                        sendCodeButton.setEnabled(true);
                    }
                } else {
                    sendCodeButton.setEnabled(false);
                }
            }

        });
    }

}
