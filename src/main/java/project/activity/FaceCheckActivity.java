/*
 * Starts the liveness detector as soon as the screen is created. A pass posts a JSON body with the
 * intent's code, name and ID number plus the liveness token, while a detector failure skips the
 * request. The network reply is read on a background thread and parsed on the UI thread. Every
 * outcome ends in showResult, which opens a result screen and finishes this one.
 */
package project.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.wisdom.dzapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.ui.base.BaseActivity;
import liveness.LivenessDetector;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import project.util.CommonParams;

/**
 * The face check of the identity check: runs the liveness check, sends its result with the scanned
 * code, name and ID number to the server, then shows the success or the failure screen with the
 * server's message.
 */
public class FaceCheckActivity extends BaseActivity {

    static final String RESULT_URL = "https://profile-api.example/api/v1/facial/check/result";

    private String code, name, idNumber;

    public static void start(Activity activity, String code, String name, String idNumber) {
        if (activity != null) {
            Intent intent = new Intent(activity, FaceCheckActivity.class);
            intent.putExtra("code", code);
            intent.putExtra("name", name);
            intent.putExtra("idNumber", idNumber);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_check);
        ((TextView) findViewById(R.id.title_title_text)).setText("身份认证");
        findViewById(R.id.title_back_button).setOnClickListener(v -> finish());
        // These are read before detection starts, so the fields are set by the time sendResult
        // runs.
        code = getIntent().getStringExtra("code");
        name = getIntent().getStringExtra("name");
        idNumber = getIntent().getStringExtra("idNumber");
        // Runs immediately from onCreate; a pass sends the token, and a failure goes straight to
        // the failure screen with the detector's reason.
        LivenessDetector.detect(this, new LivenessDetector.Listener() {
            @Override
            public void onPassed(String livenessToken) {
                sendResult(livenessToken);
            }

            @Override
            public void onFailed(String reason) {
                showResult(false, reason);
            }
        });
    }

    private void sendResult(String livenessToken) {
        JSONObject body = new JSONObject();
        try {
            // The ID number travels under the key "nationalId". A null value makes put remove its
            // key, so a missing extra drops that field from the body.
            body.put("code", code).put("name", name).put("nationalId", idNumber).put("livenessToken", livenessToken);
        } catch (JSONException e) {
            // put only throws for a null name or a non-finite number, neither of which occurs
            // here, so the exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        Request request = new Request.Builder().url(RESULT_URL + CommonParams.buildQuery(true))
                .post(RequestBody.create(CommonParams.JSON, body.toString())).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows the failure screen with the generic can_not_request_2
                // message.
                runOnUiThread(() -> showResult(false, getString(R.string.can_not_request_2)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the background thread, because string() blocks; only parsing
                // and the screen change move to the UI thread.
                String result = response.body().string();
                runOnUiThread(() -> {
                    JSONObject reply;
                    try {
                        reply = new JSONObject(result);
                    } catch (JSONException e) {
                        showResult(false, getString(R.string.can_not_request_2));
                        return;
                    }
                    // A pass needs status 200 and data true. Example:
                    // {"status":200,"data":false,"message":"m"} opens the failure screen with "m".
                    // A missing message becomes an empty string through optString.
                    showResult(reply.optInt("status") == 200 && reply.optBoolean("data"), reply.optString("message"));
                });
            }
        });
    }

    private void showResult(boolean passed, String message) {
        // A reply that arrives after the screen is destroyed starts nothing.
        if (isDestroyed()) {
            return;
        }
        if (passed) {
            FaceCheckSuccessActivity.start(this);
        } else {
            FaceCheckFailureActivity.start(this, message);
        }
        // Finishing means back navigation from the result screen skips the check screen.
        finish();
    }
}
