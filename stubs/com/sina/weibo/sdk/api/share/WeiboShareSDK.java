/*
 * Stand-in for the old Weibo share SDK (not served): a message is handed to the Weibo app
 * (package com.sina.weibo) as an intent; its API level is the installed app's version code. Makes the API.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public final class WeiboShareSDK {
    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI(context, appKey);
    }
}
