/*
 * Shows the failed identity-check screen. start launches it with a result string under the
 * "result" extra, onCreate reads that extra into resultMessage before calling initViews, and
 * initViews makes both back buttons close the screen and shows the message.
 */
package project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.StringUtils;

import com.wisdom.dzapp.R;

public class FaceCheckFailureActivity extends BaseActivity {

    private String resultMessage;

    /**
     * A null context is ignored; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as an
     * application context, launch this screen.
     */
    public static void start(Context context, String result) {
        if (context != null) {
            Intent starter = new Intent(context, FaceCheckFailureActivity.class);
            starter.putExtra("result", result);
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(starter);
        }
    }

    private void initViews() {
        findViewById(R.id.title_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_title_text)).setText("身份认证");
        findViewById(R.id.result_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView messageTextView = findViewById(R.id.result_message_text);
        // When the extra is missing or empty, the text from the layout stays in place.
        if (!StringUtils.isEmpty(resultMessage)) {
            messageTextView.setText(resultMessage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_face_check_failure);

        // This must run before initViews, which reads resultMessage.
        resultMessage = getIntent().getStringExtra("result");

        initViews();
    }

}
