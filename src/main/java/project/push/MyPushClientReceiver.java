/*
 * Handles push client callbacks. Incoming notifications have foreground display forced on before
 * the default handling runs. A new device id is subscribed through `AppHelper` and kept in
 * `PushRegistrationHolder`.
 */
package project.push;

import android.content.Context;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

import app.common.AppHelper;


public class MyPushClientReceiver extends PushClientReceiver{

    public static final String TAG = "NGPush_" + MyPushClientReceiver.class.getSimpleName();

    @Override
    public void onReceiveNotifyMessage(Context context, NotifyMessage notifyMessage) {
        Log.i(TAG, "onReceiveNotifyMessage");
        Log.d(TAG, "notifyMessage=" + notifyMessage);
        // Set before the superclass call so that the default handling of this message sees it.
        setForceShowMsgOnFront(true);
        super.onReceiveNotifyMessage(context, notifyMessage);
    }

    @Override
    public void onGetNewDevId(Context context, String devId) {
        Log.d(TAG, "onGetNewDevId");
        Log.d(TAG, "regId:" + devId);
        // A null id skips both the subscription and the store, so `registrationId` keeps its old
        // value.
        if (devId != null) {
            AppHelper.subscribePush(context,devId,null,null);
            PushRegistrationHolder.registrationId=devId;
        }
    }

}
