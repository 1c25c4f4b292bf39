/*
 * Shares to Weibo through the Weibo SDK. The constructor stores the data, then creates the API
 * object for the activity and registers the app. share() first asks whether the installed app
 * supports the API: if so, a reported level of 10351 or more gets a multi-message with text and
 * image, a lower level gets a single message carrying only one of them, and without support only a
 * toast is shown.
 */
package app.share.platform;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import app.share.core.ShareTask;
import app.share.data.ShareData;

/**
 * 微博分享
 */
public class WeiboShare extends ShareTask{

    private IWeiboShareAPI weiboApi;
    private Activity activity = null;

    public WeiboShare(Activity activity, ShareData data) {
        setData(data);
        initWeibo(activity);
    }

    private void initWeibo(Activity activity) {
        this.activity = activity;
        weiboApi = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
        weiboApi.registerApp();
    }

    /**
     * build image object, falling back to the thumb bitmap
     */
    private ImageObject buildImageObject() {

        // Prefers the full image and falls back to the thumbnail; with neither, null is returned,
        // which leaves the multi-message without an image object.
        Bitmap shareImageBitmap = null;
        if (getImageBitmap() == null) {
            shareImageBitmap = getThumbBitmap();
        } else {
            shareImageBitmap = getImageBitmap();
        }
        if(shareImageBitmap == null){
            return null;
        }
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(shareImageBitmap);
        return imageObject;
    }

    private TextObject buildTextObject() {
        TextObject textObject = new TextObject();
        // The post text is the summary, two spaces and the URL, e.g. summary "Hi" and url "u" give
        // "Hi  u".
        textObject.text = getSummary() + "  " + getUrl();
        return textObject;
    }

    private void sendMultiMessage() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = buildTextObject();
        weiboMessage.imageObject = buildImageObject();

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        weiboApi.sendRequest(activity, request);
    }

    private void sendSingleMessage() {
        WeiboMessage weiboMessage = new WeiboMessage();
        // A single message holds one media object, so an image bitmap wins over the text; a
        // thumbnail alone does not select the image here.
        if ( getImageBitmap() != null) {
            weiboMessage.mediaObject = buildImageObject();
        } else {
            weiboMessage.mediaObject = buildTextObject();
        }
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        weiboApi.sendRequest(activity, request);
    }

    @Override
    public void share() {
        if (weiboApi.isWeiboAppSupportAPI()) {
            int supportApi = weiboApi.getWeiboAppSupportAPI();
            if (supportApi >= 10351 ) {
                sendMultiMessage();
            } else {
                sendSingleMessage();
            }
        } else {
            Toast.makeText(activity, "weibosdk_demo_not_support_api_hint", Toast.LENGTH_SHORT).show();
        }
    }
}
