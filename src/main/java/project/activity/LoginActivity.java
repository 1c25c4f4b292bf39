/*
 * Runs a login screen that switches between two login fragments inside one content frame and
 * restyles the tab headers to mark the active one. onCreate builds the views and both fragments,
 * reads the "from" extra, and then shows battleFragment. Every caller of showFragment first begins
 * a new transaction in the shared fragmentTransaction field, because showFragment only adds to
 * that transaction and commits it and never begins one itself. Cookies are cleared when the screen
 * is launched and again when it is destroyed, and analytics events are reported for tab clicks,
 * settings and leaving the screen.
 */
package project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.base.BaseActivity;
import app.ui.base.BaseFragment;
import app.core.common.ui.util.EventReporter;

import com.wisdom.dzapp.R;

import app.common.AppHelper;
import app.common.KeyboardResizeHelper;
import app.selrorex.SelroRexFragment;
import app.selrorex.LoginFragment;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created once in initViews and reused, so later tab switches hide and show the same instances
     * instead of building new ones.
     */
    private SelroRexFragment battleFragment;
    private LoginFragment neteaseFragment;
    private int contentFrameId = com.wisdom.dzapp.R.id.content_frame;
    private TextView typeButton, battleButton, neteaseButton, battleLine, neteaseLine, backButton;
    /**
     * showFragment consumes this transaction by committing it, so a new one must be begun before
     * each showFragment call.
     */
    private androidx.fragment.app.FragmentTransaction fragmentTransaction;
    /**
     * Holds the "from" extra, which may be null.
     */
    public String fromSource;

    private void initViews() {
        backButton = findViewById(R.id.login_activity_back_btn);
        backButton.setOnClickListener(this);

        RelativeLayout titleLayout = findViewById(com.wisdom.dzapp.R.id.login_activity_title_layout);

        battleButton = findViewById(R.id.login_activity_battle);
        battleButton.setOnClickListener(this);
        battleLine = findViewById(R.id.login_activity_battle_line);

        neteaseButton = findViewById(R.id.login_activity_netease);
        neteaseButton.setOnClickListener(this);
        neteaseLine = findViewById(R.id.login_activity_netease_line);

        TextView settingButton = findViewById(R.id.login_activity_setting);
        settingButton.setOnClickListener(this);

        battleFragment = new SelroRexFragment();
        neteaseFragment = new LoginFragment();
    }

    /**
     * Makes showFragment the visible fragment in frameLayoutId through the already-begun
     * fragmentTransaction and records it in currentFragment. If a fragment is already current, it
     * hides that one and then adds the target (first time) or shows it (already added). If no
     * fragment is current, an already-added target is removed and added again in the same
     * transaction. Does nothing once the activity is destroyed.
     */
    @Override
    protected void showFragment(int frameLayoutId, BaseFragment showFragment) {
        if (isDestroyed()) return;

        if (currentFragment != null) {
            // Asking for the fragment that is already current commits nothing, and the begun
            // transaction is left unused.
            if (currentFragment != showFragment) {
                if (!showFragment.isAdded()) {
                    fragmentTransaction.hide(currentFragment);
                    fragmentTransaction.add(frameLayoutId, showFragment);
                    fragmentTransaction.commit();
                } else {
                    fragmentTransaction.hide(currentFragment);
                    fragmentTransaction.show(showFragment);
                    fragmentTransaction.commit();
                }
                currentFragment = showFragment;
            }

        } else {
            if (!showFragment.isAdded()) {
                fragmentTransaction.add(frameLayoutId, showFragment);
                fragmentTransaction.commit();
            } else {
                // Removing and then adding in one transaction places the fragment in frameLayoutId
                // again.
                fragmentTransaction.remove(showFragment);
                fragmentTransaction.add(frameLayoutId, showFragment);
                fragmentTransaction.commit();
            }
            currentFragment = showFragment;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Tells the React side through the current React context that the login status is now "logIn".
     */
    public void notifyLoggedIn() {
        AppHelper.sendEvent(getReactInstanceManager().getCurrentReactContext(), "onLoginStatusChange", "logIn");
    }

    @Override
    public void onBackPressed() {
        // Reports the same "exit_login" event as the on-screen back button.
        EventReporter.report("exit_login");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_activity_battle:
                // A fresh transaction is needed here because showFragment commits whatever the
                // field holds.
                fragmentTransaction = this.getSupportFragmentManager().beginTransaction();

                showFragment(contentFrameId, battleFragment);

                // The active tab gets size 18 at full opacity and the inactive tab gets size 16 at
                // 0.7. Only the active tab's underline is shown.
                battleButton.setTextSize(18);
                battleButton.setAlpha(1);
                neteaseButton.setTextSize(16);
                neteaseButton.setAlpha(0.7f);

                battleLine.setVisibility(View.VISIBLE);
                neteaseLine.setVisibility(View.GONE);

                EventReporter.report("click_battlenet_login");
                break;

            case R.id.login_activity_netease:
                fragmentTransaction = this.getSupportFragmentManager().beginTransaction();

                showFragment(contentFrameId, neteaseFragment);

                battleButton.setTextSize(16);
                battleButton.setAlpha(0.7f);
                neteaseButton.setTextSize(18);
                neteaseButton.setAlpha(1);

                battleLine.setVisibility(View.GONE);
                neteaseLine.setVisibility(View.VISIBLE);

                EventReporter.report("click_netease_login");
                break;

            case R.id.login_activity_setting:
                RnInNativeActivity.start(getActivity(), "settings", null, null);

                EventReporter.report("click_logpage_setting");
                break;

            case R.id.login_activity_back_btn:
                EventReporter.report("exit_login");

                finish();
                break;

            case R.id.login_activity_type_btn:
                // Toggles between the two fragments: a selected button is cleared and shows
                // battleFragment, and an unselected one is selected and shows neteaseFragment.
                // Either way the keyboard is hidden afterwards.
                if (typeButton.isSelected()) {
                    typeButton.setSelected(false);

                    fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                    showFragment(contentFrameId, battleFragment);

                    EventReporter.report("click_battlenet_login");
                } else {
                    typeButton.setSelected(true);

                    fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                    showFragment(contentFrameId, neteaseFragment);

                    EventReporter.report("click_netease_login");
                }
                toggleKeyboard(false);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        KeyboardResizeHelper.attach(getActivity());

        initViews();

        // May be null when the caller passed no "from" value.
        fromSource = getIntent().getStringExtra("from");
        Log.v("tags", "from=" + fromSource);

        // currentFragment is still null at this point, so battleFragment is simply added to the
        // frame.
        fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        showFragment(contentFrameId, battleFragment);
    }

    @Override
    public void onDestroy() {
        AppHelper.clearCookies();
        super.onDestroy();
    }


    /**
     * Does nothing for a null context. It clears cookies before starting the screen, and
     * FLAG_ACTIVITY_NEW_TASK lets it be started from a non-activity context.
     */
    public static void launch(Context context, String fromSource) {
        if (context != null) {
            AppHelper.clearCookies();

            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("from", fromSource);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

}
