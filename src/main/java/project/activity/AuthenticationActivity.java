/*
 * Screen that collects a user's name and ID number, checks them with a profile server and then
 * hands off to face checking. onCreate reads the code and client type from the launching intent,
 * builds the views and immediately asks the server whether the code is valid. A successful code
 * check hides the loading view and enables the submit button. Submit runs local checks and then
 * checkNationalId; if that succeeds, an event is reported, FaceCheckActivity starts and this
 * screen closes. Both requests run on OkHttp background threads and post every UI change back
 * through runOnUiThread, sharing loadingView and submitButton as the busy indicator and the submit
 * gate.
 */
package project.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wisdom.dzapp.R;

import app.ui.base.BaseActivity;

import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.StringUtils;
import app.core.common.ui.util.ToastUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import project.util.CommonParams;
import project.util.DeviceInfo;

import pub.devrel.easypermissions.AppSettingsDialog;
import ray.toolkit.pocketx.activity.WebviewActivity;

public class AuthenticationActivity extends BaseActivity {
    private EditText nameInput;
    private EditText idNumberInput;
    private CheckBox agreeCheckBox;

    /**
     * Code from the launching intent. It must be non-empty or the screen closes in onCreate, and
     * it is sent both to the code check and to FaceCheckActivity.
     */
    private String authCode;
    /**
     * Chooses the event value reported and the error text shown after the ID check. Any value
     * other than the two handled cases reports nothing and gets an empty error message.
     */
    private String clientType;
    /**
     * Assigned in initViews and null until then, which is why the callbacks test it before use.
     */
    private LinearLayout loadingView;
    private TextView submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        authCode = getIntent().getStringExtra("code");
        clientType = getIntent().getStringExtra("client");
        String query = getIntent().getStringExtra("query");
        // Without a code there is nothing to check, so a toast is shown and the activity finishes.
        // The return keeps initViews and the request from running on a finishing screen.
        if (StringUtils.isEmpty(authCode)) {
            ToastUtils.show(getActivity(), "错误，code为空");
            finish();
            return;
        }

