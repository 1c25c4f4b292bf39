package project.bridge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.loginapi.URSdk;
import com.netease.mobidroid.DATracker;
import com.wisdom.dzapp.R;

import app.share.data.ShareData;
import app.share.util.ShareUtils;
import app.core.common.ui.util.StringUtils;
import app.core.common.ui.util.ToastUtils;

import app.common.AppHelper;
import app.common.ShareHelper;

import java.util.ArrayList;
import java.util.Map;

import project.activity.LoginActivity;
import project.activity.PhotoGalleryActivity;
import project.activity.RnInNativeActivity;
import ray.toolkit.pocketx.activity.WebviewActivity;
import project.etiquetteTest.EtiquetteTestActivity;

public class RNBridge extends ReactContextBaseJavaModule {
    public static final String ACTION_SWITCH_APP_TABBAR = "ACTION_SWITCH_APP_TABBAR";
    private ReactApplicationContext context;

    public RNBridge(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        this.context = reactApplicationContext;
    }

    // Makes the status bar transparent over the content; lightStatusBar switches to dark status bar icons.
    @ReactMethod
    public void changeStatusBar(boolean lightStatusBar) {
        ReactContext reactContext = this.context;
        if (reactContext != null) {
            Activity currentActivity = reactContext.getCurrentActivity();
            if (currentActivity != null) {
                Window window = currentActivity.getWindow();
                window.clearFlags(67108864);
                // layoutInDisplayCutoutMode exists only from API 28, which is why the version
                // check is needed.
                if (Build.VERSION.SDK_INT >= 28) {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.layoutInDisplayCutoutMode = 1;
                    window.setAttributes(attributes);
                }
                // Below API 23, lightStatusBar has no effect because the value used there matches
                // the false branch.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (lightStatusBar) {
                        window.getDecorView().setSystemUiVisibility(9472);
                    } else {
                        window.getDecorView().setSystemUiVisibility(1280);
                    }
                } else {
                    window.getDecorView().setSystemUiVisibility(1280);
                }
                window.addFlags(Integer.MIN_VALUE);
                // Color 0 is fully transparent ARGB, so content drawn behind the status bar shows
                // through.
                window.setStatusBarColor(0);
            }
        }
    }

    @ReactMethod
    public void checkVersion() {
        ReactContext reactContext = this.context;
        if (reactContext != null) {
            // The current activity is passed on as is, and it may be null when no activity is in
            // front.
            AppHelper.checkVersion(reactContext.getCurrentActivity(), "other");
        }
    }

    @ReactMethod
    public void deleteUserLoginInfo() {
        // These are the same clearing steps as startLogOut. This method does not reset the tracker
        // account and does not notify JS with onLoginStatusChange.
        AppHelper.clearLoginInfo();
        URSdk.attach(null).requestLogout();
        AppHelper.setLoginInfo((String) null);
        AppHelper.setLoginType(null);
    }

    @ReactMethod
    public void exam() {
        ReactApplicationContext reactApplicationContext = this.context;
        if (reactApplicationContext != null) {
            EtiquetteTestActivity.start(reactApplicationContext);
        }
    }

    @ReactMethod
    public void getUserLoginInfo(Callback callback) {
        String loginParam = AppHelper.getLoginInfo();
        String loginType = AppHelper.getLoginType();
        WritableMap map = Arguments.createMap();
        map.putString("loginType", loginType);
        map.putString("loginParam", loginParam);
        // Both keys are always present. A React Native Callback may be invoked only once, and this
        // is its single use.
        callback.invoke(map);
    }

    @ReactMethod
    public void imagesSelected(int count) {
        ReactContext reactContext = this.context;
        if (reactContext != null) {
            AppHelper.selectImages(reactContext.getCurrentActivity(), count);
        }
    }

    @ReactMethod
    public void setStatusBarHideState(boolean hide) {
        ReactContext reactContext = this.context;
        if (reactContext != null) {
            Activity currentActivity = reactContext.getCurrentActivity();
            if (currentActivity != null) {
                if (hide) {
                    // Passing the same bit as value and mask sets only that bit. clearFlags below
                    // removes the same bit, so the two branches are exact opposites.
                    currentActivity.getWindow().setFlags(1024, 1024);
                } else {
                    currentActivity.getWindow().clearFlags(1024);
                }
            }
        }
    }

    @ReactMethod
    public void shareFromApp(String shareType, String title, String summary, String imageUrl, String url) {
        ReactApplicationContext reactApplicationContext = this.context;
        if (reactApplicationContext != null) {
            // The thumbnail is always the app icon, decoded and compressed on every call. imageUrl
            // travels separately and does not affect the thumbnail.
            Bitmap compressBitmap = ShareUtils.compressBitmap(BitmapFactory.decodeResource(reactApplicationContext.getResources(), R.mipmap.app_icon), 15.0d);
            ShareData shareData = new ShareData();
            shareData.title = title;
            shareData.summary = summary;
            shareData.imageUrl = imageUrl;
            shareData.thumbBitmap = compressBitmap;
            shareData.url = url;
            ShareHelper.share(this.context, shareType, shareData);
        }
    }

    @ReactMethod
    public void startLogOut() {
        AppHelper.clearLoginInfo();
        URSdk.attach(null).requestLogout();
        AppHelper.setLoginInfo((String) null);
        AppHelper.setLoginType(null);
        // The account is set to an empty string rather than keeping the previous user's value.
        DATracker.getInstance().getPeople().setAccount("");
        ReactApplicationContext reactApplicationContext = this.context;
        if (reactApplicationContext != null) {
            // JS listeners hear about the logout only when a context exists. Login state is
            // cleared either way.
            AppHelper.sendEvent(reactApplicationContext, "onLoginStatusChange", "logOut");
        }
    }

    @ReactMethod
    public void startLogin() {
        LoginActivity.launch(this.context, null);
    }

    @ReactMethod
    public void startNative(String str, String str2, Boolean bool) {
        ReactApplicationContext reactApplicationContext = this.context;
        if (reactApplicationContext != null) {
            RnInNativeActivity.start(reactApplicationContext, str, str2, bool);
        }
    }

    @ReactMethod
    public void startWebView(String str, String str2) {
        ReactApplicationContext reactApplicationContext = this.context;
        if (reactApplicationContext != null) {
            WebviewActivity.start(reactApplicationContext, str, str2);
        }
    }

    @ReactMethod
    public void switchAppTabBar(String str) {
        AppHelper.sendTabSwitchBroadcast(this.context, str);
    }

    @ReactMethod
    public void toPhotoGalleryActivity(int i, String imagesJson) {
        ReactApplicationContext reactApplicationContext = this.context;
        // Null or empty JSON launches nothing.
        if (reactApplicationContext != null && !StringUtils.isEmpty(imagesJson)) {
            try {
                ArrayList arrayList = (ArrayList) new Gson().fromJson(imagesJson, new TypeToken<ArrayList<String>>() {
                }.getType());
                if (arrayList != null) {
                    // An empty JSON array gives a zero-length array, so the gallery is not
                    // launched. i is forwarded unchanged.
                    String[] strArr = (String[]) arrayList.toArray(new String[arrayList.size()]);
                    if (strArr != null && strArr.length > 0) {
                        PhotoGalleryActivity.launch(this.context, i, strArr);
                    }
                }
            } catch (Exception e2) {
                // Malformed JSON ends here. The error is only printed, and JS gets no signal.
                e2.printStackTrace();
            }
        }
    }

    @ReactMethod
    public void toast(String message) {
        ReactApplicationContext reactApplicationContext = this.context;
        if (reactApplicationContext != null) {
            ToastUtils.show(reactApplicationContext, message);
        }
    }

    @ReactMethod
    public void track(String eventName, String paramsJson) {
        // A null eventName drops the call. An empty eventName is dropped only when paramsJson is
        // also empty.
        if (this.context != null && eventName != null) {
            if (StringUtils.isEmpty(paramsJson)) {
                if (!StringUtils.isEmpty(eventName)) {
                    DATracker.getInstance().trackEvent(eventName);
                }
                return;
            }
            try {
                // paramsJson must decode to a flat string-to-string object, for example
                // {"page":"home"}. If parsing fails, the event is not tracked at all.
                DATracker.getInstance().trackEvent(eventName, (Map<String, String>) new Gson().fromJson(paramsJson, new TypeToken<Map<String, String>>() {
                }.getType()));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public String getName() {
        // This must match the module name JS uses to look up this bridge.
        return "RNBridge";
    }
}
