/*
 * Shows the successful identity-check screen, launched through start with no extras. onCreate
 * inflates the layout, and initViews sets the title text and makes both the title back button and
 * the result back button close the screen.
 */
package project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.base.BaseActivity;

import com.wisdom.dzapp.R;

public class FaceCheckSuccessActivity extends BaseActivity {

    /**
     * A null context is ignored; FLAG_ACTIVITY_NEW_TASK lets callers outside an Activity launch
     * this screen.
     */
    public static void start(Context context) {
        if (context != null) {
            Intent starter = new Intent(context, FaceCheckSuccessActivity.class);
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
        // The result page's own button has the same effect as the title back button.
        findViewById(R.id.result_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_face_check_success);

        initViews();
    }

}
