package project.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.wisdom.dzapp.R;

/**
 * Shows one confirm-only dialog saying the pending cancellation was lifted, then closes.
 */
public class LoginCanceledActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Back and outside taps cannot close it, so confirm is the only way out. Confirm dismisses
        // the dialog and finishes the activity.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        // Content is set on the window after show(), so the custom layout replaces the dialog's
        // default content.
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.dialog_onekey_login);
        window.setBackgroundDrawableResource(R.color.transparent);
        TextView tv_login_title = window.findViewById(R.id.tv_login_title);
        tv_login_title.setText("欢迎回来");
        tv_login_title.setTextSize(18);
        TextView tv_login_content = window.findViewById(R.id.tv_login_content);
        tv_login_content.setText("预注销状态已解除，\n快去发现更多优质地图吧！");
        tv_login_content.setTextSize(14);
        TextView tv_cancel = window.findViewById(R.id.tv_cancel);
        tv_cancel.setVisibility(View.GONE);
        TextView tv_login_wangyi = window.findViewById(R.id.tv_login_wangyi);
        tv_login_wangyi.setVisibility(View.GONE);
        TextView tv_login_battle = window.findViewById(R.id.tv_login_battle);
        tv_login_battle.setVisibility(View.GONE);
        TextView tv_confirm = window.findViewById(R.id.tv_confirm);
        tv_confirm.setText(R.string.account_confirm);
        tv_confirm.setOnClickListener(v -> {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            finish();
        });
    }

    /**
     * NEW_TASK allows starting from a non-Activity context.
     */
    public static void start(Context context) {
        if (null != context) {
            Intent intent = new Intent(context, LoginCanceledActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
