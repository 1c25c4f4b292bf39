/*
 * Collects a new password in a sign-up flow. The provider, bill code, phone number and
 * verification code arrive as intent extras set by start. The next button sends them with the
 * typed password through AccountApi.setPassword. The OkHttp callback reads the body on its own
 * thread, then switches to the UI thread to parse the JSON and choose the next screen from
 * data.stepCode. The possible targets are a bind-type screen, a bind-account list, this screen
 * again, phone verification or login completion. Failures and unrecognised replies restore the
 * button and loading view, show a message and record a login_fail analytics event.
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

import com.google.gson.Gson;
import com.netease.mobidroid.DATracker;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import project.bean.BindableUserProfile;
import project.bean.LoginInfo;
import project.util.AccountApi;
import com.wisdom.dzapp.R;

public class SetPasswordActivity extends BaseActivity {
    /**
     * Values read from the launch intent in onCreate. Each is null if start was not used.
     */
    private String provider;
    private String billCode;
    private String mobilePhoneNumber;
    private String verificationCode;
    private TextView nextButton;
    private TextView errorText;
    private LinearLayout loadingLayout;
    private EditText passwordInput;
    private ImageView clearButton;

    /**
     * The system back key reports the same exit event as the header back button.
     */
    @Override
    public void onBackPressed() {
        EventReporter.report("exit_set_password");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        provider = getIntent().getStringExtra("provider");
        billCode = getIntent().getStringExtra("billCode");
        mobilePhoneNumber = getIntent().getStringExtra("mobilePhoneNumber");
        verificationCode = getIntent().getStringExtra("verificationCode");
        // Must run after the extras are read, because the request callback uses those fields.
        initViews();
    }

    /**
     * Packs the four values under the extra keys that onCreate reads. A null context is ignored.
     */
    public static void start(Context context, String prov, String bill, String mobile, String code) {
        if (context != null) {
            Intent i = new Intent(context, SetPasswordActivity.class);
            i.putExtra("provider", prov);
            i.putExtra("billCode", bill);
            i.putExtra("mobilePhoneNumber", mobile);
            i.putExtra("verificationCode", code);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_header_title)).setText("登陆");
        ((TextView) findViewById(R.id.tv_left_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.report("exit_set_password");
                finish();
            }
        });
        loadingLayout = findViewById(R.id.loading_layout);
        errorText = findViewById(R.id.error_text);
        passwordInput = findViewById(R.id.et_password);
        // The watcher refers to nextButton and clearButton, which are assigned further down this
        // method. It reads them only when the text changes, and by then they are set.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the next button enabled and the clear button visible only while the field
                // has text.
                if (!StringUtils.isEmpty(StringUtils.getText(passwordInput))) {
                    nextButton.setEnabled(true);
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setEnabled(false);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        clearButton = findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which disables next and hides the clear
                // button.
                passwordInput.setText("");
            }
        });
        nextButton = findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.report("set_password_next");
                // The button stays disabled and the loading view visible while the request runs.
                // Both failure handling and the end of response handling restore them.
                nextButton.setEnabled(false);
                errorText.setText("");
                loadingLayout.setVisibility(View.VISIBLE);
                // The password is read once here. It is sent in the request and later passed on,
                // encrypted, to the bind screens.
                final String passwordString = StringUtils.getText(passwordInput);
                AccountApi.setPassword(getActivity(), billCode, mobilePhoneNumber, verificationCode, passwordString, new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // Late callbacks are dropped once the activity is destroyed.
                        if (getActivity() == null || isDestroyed()) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (errorText != null) {
                                    errorText.setText(R.string.request_failed);
                                }
                                if (nextButton != null) {
                                    nextButton.setEnabled(true);
                                }
                                if (loadingLayout != null) {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                                // A network failure is tracked with the exception message as the
                                // reason and "register" as the source.
                                HashMap<String, String> properties = new HashMap<>();
                                properties.put("type", provider);
                                properties.put("from", "register");
                                properties.put("reason", "服务器错误:" + e.getMessage());
                                DATracker.getInstance().trackEvent("login_fail", properties);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // The body is read here on the callback thread, before the destroyed
                        // check. Reading it performs I/O that should stay off the main thread, and
                        // the body can be read only once. A connection lost while reading is a
                        // failure like any other.
                        final String result;
                        try {
                            result = response.body().string();
                        } catch (IOException e) {
                            // A failure while reading the body goes through onFailure, so the UI
                            // is reset the same way.
                            onFailure(call, e);
                            return;
                        }
                        if (getActivity() == null || isDestroyed()) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // isError starts true, and only branches that move to another
                                // screen clear it. A status other than 200, missing data, an
                                // unknown stepCode, or stepCode 0 without a valid player id all
                                // end in the error path below.
                                boolean isError = true;
                                String errorMsg = null;
                                try {
                                    JSONObject jsonResult = new JSONObject(result);
                                    int status = jsonResult.optInt("status");
                                    // optString returns an empty string when message is absent, so
                                    // the error text can be blank.
                                    errorMsg = jsonResult.optString("message");
                                    if (status == 200) {
                                        JSONObject data = jsonResult.optJSONObject("data");
                                        if (data != null) {
                                            Gson gson = new Gson();
                                            int stepCode = data.optInt("stepCode");
                                            switch (stepCode) {
                                                case 1077:
                                                    isError = false;
                                                    // The profile list is parsed here only to test
                                                    // whether it is empty. The raw JSON string is passed
                                                    // on unchanged. For example, "[]" gives an empty
                                                    // list and leads to ChooseBindTypeActivity, and a
                                                    // missing key gives "", which Gson turns into null,
                                                    // with the same result.
                                                    String bindableUserProfiles = data.optString("bindableUserProfiles");
                                                    List<BindableUserProfile> list = gson.fromJson(
                                                            bindableUserProfiles, new com.google.gson.reflect.TypeToken<List<BindableUserProfile>>() {
                                                            }.getType());
                                                    if (list == null || list.size() <= 0) {
                                                        // The password is encrypted with PasswordEncryptor
                                                        // before it is handed to the next screen.
                                                        ChooseBindTypeActivity.start(getActivity(), provider, billCode, mobilePhoneNumber, verificationCode, PasswordEncryptor.encrypt(passwordString));
                                                        finish();
                                                    } else {
                                                        BindAccountListActivity.start(getActivity(), bindableUserProfiles, provider, billCode, mobilePhoneNumber, verificationCode, PasswordEncryptor.encrypt(passwordString));
                                                        finish();
                                                    }
                                                    break;
                                                case 1073:
                                                    isError = false;
                                                    // Opens a new instance of this screen with the same
                                                    // four extras. This instance is not finished.
                                                    start(getActivity(), provider, billCode, mobilePhoneNumber, verificationCode);
                                                    break;
                                                case 0:
                                                    // Maps the whole data object onto LoginInfo. A
                                                    // player id of 0 counts as failure.
                                                    LoginInfo info = gson.fromJson(data.toString(), LoginInfo.class);
                                                    if (info != null && info.getPlayerId() != 0) {
                                                        isError = false;
                                                        // Accounts that need a bound phone go to phone
                                                        // verification and this screen closes. Otherwise
                                                        // AccountApi.completeLogin finishes the login.
                                                        if (info.isNeedBindMobile()) {
                                                            PhoneVerificationActivity.open(getActivity(), provider, info);
                                                            getActivity().finish();
                                                        }else {
                                                            AccountApi.completeLogin(getActivity(), mobilePhoneNumber, provider, info);
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                    // The error event records the server message and the full raw
                                    // response body.
                                    if (isError) {
                                        HashMap<String, String> properties = new HashMap<>();
                                        properties.put("type", provider);
                                        properties.put("from", "register");
                                        properties.put("reason", getString(R.string.login_failed) + " " + errorMsg);
                                        properties.put("result", result);
                                        DATracker.getInstance().trackEvent("login_fail", properties);
                                        if (errorText != null) {
                                            errorText.setText(errorMsg);
                                        }
                                    }
                                } catch (Exception e) {
                                    if (errorText != null) {
                                        errorText.setText(getActivity().getString(R.string.could_not_access));
                                    }
                                    HashMap<String, String> properties = new HashMap<>();
                                    properties.put("type", provider);
                                    properties.put("from", "register");
                                    properties.put("reason", "Exception:" + e.getMessage());
                                    properties.put("result", result);
                                    DATracker.getInstance().trackEvent("login_fail", properties);
                                    e.printStackTrace();
                                }
                                // The button and loading view are restored after every response,
                                // including successful ones that have already moved to another
                                // screen.
                                if (nextButton != null) {
                                    nextButton.setEnabled(true);
                                }
                                if (loadingLayout != null) {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
