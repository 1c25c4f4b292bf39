/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). One caller's handle on the SDK. A login answers a
 * non-empty account and password with an id and a token derived from them, kept for
 * URSdk.getConfig(product); an empty one fails as a business error. Results arrive on the main
 * thread.
 */
package com.netease.loginapi;

import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSAPICallback;
import com.netease.loginapi.expose.URSException;
import com.netease.loginapi.expose.vo.LoginOptions;
import com.netease.loginapi.expose.vo.URSCaptchaConfiguration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class NELoginAPI {
    private final String product;
    private final URSAPICallback callback;

    NELoginAPI(String product, URSAPICallback callback) {
        this.product = product;
        this.callback = callback;
    }

    public void requestURSLogin(String account, String password, LoginOptions options) {
        requestURSLogin(account, password, options, null);
    }

    /**
     * The options and captcha are ignored here, so alreadyMD5Password and encryptPassword change
     * nothing, and nothing is sent over the network, unlike the real SDK, which checks the account
     * with the URS service.
     */
    public void requestURSLogin(String account, String password, LoginOptions options, URSCaptchaConfiguration captcha) {
        if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
            URSdk.deliverError(callback, URSAPI.LOGIN, new URSException(URSException.BUSINESS, 412, "账号或密码为空"), null);
            return;
        }
        String id = account.trim().toLowerCase(Locale.ROOT);
        String token = digest(product + ":" + id + ":" + password);
        URSdk.deliverSuccess(callback, URSAPI.LOGIN, id, () -> URSdk.getConfig(product).signIn(id, token));
    }

    public void requestLogout() {
        URSdk.deliverSuccess(callback, URSAPI.LOGOUT, null, () -> URSdk.getConfig(product).signIn(null, null));
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
