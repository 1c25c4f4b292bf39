/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). The result of a call: onError's code is the
 * error type (URSException), errcode the error's own code.
 */
package com.netease.loginapi.expose;

public interface URSAPICallback {
    void onSuccess(URSAPI api, Object rsp, Object extra);

    void onError(URSAPI api, int code, int errcode, String errdesc, Object data, Object extra);
}
