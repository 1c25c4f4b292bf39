/*
 * After a phone login, this screen lets the user either register the phone credentials as a new
 * account or bind an existing third-party account to them. `start` packs the provider, bill code,
 * phone number, verification code and password into intent extras, and `onCreate` reads them back
 * into fields, clearing whichever credentials the provider does not use. The submit button sends
 * `AccountApi.submitAccount` with flag "0". The two bind buttons open login screens for a result,
 * and `onActivityResult` resubmits with flag "1" plus the tokens those screens return. Each
 * network callback hides `loadingLayout` on the UI thread, but only while the activity still
 * exists.
 */
package project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.ToastUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import project.util.AccountApi;
import project.util.LoginProvider;
import com.wisdom.dzapp.R;

public class ChooseBindTypeActivity extends BaseActivity {

    private TextView submitButton;
    private LinearLayout loadingLayout;

    /**
     * Filled from intent extras in onCreate. Afterwards `password` is null for `mobile_code`, and
     * `billCode` and `verificationCode` are null for `mobile_password`.
     */
    private String loginProvider, billCode, mobilePhoneNumber, verificationCode, password;

    /**
     * Does nothing when context is null. The extra keys must match the ones read in onCreate.
     */
    public static void start(Context context, String loginProvider, String billCode, String mobilePhoneNumber, String verificationCode, String password) {
        if (context != null) {
            Intent starter = new Intent(context, ChooseBindTypeActivity.class);
            starter.putExtra("provider", loginProvider);
            starter.putExtra("billCode", billCode);
            starter.putExtra("mobilePhoneNumber", mobilePhoneNumber);
            starter.putExtra("verificationCode", verificationCode);
            starter.putExtra("password", password);
            // FLAG_ACTIVITY_NEW_TASK allows this to be called from a non-activity context such as
            // an application context.
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(starter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; results for any other request code are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Request code 1 brings back a single Blizzard access token, which fills the
                // eighth argument slot of submitAccount.
                String blizzardAccessToken = data.getStringExtra("blizzardAccessToken");
                loadingLayout.setVisibility(View.VISIBLE);
                // Flag "1" marks a bind submission. The stored phone credentials go along
                // unchanged, and the Netease slots and the last slot are null.
                AccountApi.submitAccount(getActivity(), loginProvider, "1", billCode, mobilePhoneNumber, verificationCode, password, blizzardAccessToken, null, null, null, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // OkHttp invokes these callbacks on a background thread, so view changes
                        // go through runOnUiThread. The destroyed check avoids touching views of a
                        // finished activity. Success and failure both just hide the loader; the
                        // response body is not read here.
                        if (getActivity() != null && !isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (getActivity() != null && !isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            } else if (requestCode == 2) {
                // Request code 2 brings back a Netease account id and token, which fill the ninth
                // and tenth slots while the Blizzard slot stays null.
                String neteaseAccountId = data.getStringExtra("neteaseAccountId");
                String neteaseToken = data.getStringExtra("neteaseToken");
                loadingLayout.setVisibility(View.VISIBLE);
                // Same bind call as for request code 1, with the token slots swapped.
                AccountApi.submitAccount(getActivity(), loginProvider, "1", billCode, mobilePhoneNumber, verificationCode, password, null, neteaseAccountId, neteaseToken, null, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (getActivity() != null && !isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (getActivity() != null && !isDestroyed()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_bind_type);
        // Keys match those written by start. Any extra that was never put reads as null.
        loginProvider = getIntent().getStringExtra("provider");
        billCode = getIntent().getStringExtra("billCode");
        mobilePhoneNumber = getIntent().getStringExtra("mobilePhoneNumber");
        verificationCode = getIntent().getStringExtra("verificationCode");
        password = getIntent().getStringExtra("password");
        // Drops the credential the chosen provider does not use. For example, with
        // `mobile_password` both `billCode` and `verificationCode` become null, so the later bind
        // calls send only the phone number and password. Any other provider value keeps all five
        // fields.
        if (loginProvider != null) {
            if (loginProvider.equals(LoginProvider.mobile_code.toString())) {
                password = null;
            } else if (loginProvider.equals(LoginProvider.mobile_password.toString())) {
                billCode = null;
                verificationCode = null;
            }
        }
        // Must run after the fields are set, because the click handlers read them. It also assigns
        // `loadingLayout`, which onActivityResult relies on.
        initViews();
    }

    private void initViews() {
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("登录");
        TextView backText = findViewById(R.id.tv_back);
        // The back text simply closes this screen without submitting anything.
        backText.setOnClickListener(v -> finish());
        loadingLayout = findViewById(R.id.loading_layout);
        submitButton = findViewById(R.id.tv_submit);
        // Registers the phone credentials as a new account with flag "0". An event is reported
        // first, before the provider type is checked.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null provider falls through to the error toast without reporting or sending
                // anything.
                if (loginProvider != null) {
                    EventReporter.report("register_new");
                    if (loginProvider.equals(LoginProvider.mobile_code.toString())) {
                        // Disabling the button blocks duplicate submissions while a request is in
                        // flight; both callbacks re-enable it.
                        submitButton.setEnabled(false);
                        loadingLayout.setVisibility(View.VISIBLE);
                        // Code-login registration sends the bill code and verification code, with
                        // the password and every token slot null.
                        AccountApi.submitAccount(getActivity(), loginProvider, "0", billCode, mobilePhoneNumber, verificationCode, null, null, null, null, null, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (getActivity() != null && !isDestroyed()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Guards against the field being unset when the
                                            // callback arrives.
                                            if (submitButton != null) {
                                                submitButton.setEnabled(true);
                                            }
                                            loadingLayout.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (getActivity() != null && !isDestroyed()) {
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
                            }
                        });
                    } else if (loginProvider.equals(LoginProvider.mobile_password.toString())) {
                        submitButton.setEnabled(false);
                        loadingLayout.setVisibility(View.VISIBLE);
                        // Password-login registration sends only the phone number and password;
                        // the bill code and verification code are passed as literal nulls.
                        AccountApi.submitAccount(getActivity(), loginProvider, "0", null, mobilePhoneNumber, null, password, null, null, null, null, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (getActivity() != null && !isDestroyed()) {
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
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (getActivity() != null && !isDestroyed()) {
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
                            }
                        });
                    } else {
                        // A provider that is neither mobile_code nor mobile_password reaches here
                        // and only shows a toast.
                        ToastUtils.show(getActivity(), R.string.unknow_error);
                    }
                } else {
                    ToastUtils.show(getActivity(), R.string.unknow_error);
                }
            }
        });
        // Starts the Battle.net login in bind mode. The returned token is handled in
        // onActivityResult, not here.
        TextView diablo_login = findViewById(R.id.tv_bind_diablo);
        diablo_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.report("bind_battlenet");
                LoginBattleActivity.startForResult(getActivity(), "action_bind");
            }
        });
        // Starts the Netease login in bind mode; its id and token also come back through
        // onActivityResult.
        TextView netease_login = findViewById(R.id.tv_bind_netease);
        netease_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.report("bind_netease");
                LoginNeteaseActivity.startForResult(getActivity(), "action_bind");
            }
        });
    }
}
