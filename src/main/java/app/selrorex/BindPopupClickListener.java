/*
 * Handles the bind button of SelroRexFragment's no-player dialog: it opens
 * LoginNeteaseBindActivity with the dialog's token and the login activity's fromSource, then
 * finishes that login activity and reports the click.
 */
package app.selrorex;

import android.view.View;

import app.core.common.ui.util.EventReporter;

import project.activity.LoginNeteaseBindActivity;

class BindPopupClickListener implements View.OnClickListener {
    final SelroRexFragment fragment;
    final String token;
    BindPopupClickListener(SelroRexFragment fragment, String token) {
        this.fragment = fragment;
        this.token = token;
    }

    @Override
    public void onClick(View v) {
        LoginNeteaseBindActivity.launch(fragment.getContext(), token, fragment.loginActivity.fromSource);
        fragment.loginActivity.finish();
        EventReporter.report("bind_ppoup_click_gobind");
    }
}