        // Views must exist before checkFaceCode runs, because its callbacks update loadingView and
        // submitButton.
        initViews();
        checkFaceCode();
    }

    /**
     * On status 200 with data true, the loading view is hidden and submit is enabled. A non-empty
     * message under 50 characters is shown in a dialog that finishes the screen when confirmed.
     * Any other reply, unparsable JSON or a network failure shows a retry toast and finishes.
     */
    private void checkFaceCode() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        String deviceId = DeviceInfo.getDeviceId(getActivity());
        // The code is URI-encoded but the device id is not, and CommonParams appends the shared
        // query parameters after both.
        String url = "https://profile-api.example/api/v1/facial/checkCode?udid=" + deviceId
                + "&code=" + Uri.encode(authCode)
                + CommonParams.buildQuery(false);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        ToastUtils.show(getActivity(), R.string.can_not_request_2);
                        finish();
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full on the background thread, before posting to the UI
                // thread, because string() does blocking I/O.
                String responseJson = response.body().string();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            JSONObject jsonObject = new JSONObject(responseJson);
                            // The opt getters yield 0, an empty string and false for missing keys,
                            // so a reply without these fields falls through to the dialog or toast
                            // branches.
                            int status = jsonObject.optInt("status");
                            String message = jsonObject.optString("message");
                            boolean data = jsonObject.optBoolean("data");
                            if (status == 200 && data) {
                                if (loadingView != null) {
                                    loadingView.setVisibility(View.GONE);
                                }
                                if (submitButton != null) {
                                    submitButton.setEnabled(true);
                                }
                            } else if (!StringUtils.isEmpty(message) && message.length() < 50) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("提示：");
                                builder.setMessage(message);
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                // Back and outside taps are disabled, so the dialog closes only
                                // through its button, which also finishes the activity.
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            } else {
                                ToastUtils.show(getActivity(), "请重试");
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.show(getActivity(), "请重试");
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the loading view and disables submit so the ID cannot be sent twice while a request is
     * pending. Every path through both callbacks hides the loading view again and re-enables
     * submit, leaving the screen open for another attempt unless the check succeeds.
     */
    private void checkNationalId() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (submitButton != null) {
            submitButton.setEnabled(false);
        }
        String url = "https://profile-api.example/api/v1/facial/checkNationalId?nationalId="
                + Uri.encode(StringUtils.getText(idNumberInput).toUpperCase()) + CommonParams.buildQuery(false);
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        ToastUtils.show(getActivity(), R.string.can_not_request_2);
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        if (submitButton != null) {
                            submitButton.setEnabled(true);
                        }
                    });
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseJson = response.body().string();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(responseJson);
                                int status = jsonObject.optInt("status");
                                boolean data = jsonObject.optBoolean("data");
                                // On success, an event keyed by client type is reported, then face
                                // checking starts with the code, name and upper-cased ID, and this
                                // screen finishes.
                                if (status == 200 && data) {
                                    switch (clientType) {
                                        case "dzplatform":
                                            EventReporter.report("Face_recognition", "producttype", "2");
                                            break;
                                        case "battlenet":
                                            EventReporter.report("Face_recognition", "producttype", "1");
                                            break;
                                    }
                                    FaceCheckActivity.start(getActivity(),
                                            authCode,
                                            StringUtils.getText(nameInput),
                                            StringUtils.getText(idNumberInput).toUpperCase());
                                    finish();
                                } else {
                                    String errorMsg = "";
                                    switch (clientType) {
                                        case "dzplatform":
                                            errorMsg = "根据国家相关法规要求，魔兽争霸官方对战平台设有用户实名认证系统，未实名账号和认证为未成年人的用户不得登录平台进行游戏。\n" +
                                                            "请确认您填写的实名信息是否有误";
                                            break;
                                        case "battlenet":
                                            errorMsg = "根据国家相关法规要求，战网设有用户实名认证系统，未实名账号和认证为未成年人的用户不得登录游戏。\n" +
                                                            "请确认您填写的实名信息是否准确";
                                            break;
                                    }
                                    AuthenticationActivity.showErrorDialog(getActivity(), errorMsg);
                                }
                            } catch (Exception e) {
                                ToastUtils.show(getActivity(), "请重试");
                                e.printStackTrace();
                            }
                            // Runs after the success branch, the rejection branch and the catch
                            // alike, so the busy state is always cleared once a response arrives.
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (submitButton != null) {
                                submitButton.setEnabled(true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds the form views, makes the left title button finish the screen, builds the tappable
     * consent text and routes submit clicks to submit().
     */
    private void initViews() {
        loadingView = findViewById(R.id.loading);
        TextView cancel = findViewById(R.id.content_title_left);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = findViewById(R.id.title_mid);
        title.setText("身份认证");


        nameInput = findViewById(R.id.input_name);
        idNumberInput = findViewById(R.id.input_id_number);
        agreeCheckBox = findViewById(R.id.check);

        TextView agreement = findViewById(R.id.tv_agree);
        String text = "我同意提供我的姓名、身份证信息，并授权网易易盾采集我的面部识别信息用于本次身份认证，为使用此服务，我同意《网易易盾隐私政策》";
        SpannableString content = new SpannableString(text);
        // The last 10 characters are the bracketed policy title (two brackets around eight
        // characters), so both the colour span and the click span cover exactly that title.
        content.setSpan(new ForegroundColorSpan(Color.parseColor("#40b4ff")), content.length() - 10, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                // Opens the policy page in the app's web view screen, started from the application
                // context.
                WebviewActivity.start(
                        AuthenticationActivity.this.getApplicationContext(),
                        "网易易盾隐私政策",
                        "https://dun.163.com/clause/privacy"
                );
            }
        };
        content.setSpan(clickableSpan, content.length() - 10, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpan in the text receive taps.
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        agreement.setText(content);

        submitButton = findViewById(R.id.ok);
        submitButton.setOnClickListener(v -> submit());
    }

    /**
     * Checks name, ID, consent and permissions in that order. The first failing check shows its
     * own message and stops, so checkNationalId runs only when all four pass.
     */
    private void submit() {
        if (StringUtils.isEmpty(StringUtils.getText(nameInput))) {
            ToastUtils.show(getActivity(), "请填写姓名");
            return;
        } else if (StringUtils.isEmpty(StringUtils.getText(idNumberInput))) {
            ToastUtils.show(getActivity(), "请填写身份证号");
            return;
        } else if (!agreeCheckBox.isChecked()) {
            ToastUtils.show(getActivity(), "开始人脸识别前需要阅读《网易易盾隐私政策》并勾选同意");
            return;
        } else if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, AppMainActivity.requiredPermissions)) {
            AppSettingsDialog.Builder builder = new AppSettingsDialog.Builder(this);
            builder.setTitle("权限申请");
            builder.setRationale(getString(R.string.request_permission_content));
            builder.setPositiveButton("去设置");
            builder.setNegativeButton(R.string.permission_cancel);
            builder.build().show();
            return;
        }

        checkNationalId();
    }

    /**
     * Shows errorMsg in a non-cancelable custom dialog and does nothing when activity is null. One
     * button dismisses the dialog and finishes the activity; the other only dismisses, leaving the
     * form for re-entry.
     */
    public static void showErrorDialog(Activity activity, String errorMsg) {
        if (activity != null) {
            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // The dialog is shown before its window content is replaced with the custom layout,
            // and all views below are looked up from that window.
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.holiday_dialog);
            window.setBackgroundDrawableResource(
                    R.color.transparent);
            TextView title = window.findViewById(R.id.update_lable);
            // The layout's title view is blanked so that only the message is shown.
            title.setText("");
            TextView content = window.findViewById(R.id.update_content);
            content.setTextSize(15);
            content.setText(errorMsg);
            TextView cancel = window.findViewById(R.id.cancel);
            cancel.setText("退出认证");
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    activity.finish();
                }
            });
            TextView ok = window.findViewById(R.id.retry);
            ok.setText("重新填写");
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Launches the screen with the code, client type and query as extras, and ignores a null
     * context. FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start it.
     */
    public static void start(Context context, String code, String clientType, String query) {
        if (context != null) {
            Intent intent = new Intent(context, AuthenticationActivity.class);
            intent.putExtra("code", code);
            intent.putExtra("client", clientType);
            intent.putExtra("query", query);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
