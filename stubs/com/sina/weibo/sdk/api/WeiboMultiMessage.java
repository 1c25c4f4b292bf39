/*
 * Stand-in for the old Weibo share SDK (not served): a message is handed to the Weibo app
 * (package com.sina.weibo) as an intent; its API level is the installed app's version code. A text with an image.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
