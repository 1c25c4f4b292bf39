/*
 * Holds the output handler, current activity and screenshot file that proxies share.
 */
package com.netease.mobidroid.visual.proxy;

import android.app.Activity;
import android.os.Handler;

public class ProxyContext {

    public Handler handler;

    public Activity activity;

    public String screenshotPath;

}
