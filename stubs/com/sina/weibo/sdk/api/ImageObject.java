/*
 * Stand-in for the old Weibo share SDK (not served): a message is handed to the Weibo app
 * (package com.sina.weibo) as an intent; its API level is the installed app's version code. An image.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
    public Bitmap bitmap;

    public void setImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
