/*
 * Starts a full-screen React module and tears it down with the screen. start packs the module
 * name, the params string and the status bar choice into the Intent. onCreate reads them back,
 * builds the props bundle and mounts the module on a gesture-enabled root view, and onDestroy
 * unmounts it. The root view is kept in a field so that onDestroy and getRootView reach the same
 * instance.
 */
package project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import app.common.AppHelper;
import app.ui.base.BaseActivity;

/**
 * Hosts one React module full screen, with the stored login as $RN_LOGIN_INFO and the caller's
 * params as "params", as the tab fragments do.
 */
public class RnInNativeActivity extends BaseActivity {

    private ReactRootView rootView;

    /**
     * lightStatusBar true asks for dark status bar icons. NEW_TASK lets a caller that is not an
     * activity start it.
     */
    public static void start(Context context, String moduleName, String params, Boolean lightStatusBar) {
        if (context != null) {
            Intent intent = new Intent(context, RnInNativeActivity.class);
            intent.putExtra("moduleName", moduleName);
            intent.putExtra("params", params);
            // A null lightStatusBar counts as false, so the extra is always a plain boolean.
            intent.putExtra("lightStatusBar", Boolean.TRUE.equals(lightStatusBar));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTransparent(getIntent().getBooleanExtra("lightStatusBar", false));
        Bundle props = new Bundle();
        String loginInfo = AppHelper.getLoginInfo();
        // Each prop is set only when present, so the module sees a missing key rather than a null
        // value.
        if (loginInfo != null) {
            props.putString("$RN_LOGIN_INFO", loginInfo);
        }
        String params = getIntent().getStringExtra("params");
        if (params != null) {
            props.putString("params", params);
        }
        rootView = new RNGestureHandlerEnabledRootView(this);
        rootView.startReactApplication(getReactInstanceManager(), getIntent().getStringExtra("moduleName"), props);
        setContentView(rootView);
    }

    @Override
    protected void onDestroy() {
        // Unmounting comes before super.onDestroy, so the module is detached from the instance
        // manager while the activity still exists.
        rootView.unmountReactApplication();
        super.onDestroy();
    }

    public ReactRootView getRootView() {
        return rootView;
    }
}
