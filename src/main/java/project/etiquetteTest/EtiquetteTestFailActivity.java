/*
 * Shows the failed-quiz screen. Its retry button first makes the loading layout visible, then
 * resubmits through AppHelper.submitEtiquetteTest with false and hands that layout to the call. As
 * on the quiz screen, back and the title bar's left view open the exit dialog.
 */
package project.etiquetteTest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.base.BaseActivity;

import com.wisdom.dzapp.R;

import app.common.AppHelper;

public class EtiquetteTestFailActivity extends BaseActivity {
    public static void start(Context context) {
        if (context != null) {
            // A null context is ignored; NEW_TASK allows starting from a non-activity context.
            Intent starter = new Intent(context, EtiquetteTestFailActivity.class);
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(starter);
        }
    }

    /**
     * 初始化点击事件
     */
    private void initViews() {
        // Looked up once so the retry handler can show it and pass it on.
        LinearLayout appLoadingLayout = findViewById(R.id.app_loading_layout);
    
        TextView titleView = findViewById(R.id.main_title_bar_title);
        titleView.setText(R.string.etiquette_test_title);
    
        TextView mainTitleLeftView = findViewById(R.id.mian_title_bar_left_view);
        mainTitleLeftView.setOnClickListener(v -> AppHelper.showExitEtiquetteDialog(getActivity()));
    
        TextView retryButton = findViewById(R.id.etiquette_test_fail_retry);
        retryButton.setOnClickListener(v -> {
            // The layout becomes visible before the submit call starts.
            appLoadingLayout.setVisibility(View.VISIBLE);
            AppHelper.submitEtiquetteTest(getActivity(), false, appLoadingLayout);
        });
    }
    
    @Override
    public void onBackPressed() {
        AppHelper.showExitEtiquetteDialog(getActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.etiquette_test_fail_activity);
        initViews();
    }
}
