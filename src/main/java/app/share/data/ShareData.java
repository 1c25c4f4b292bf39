/*
 * Mutable holder for what to share and where; sendTo starts as FRIEND and every other field starts
 * null.
 */
package app.share.data;

import android.graphics.Bitmap;

import netease.ssapp.share.shareEnum.SendTo;

/**
 * 分享数据
 */
public class ShareData {
    public SendTo sendTo = SendTo.FRIEND;
    public String url;
    public Bitmap thumbBitmap;
    public Bitmap imageBitmap;
    public String imagePath;
    public String imageUrl;
    public String title;
    public String summary;
}
