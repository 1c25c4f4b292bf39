/*
 * Stand-in for the old Weibo share SDK (not served): a message is handed to the Weibo app
 * (package com.sina.weibo) as an intent; its API level is the installed app's version code. A single-message request.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest {
    public String transaction;
    public WeiboMessage message;
}
