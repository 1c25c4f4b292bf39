/*
 * Sends the share data to QQ or Qzone through the Tencent SDK. The constructor binds the SDK
 * instance and activity before storing the data; share() then fills a Bundle, choosing an
 * image-only request when an image bitmap is present and a title, link and summary request
 * otherwise, and dispatches by sendTo. The inner listener reports cancel, success or error as a
 * toast on the same activity.
 */
package app.share.platform;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import app.share.core.ShareTask;
import app.share.data.ShareData;
import app.share.util.ShareUtils;

import netease.ssapp.share.shareEnum.SendTo;

/**
 * qq分享 （friend & circle ）
 */
public class QqShare extends ShareTask{

    private Activity activity;
    private Tencent tencent;
    String shareImagePath = "";

    public QqShare(Activity activity, ShareData data) {
        initTencent(activity);
        setData(data);
    }

    @Override
    public void share() {
        Bundle params = new Bundle();

        // With an image bitmap the request carries a local image file, taken from imagePath or
        // else from a PNG written by ShareUtils; a FRIEND share is sent at once, while any other
        // target falls through to the checks below.
        if(getImageBitmap() != null){
            params.putInt("req_type", 5);
            params.putInt("cflag", 2);

            if (getImagePath() != null) {
                params.putString("imageLocalUrl",getImagePath());
            } else {
                params.putString("imageLocalUrl", ShareUtils.saveBitmapToFile(activity,getImageBitmap()));
            }

            if(getSendTo().equals(SendTo.FRIEND)){
                tencent.shareToQQ(activity, params, new QqUiListener());
                return;
            }

        }else{
            params.putString("title", getTitle());
            params.putString("targetUrl", getUrl());
            params.putString("summary", getSummary());
            params.putString("appName", "appname");
        }

        // CIRCLE goes to Qzone with a one-item image URL list, using a fixed default URL when
        // imageUrl is null; a sendTo that is neither CIRCLE nor FRIEND sends nothing.
        if(getSendTo().equals(SendTo.CIRCLE)){
            ArrayList<String> imageUrls = new ArrayList<>();
            if (getImageUrl() != null) {
                imageUrls.add(getImageUrl());
            } else {
                imageUrls.add("https://www.163.com/");
            }
            params.putStringArrayList("imageUrl", imageUrls);
            tencent.shareToQzone(activity, params, new QqUiListener());
        }else if(getSendTo().equals(SendTo.FRIEND)){
            // For FRIEND the thumbnail, when present, is written to a file and that path is sent
            // as the image; otherwise the remote imageUrl is used.
            if (getThumbBitmap() != null) {
                shareImagePath = ShareUtils.saveBitmapToFile(activity, getThumbBitmap());
                params.putSerializable("imageUrl", shareImagePath);
            } else {
                params.putSerializable("imageUrl", getImageUrl());
            }
            tencent.shareToQQ(activity, params, new QqUiListener());
        }
    }

    /**
     * 分享结果监听器
     */
    private class QqUiListener implements IUiListener {
        @Override
        public void onCancel() {
            Toast.makeText(activity, "\u53d6\u6d88\u5206\u4eab", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object response) {
            Toast.makeText(activity, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError error) {
            Toast.makeText(activity, error.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private void initTencent(Activity activity) {
        this.activity = activity;
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID",this.activity);
    }
}
