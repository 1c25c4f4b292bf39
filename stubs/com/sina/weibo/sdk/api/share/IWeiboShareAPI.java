/*
 * Stand-in for the old Weibo share SDK (not served): a message is handed to the Weibo app
 * (package com.sina.weibo) as an intent; its API level is the installed app's version code.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;

public class IWeiboShareAPI {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";

    private final Context context;
    private final String appKey;
    private boolean registered;

    IWeiboShareAPI(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    public boolean registerApp() {
        registered = true;
        return true;
    }

    public boolean isWeiboAppSupportAPI() {
        return getWeiboAppSupportAPI() > 0;
    }

    /** The installed Weibo app's version code, or -1 without it. */
    public int getWeiboAppSupportAPI() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return (int) info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
        return send(activity, request.transaction, request.multiMessage.textObject, request.multiMessage.imageObject);
    }

    public boolean sendRequest(Activity activity, SendMessageToWeiboRequest request) {
        Object media = request.message.mediaObject;
        return send(activity, request.transaction, media instanceof TextObject ? (TextObject) media : null,
                media instanceof ImageObject ? (ImageObject) media : null);
    }

    private boolean send(Activity activity, String transaction, TextObject text, ImageObject image) {
        if (!registered || !isWeiboAppSupportAPI()) {
            return false;
        }
        Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE)
                .putExtra("appKey", appKey).putExtra("transaction", transaction);
        if (text != null) {
            intent.putExtra("text", text.text);
        }
        if (image != null && image.bitmap != null) {
            intent.putExtra("image", image.bitmap);
        }
        activity.startActivity(intent);
        return true;
    }
}
