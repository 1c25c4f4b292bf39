/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). An application-wide handler, offered each error
 * whose type shares a bit with getErrorType() before the caller's callback; true swallows it.
 */
package com.netease.loginapi.expose;

import android.content.Context;

public interface URSErrorHandler {
    boolean handle(Context context, URSAPI api, int type, int code, String description, Object extra);

    int getErrorType();
}
