/*
 * Base activity for the app's screens: it sets enter and exit transition animations, makes the
 * status bar transparent over full-screen content, pins the font scale at 1, and swaps fragments
 * in a container by hiding the previous one. It also tracks leaving the app: onStop clears
 * inForeground when ForegroundChecker reports the app is not in front, and the next onResume sends
 * a broadcast on foregroundAction and runs resumeCallback. setBackEnabled can switch the back key
 * off.
 */
package app.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentTransaction;

import app.core.ui.util.FragmentUtil;
import app.core.ui.util.ForegroundChecker;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactInstanceManager;
import com.wisdom.dzapp.MainApplication;
import com.wisdom.dzapp.R;

public class BaseActivity extends AppCompatActivity {
    private Activity activity;
    /**
     * Set in onDestroy; showFragment does nothing once it is true.
     */
    private boolean destroyed = false;
    /**
     * Cleared by onStop when the app leaves the foreground, and set again by the next onResume
     * after it has notified.
     */
    public boolean inForeground = true;
    /** While false, the back key does nothing (a screen turns it off while a request runs). */
    private boolean backEnabled = true;
    /**
     * Built in onCreate from the package name, e.g. package a.b gives
     * a.b_BackgroundToFront_BoastCastFilter.
     */
    public String foregroundAction = "";
    protected BaseFragment currentFragment;

    // Calls the fragment manager's "noteStateNotSaved" by reflection before back handling
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void ignoreFragmentStateLoss() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            FragmentUtil.invoke(getFragmentManager(), "noteStateNotSaved", null);
        }
    }


    /**
     * On API 23 and up, dark adds the light-status-bar flag, which draws dark icons; below that it
     * has no effect. Layout-fullscreen places content beneath the status bar.
     */
    protected void setStatusBarTransparent(boolean dark) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (dark) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // This flag is needed for the transparent status bar color below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * With no focused view, showing uses a forced toggle, and hiding does nothing because it needs
     * a focused view's window token.
     */
    protected void toggleKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            if (getCurrentFocus() == null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.showSoftInput(getCurrentFocus(), 0);
            }
        } else {
            if (getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_slide, R.anim.out_left);
    }

    /**
     * Resets any system font scale to 1 on every call, e.g. a user setting of 1.3 becomes 1, so sp
     * text sizes ignore the user's font size setting.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null && res.getConfiguration().fontScale != 1) {
            Configuration configuration = res.getConfiguration();
            configuration.fontScale = 1;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return res;
    }


    public Activity getActivity() {
        return activity;
    }

    /** The app's React instance, through which screens tell the JavaScript side of changes. */
    public ReactInstanceManager getReactInstanceManager() {
        // The cast throws ClassCastException unless the application object is a MainApplication.
        return ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }


    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
    }

    @Override
    public void onBackPressed() {
        if (!backEnabled) {
            return;
        }
        ignoreFragmentStateLoss();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.from_right, R.anim.no_slide);
        super.onCreate(savedInstanceState);
        // Every subclass starts with light status icons; calling setStatusBarTransparent(true)
        // afterwards switches to dark ones.
        setStatusBarTransparent(false);
        foregroundAction = getPackageName() + "_BackgroundToFront_BoastCastFilter";
        activity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        currentFragment = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Only the first resume after a background stop notifies; moving between the app's own
        // activities leaves inForeground true.
        if (!inForeground) {
            if (getActivity() != null && !isDestroyed()) {
                sendBroadcast(new Intent(foregroundAction));
                if (resumeCallback != null) {
                    resumeCallback.onResume();
                }
            }
            inForeground = true;
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (!ForegroundChecker.isInForeground(this)) {
            inForeground = false;
        }
        super.onStop();
    }

    /**
     * Hides the current fragment instead of replacing it, so hidden fragments keep their views.
     * The same fragment does nothing; a new one is added, an added one shown. With no current
     * fragment an added one is removed and re-added in one transaction. commitAllowingStateLoss
     * avoids an exception after state is saved.
     */
    protected void showFragment(int container, BaseFragment fragment) {
        if (!destroyed) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                if (currentFragment != fragment) {
                    if (!fragment.isAdded()) {
                        t.hide(currentFragment);
                        t.add(container, fragment);
                        t.commitAllowingStateLoss();
                    } else {
                        t.hide(currentFragment);
                        t.show(fragment);
                        t.commitAllowingStateLoss();
                    }
                    currentFragment = fragment;
                }
            } else {
                if (!fragment.isAdded()) {
                    t.add(container, fragment);
                    t.commitAllowingStateLoss();
                } else {
                    t.remove(fragment);
                    t.add(container, fragment);
                    t.commitAllowingStateLoss();
                }
                currentFragment = fragment;
            }
        }
    }

    private ResumeListener resumeCallback;

}
