/*
 * Intercepts errors of type URSException.IO: handle passes the API, code and extra to Trace.p and
 * returns true for every call, whatever API or code arrives; context, type and description go
 * unread.
 */
package app.errorhandler;

import android.content.Context;

import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSErrorHandler;
import com.netease.loginapi.expose.URSException;
import com.netease.loginapi.util.Trace;

public class IoErrorHandler implements URSErrorHandler {
    @Override
    public boolean handle(Context context, URSAPI api, int type, int code, String description, Object extra) {
        Trace.p(IoErrorHandler.class, "错误被拦截：[%s] IO Error:%s, %s", api, code, extra);
        return true;
    }

    @Override
    public int getErrorType() {
        return URSException.IO;
    }
}
