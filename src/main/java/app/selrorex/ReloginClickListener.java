/*
 * Handles the relogin button of SelroRexFragment's no-player dialog: it clears cookies, starts a
 * new LoginActivity carrying the same fromSource, finishes the current one and reports the click.
 */
package app.selrorex;

import android.view.View;

import app.common.AppHelper;
import app.core.common.ui.util.EventReporter;

import project.activity.LoginActivity;

class ReloginClickListener implements View.OnClickListener {
    final SelroRexFragment fragment;
    ReloginClickListener(SelroRexFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AppHelper.clearCookies();
        LoginActivity.launch(fragment.loginActivity, fragment.loginActivity.fromSource);
        fragment.loginActivity.finish();
        EventReporter.report("bind_ppoup_click_relogin");
    }
}
