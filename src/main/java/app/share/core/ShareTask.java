/*
 * Abstract base for one share action: a subclass stores a ShareData through setData, as each shown
 * subclass does in its constructor, and its share() reads the request through the protected
 * getters, which return the matching fields unchanged. The base keeps no other state, so one task
 * instance serves one data object.
 */
package app.share.core;

import android.graphics.Bitmap;

import app.share.data.ShareData;

import netease.ssapp.share.shareEnum.SendTo;

/**
 * 分享任务
 */
public abstract class ShareTask {
    /**
     * Every getter reads this field directly, so setData must run before share(), or
     * share() throws NullPointerException.
     */
    private ShareData data;

    protected void setData(ShareData data) {
        this.data = data;
    }

    protected String getSummary() {
        return data.summary;
    }

    protected SendTo getSendTo() {
        return data.sendTo;
    }

    protected Bitmap getThumbBitmap() {
        return data.thumbBitmap;
    }

    protected String getImageUrl() {
        return data.imageUrl;
    }

    protected String getTitle() {
        return data.title;
    }

    protected String getUrl() {
        return data.url;
    }

    protected String getImagePath() {
        return data.imagePath;
    }

    protected Bitmap getImageBitmap() {
        return data.imageBitmap;
    }

    public abstract void share();
}
