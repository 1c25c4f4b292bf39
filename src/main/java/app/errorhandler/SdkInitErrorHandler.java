package app.errorhandler;

import android.content.Context;

import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSErrorHandler;
import com.netease.loginapi.expose.URSException;
import com.netease.loginapi.util.Trace;

import app.core.common.ui.util.ToastUtils;

/**
 * Handles only SDK_INIT failures: logs them and shows a toast with the code.
 */
public class SdkInitErrorHandler implements URSErrorHandler{
    @Override
    public boolean handle(Context context, URSAPI ursapi, int errorType, int errorCode, String errorDesc, Object extra) {
        if (ursapi == URSAPI.SDK_INIT) {
            // Codes of 1000 and up with a description get it prefixed; anything else adds nothing.
            // The prefix is an argument, not part of the pattern, so a '%' in it shows as it is.
            String message = errorCode >= 1000 && errorDesc != null ? ("urs错误提示：" + errorDesc + "\r\n\r\n") : "";
            Trace.p(SdkInitErrorHandler.class, "SDK初始化失败[%s%s]%s", URSException.typeDescription(errorType), errorCode, extra);
            ToastUtils.show(context, "%s[%s]错误被拦截：SDK初始化失败%s@%s", message, "WILDCARD_EXCEPTION", extra, errorCode);
            return true;
        } else {
            // Other APIs are left unhandled by this handler.
            return false;
        }
    }

    @Override
    public int getErrorType() {
        return URSException.SDK_INIT_NO_PRODUCT | URSException.SDK_INIT_NO_CONTEXT | URSException.SDK_INIT_NOT_READY;
    }
}
