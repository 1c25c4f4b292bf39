/*
 * Runs a two-step phone check: the user asks for an SMS code, then submits it, and on success
 * moves on to the bind screen. sendSmsCode sends the request with the access token. On status 200
 * with a data object it stores billCode and signature and starts the countdown on the send button.
 * verifyCode does nothing until billCode is set; it then posts billCode and the typed code, and on
 * status 200 opens PhoneVerificationBindActivity with the token, billCode, code and signature,
 * then closes. Network callbacks return early once the activity is gone and switch to the UI
 * thread before touching views.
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import project.util.AccountApi;
import project.util.CommonParams;
import project.util.InputValidator;
import project.util.SmsCountdownTimer;
import com.wisdom.dzapp.R;
import app.common.AppHelper;

public class MyPhoneVerificationActivity extends BaseActivity {

    /**
     * Both values come only from the intent extras written by start, and each is null if the
     * launcher passed none.
     */
    private String phone;
    private String accessToken;

    private TextView phoneText;
    private EditText codeInput;
    private TextView errorText, sendCodeButton, verifyButton;
    private LinearLayout loadingLayout;
    /**
     * Counts down the wait before another SMS request can be sent, bound to sendCodeButton.
     */
    private SmsCountdownTimer countdownTimer;

    /**
     * Stay null until a send succeeds; each later successful send overwrites them with the newest
     * response's values, and verifyCode uses billCode to decide whether a code was ever sent.
     */
    private String billCode;
    private String signature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_phone_verification);

        // Read before initViews, because initViews writes phone into phoneText.
        phone = getIntent().getStringExtra("phone");
        accessToken = getIntent().getStringExtra("accessToken");

        initViews();
        // Has to follow initViews, since sendCodeButton is null until initViews looks it up; 60 *
        // 1000L gives 60,000 ms in total with a tick every 1,000 ms.
        countdownTimer = new SmsCountdownTimer(sendCodeButton, 60 * 1000L, 1000L);
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that never reached the timer's creation.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 验证验证码
     */
    private void verifyCode() {
        EventReporter.report("verify_change_phone");
        // 清空提示
        errorText.setText("");
        // No billCode means no send has succeeded yet, so the screen shows the not-sent message
        // and makes no request.
        if (StringUtils.isEmpty(billCode)) {
            errorText.setText(R.string.vcodeNotSend);
            return;
        }

        // Showing the loader and disabling the button blocks repeat submits while the request is
        // in flight; both callbacks undo this.
        loadingLayout.setVisibility(View.VISIBLE);
        verifyButton.setEnabled(false);
        FormBody.Builder formBuilder = new FormBody.Builder();
        // billCode is known to be set here because of the check above; tvc is left out of the form
        // if getText returns null.
        if (null != billCode) formBuilder.add("billCode", billCode);
        String tvc = StringUtils.getText(codeInput);
        if (null != tvc) formBuilder.add("tvc", tvc);

        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url("https://profile-api.example/mobile/verification/check" + CommonParams.buildQuery(true))
                .post(formBuilder.build())
                .build();

        // enqueue returns at once and calls back on an OkHttp background thread, which is why the
        // callbacks hop to the UI thread before using views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The request can fail after the user has left the screen; returning here avoids
                // touching views of a destroyed activity.
                if (null == getActivity() || isDestroyed()) {
                    return;
                }

                runOnUiThread(() -> {
                    loadingLayout.setVisibility(View.GONE);
                    verifyButton.setEnabled(true);
                    errorText.setText(R.string.errServer);
                    EventReporter.report("check", "reason", "服务器错误:" + e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (null == getActivity() || isDestroyed()) {
                    // The response is closed even when abandoned so its connection is released.
                    response.close();
                    return;
                }
                // The body is read here on the background thread, because string() does I/O and
                // can be read only once.
                final String body = response.body().string();

                getActivity().runOnUiThread(() -> {
                    loadingLayout.setVisibility(View.GONE);
                    verifyButton.setEnabled(true);
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // optInt gives 0 when status is missing, so such a body takes the else
                        // branch and shows message, which optString gives as an empty string if
                        // absent.
                        int status = jsonObject.optInt("status");
                        String message = jsonObject.optString("message");
                        if (status == 200) {
                            EventReporter.report("check", "reason",
                                    "Success:" + body);

                            ToastUtils.show(getActivity(), "验证成功");

                            // 跳转到下一个界面
                            PhoneVerificationBindActivity.open(
                                    MyPhoneVerificationActivity.this.getActivity(),
                                    accessToken,
                                    billCode,
                                    StringUtils.getText(codeInput),
                                    signature
                            );
                            // Closing after opening the bind screen means Back will not return to
                            // this already used verification step.
                            finish();
                        } else {
                            errorText.setText(message);
                            EventReporter.report("check", "reason", body);
                        }

                    } catch (Exception e) {
                        // Covers a body that is not valid JSON: a generic failure text is shown,
                        // and the raw body is reported along with the exception message.
                        errorText.setText("验证失败");
                        EventReporter.report("check", "reason",
                                body + " Exception:" + e.getMessage());
                        e.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * 初始化View
     */
    private void initViews() {
        TextView titleText = findViewById(R.id.titleText);
        titleText.setText("绑定手机");

        TextView backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // loading
        loadingLayout = findViewById(R.id.loadingLayout);

        // 画面文字
        phoneText = findViewById(R.id.phone_text);
        // Shows whatever the intent carried, including null.
        phoneText.setText(phone);

        // 输入的验证码
        codeInput = findViewById(R.id.code_input);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 根据输入的验证码，设置验证按钮的状态
                if (InputValidator.isVerificationCode(StringUtils.getText(codeInput))) {
                    verifyButton.setEnabled(true);
                } else {
                    verifyButton.setEnabled(false);
                }
            }
        });

        // 错误提示
        errorText = findViewById(R.id.errorText);

        // 获取验证码按钮
        sendCodeButton = findViewById(R.id.sendCodeButton);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending is not gated on the countdown here; it relies on the button's enabled
                // state.
                sendSmsCode();
            }
        });

        // 验证按钮
        verifyButton = findViewById(R.id.verifyButton);
        // 设置文本
        verifyButton.setText("验证当前手机");
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCode();
            }
        });
    }

    /**
     * 发送验证码
     */
    private void sendSmsCode() {
        // Disabled so a second tap cannot send another request while one is in flight; both
        // callbacks enable it again.
        sendCodeButton.setEnabled(false);

        EventReporter.report("change_phone_getVcode");

        // The request goes through AccountApi with the access token; the null argument is passed
        // as it stands.
        AccountApi.sendVerificationCode(
                getActivity(),
                "/api/v1/user/action/verification/send",
                null,
                accessToken,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Same guard as in verifyCode: if the screen is gone, a failure is dropped
                        // silently.
                        if (null == getActivity() || isDestroyed()) {
                            return;
                        }

                        getActivity().runOnUiThread(() -> {
                            sendCodeButton.setEnabled(true);
                            // 服务器错误
                            errorText.setText(R.string.errServer);
                            EventReporter.report("sendSmsCode", "reason",
                                    "服务器错误:" + e.getMessage());
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (null == getActivity() || isDestroyed()) {
                            // Closed before returning so the abandoned response frees its
                            // connection.
                            response.close();
                            return;
                        }
                        final String body = response.body().string();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Enabled before parsing; on success the countdown started below
                                // then drives the button.
                                sendCodeButton.setEnabled(true);

                                try {
                                    // 发送成功，并记录账单号
                                    JSONObject jsonObject = new JSONObject(body);
                                    int status = jsonObject.optInt("status");
                                    String message = jsonObject.optString("message");
                                    // Only status 200 with a data object counts as sent: billCode
                                    // and signature are saved for verifyCode and the bind screen,
                                    // and the countdown starts.
                                    if (status == 200) {
                                        JSONObject dataObject = jsonObject.optJSONObject("data");
                                        if (null != dataObject) {
                                            billCode = dataObject.optString("billCode");
                                            signature = dataObject.optString("signature");

                                            // 开始倒计时
                                            countdownTimer.start();
                                            // 提示
                                            ToastUtils.show(getActivity(), "验证码已发送，请注意查收");
                                            EventReporter.report("sendSmsCode", "reason",
                                                    "Success:" + body);
                                        } else {
                                            // A 200 without data is treated as not sent and shows
                                            // the not-sent text followed by the server message.
                                            errorText.setText(getActivity()
                                                    .getString(R.string.vcodeNotSend)
                                                    + " " + message);
                                            EventReporter.report("sendSmsCode", "reason",
                                                    body);
                                        }
                                    } else if (AccountApi.isLoginInvalid(status)) {
                                        // When AccountApi.isLoginInvalid accepts the status, the
                                        // stored login is cleared and the user is sent to
                                        // PhoneLoginActivity with a token error toast.
                                        AppHelper.clearLoginInfo();
                                        PhoneLoginActivity.launch(getActivity(), null);
                                        ToastUtils.show(getActivity(), R.string.login_token_error);
                                        EventReporter.report("sendSmsCode", "reason", body);
                                    } else {
                                        // Any other status shows the not-sent text plus the server
                                        // message.
                                        errorText.setText(getActivity()
                                                .getString(R.string.vcodeNotSend)
                                                + " " + message);
                                        EventReporter.report("sendSmsCode", "reason", body);
                                    }
                                } catch (Exception e) {
                                    // A body that cannot be parsed shows only the not-sent text.
                                    errorText.setText(getActivity()
                                            .getString(R.string.vcodeNotSend));
                                    EventReporter.report("sendSmsCode", "reason",
                                            body + " Exception:" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * 启动自身
     *
     * @param context 上下文
     */
    public static void start(Context context, String phone, String accessToken) {
        // A null context makes start a no-op rather than a crash.
        if (null == context) return;
        Intent intent = new Intent(context, MyPhoneVerificationActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("accessToken", accessToken);
        // FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context, such as an application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
