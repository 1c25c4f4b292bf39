/*
 * Shares to a WeChat chat or to Moments through the WeChat open SDK. The constructor stores the
 * data, then creates and registers the API object; share() maps sendTo CIRCLE to the timeline
 * scene and FRIEND to the chat scene and builds one request, and any other sendTo sends nothing.
 */
package app.share.platform;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import im.yixin.sdk.util.BitmapUtil;

import java.io.IOException;

import app.core.common.util.ImageCompressor;
import app.share.core.ShareTask;
import app.share.data.ShareData;

import netease.ssapp.share.shareEnum.SendTo;

public class WeChatShare extends ShareTask{

    private IWXAPI wxApi;

    public WeChatShare(Context context, ShareData shareData) {
        setData(shareData);
        initWx(context);
    }

    private void initWx(Context context) {
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * 创建事务
     */
    private String createTransaction() {
        // The current time in milliseconds serves as the request's transaction id.
        return String.valueOf(System.currentTimeMillis());
    }
    @Override
    public void share() {
        if(getSendTo().equals(SendTo.CIRCLE)){
            sendToWx(SendMessageToWX.Req.WXSceneTimeline);
        }else if(getSendTo().equals(SendTo.FRIEND)){
            sendToWx(SendMessageToWX.Req.WXSceneSession);
        }
    }

    private void sendToWx(int shareType) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        // The message starts as a webpage message; an image bitmap replaces its media object with
        // compressed image data, and then the URL set below is no longer the media sent.
        WXMediaMessage message = new WXMediaMessage(webpageObject);
        // set image/url
        WXImageObject imageObject = null;
        if(getImageBitmap() != null){
            imageObject = new WXImageObject();
            try {
                imageObject.imageData = new ImageCompressor().compress(getImageBitmap(),200);
            } catch (IOException e) {
                e.printStackTrace();
            }
            message.mediaObject = imageObject;
        }
        if(getThumbBitmap() != null && !getThumbBitmap().isRecycled()){
            // The thumbnail is halved in each dimension before conversion, e.g. 300x200 becomes
            // 150x100; a recycled thumbnail is skipped.
            Bitmap thumb = Bitmap.createScaledBitmap(getThumbBitmap(),getThumbBitmap().getWidth()/2,
                    getThumbBitmap().getHeight()/2,true);
            message.thumbData = BitmapUtil.bmpToByteArray(thumb,true);
        }
        if(getUrl() != null){
            webpageObject.webpageUrl = getUrl();
        }
        // set title/description
        message.title = getTitle();
        message.description = getSummary();
        // build req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction();
        req.message = message;
        req.scene = shareType;
        // The request is handed to the WeChat app; no result is read here.
        wxApi.sendReq(req);
    }
}
