/*
 * Dispatches a share by type string to a single platform sharer and writes sendTo into the
 * caller's ShareData before handing it over, so the caller's object is changed. WeChat and the
 * clipboard take the context as given, while QQ and Weibo need an Activity resolved by activityOf.
 * A null type returns before data is touched.
 */
package app.common;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactContext;

import app.share.data.ShareData;
import app.share.platform.ClipboardShare;
import app.share.platform.QqShare;
import app.share.platform.WeChatShare;
import app.share.platform.WeiboShare;
import netease.ssapp.share.shareEnum.SendTo;

/**
 * Shares to the platform the React side names: "wechat" (a friend), "moments", "qq" (a friend),
 * "qzone", "weibo" or "copylink". The share type also sets data.sendTo. Other types share nothing.
 */
public final class ShareHelper {

    public static final String WECHAT = "wechat";
    public static final String MOMENTS = "moments";
    public static final String QQ = "qq";
    public static final String QZONE = "qzone";
    public static final String WEIBO = "weibo";
    public static final String COPY_LINK = "copylink";

    private ShareHelper() {
    }

    public static void share(Context context, String shareType, ShareData data) {
        if (shareType == null) {
            return;
        }
        switch (shareType) {
            case WECHAT:
            case MOMENTS:
                // Example: "moments" sets CIRCLE and "wechat" sets FRIEND, and both go to the same
                // WeChat sharer.
                data.sendTo = MOMENTS.equals(shareType) ? SendTo.CIRCLE : SendTo.FRIEND;
                new WeChatShare(context, data).share();
                break;
            case QQ:
            case QZONE:
                data.sendTo = QZONE.equals(shareType) ? SendTo.CIRCLE : SendTo.FRIEND;
                new QqShare(activityOf(context), data).share();
                break;
            case WEIBO:
                // Weibo always uses CIRCLE, whatever sendTo held before.
                data.sendTo = SendTo.CIRCLE;
                new WeiboShare(activityOf(context), data).share();
                break;
            case COPY_LINK:
                // Copying the link leaves data.sendTo as it was.
                new ClipboardShare(context, data).share();
                break;
            default:
                break;
        }
    }

    /** QQ and Weibo share from a screen: the React side's current one, or the context itself. */
    private static Activity activityOf(Context context) {
        if (context instanceof ReactContext) {
            // getCurrentActivity returns null when no React screen is attached.
            return ((ReactContext) context).getCurrentActivity();
        }
        // A context that is neither a ReactContext nor an Activity makes this cast throw
        // ClassCastException.
        return (Activity) context;
    }
}
