/*
 * Shows the passed-quiz screen and closes it through three paths, each reporting an event first.
 * The title bar's left view and the back key report the exit event with finish set to true, while
 * the done button reports the test-end event.
 */
package project.etiquetteTest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.ui.base.BaseActivity;
import app.core.common.ui.util.EventReporter;

import com.wisdom.dzapp.R;

public class EtiquetteTestSuccessActivity extends BaseActivity {
    /**
     * 初始化标题栏和完成按钮
     */
    private void initViews() {
        TextView titleView = findViewById(R.id.main_title_bar_title);
        titleView.setText(R.string.etiquette_test_title);
    
        TextView mainTitleLeftView = findViewById(R.id.mian_title_bar_left_view);
        // Same report as onBackPressed, so both exits are recorded alike.
        mainTitleLeftView.setOnClickListener(v -> {
            EventReporter.report("exit_comment_etiquette_test", "finish", "true");
            finish();
        });
    
        TextView done = findViewById(R.id.etiquette_test_success_done);
        done.setOnClickListener(v -> {
            // Done reports a different event from the exits, so finishing the test can be told
            // apart from leaving it.
            EventReporter.report("comment_etiquette_test_end");
            finish();
        });
    }
    
    @Override
    public void onBackPressed() {
        EventReporter.report("exit_comment_etiquette_test", "finish", "true");
        // Unlike the quiz and fail screens, back here closes the screen through the default
        // handling after reporting.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.etiquette_test_success_activity);
        initViews();
    }

    public static void start(Context context) {
        if (context != null) {
            Intent starter = new Intent(context, EtiquetteTestSuccessActivity.class);
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(starter);
        }
    }
}
