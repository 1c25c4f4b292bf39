/*
 * Handles the direct-login button of SelroRexFragment's no-player dialog by passing its token to
 * bindBlizzardToken and reporting the click; finishing the login activity is left to that
 * request's callbacks.
 */
package app.selrorex;

import android.view.View;

import app.core.common.ui.util.EventReporter;

class LoginPopupClickListener implements View.OnClickListener {
    final SelroRexFragment fragment;
    final String token;

    LoginPopupClickListener(SelroRexFragment fragment, String token) {
        this.fragment = fragment;
        this.token = token;
    }

    @Override
    public void onClick(View v) {
        //登录数据发送服务器，获取本地平台pid
        fragment.bindBlizzardToken(token);
        EventReporter.report("bind_ppoup_click_login");
    }
}
