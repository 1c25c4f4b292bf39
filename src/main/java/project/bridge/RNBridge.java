/*
 * Exposes native actions to React Native JavaScript under the module name RNBridge, where each
 * @ReactMethod runs one native step such as changing the current activity's window, starting a
 * screen, sharing, logging in or out, or sending analytics. Most methods act through the
 * ReactApplicationContext kept from construction and do nothing when it is null. The only value
 * returned directly goes through the callback in getUserLoginInfo. A logout is pushed back to
 * JavaScript as an onLoginStatusChange event.
 */
package project.bridge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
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

    public RNBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    // Makes the status bar transparent over the content; lightStatusBar switches to dark status bar icons.
    @ReactMethod
    public void changeStatusBar(boolean lightStatusBar) {
        if (context != null) {
            Activity currentActivity = context.getCurrentActivity();
            if (currentActivity != null) {
                Window window = currentActivity.getWindow();
                // setStatusBarColor has no visible effect while FLAG_TRANSLUCENT_STATUS is set, so
                // the flag is cleared first.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    // From API 28 on, this lets content extend into a display cutout along the
                    // short edges, so the layout stays under a notched status bar.
                    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(attributes);
                }
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so on older devices
                // lightStatusBar is ignored and both branches set the same flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (lightStatusBar) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                // Without this flag the window does not draw its own system bar background, and
                // the transparent colour below would be ignored.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Content drawn behind the status bar shows through.
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    @ReactMethod
    public void checkVersion() {
        if (context != null) {
            // The current activity is passed without a null check here, unlike changeStatusBar.
            AppHelper.checkVersion(context.getCurrentActivity(), "other");
        }
    }

    @ReactMethod
    public void deleteUserLoginInfo() {
        // Clears the stored login and asks the URS SDK to log out. Unlike startLogOut, it neither
        // resets the analytics account nor sends onLoginStatusChange.
        AppHelper.clearLoginInfo();
        URSdk.attach(null).requestLogout();
    }

    @ReactMethod
    public void exam() {
        if (context != null) {
            EtiquetteTestActivity.start(context);
        }
    }

    @ReactMethod
    public void getUserLoginInfo(Callback callback) {
        String loginParam = AppHelper.getLoginInfo();
        String loginType = AppHelper.getLoginType();
        // The callback is invoked exactly once with both keys present, holding whatever AppHelper
        // returns. The callback itself is not null-checked.
        WritableMap map = Arguments.createMap();
        map.putString("loginType", loginType);
        map.putString("loginParam", loginParam);
        callback.invoke(map);
    }

    @ReactMethod
    public void imagesSelected(int count) {
        if (context != null) {
            AppHelper.selectImages(context.getCurrentActivity(), count);
        }
    }

    @ReactMethod
    public void setStatusBarHideState(boolean hide) {
        if (context != null) {
            Activity currentActivity = context.getCurrentActivity();
            if (currentActivity != null) {
                // FLAG_FULLSCREEN hides the status bar, and clearing it brings the bar back. Both
                // calls act on the window of whichever activity is current.
                if (hide) {
                    currentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }

    @ReactMethod
    public void shareFromApp(String shareType, String title, String summary, String imageUrl, String url) {
        if (context != null) {
            // The thumbnail is always the bundled app icon, decoded and compressed on every call.
            // The image at imageUrl is passed separately and is not used for the thumbnail.
            Bitmap thumb = ShareUtils.compressBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon), 15.0d);
            ShareData shareData = new ShareData();
            shareData.title = title;
            shareData.summary = summary;
            shareData.imageUrl = imageUrl;
            shareData.thumbBitmap = thumb;
            shareData.url = url;
            ShareHelper.share(this.context, shareType, shareData);
        }
    }

    @ReactMethod
    public void startLogOut() {
        // The order is: clear the local login, log out of the SDK, and reset the analytics account
        // to an empty string. These steps run even when context is null, and only the event to
        // JavaScript depends on it.
        AppHelper.clearLoginInfo();
        URSdk.attach(null).requestLogout();
        DATracker.getInstance().getPeople().setAccount("");
        if (context != null) {
            AppHelper.sendEvent(context, "onLoginStatusChange", "logOut");
        }
    }

    @ReactMethod
    public void startLogin() {
        // context is passed without a null check, and the second argument is always null here.
        LoginActivity.launch(this.context, null);
    }

    @ReactMethod
    public void startNative(String moduleName, String params, Boolean lightStatusBar) {
        if (context != null) {
            // lightStatusBar is a boxed Boolean, so JavaScript may send null. It is forwarded as
            // is.
            RnInNativeActivity.start(context, moduleName, params, lightStatusBar);
        }
    }

    @ReactMethod
    public void startWebView(String title, String url) {
        if (context != null) {
            WebviewActivity.start(context, title, url);
        }
    }

    @ReactMethod
    public void switchAppTabBar(String tabId) {
        // Unlike most methods here, this one does not check context for null before sending the
        // broadcast.
        AppHelper.sendTabSwitchBroadcast(this.context, tabId);
    }

    @ReactMethod
    public void toPhotoGalleryActivity(int position, String imagesJson) {
        if (context != null && !StringUtils.isEmpty(imagesJson)) {
            try {
                // Gson returns null for the JSON literal null, which is why the list is checked
                // before use. Malformed JSON throws and is caught below.
                ArrayList<String> images = new Gson().fromJson(imagesJson, new TypeToken<ArrayList<String>>() {
                }.getType());
                if (images != null) {
                    // An empty JSON array gives a zero-length array, so the gallery is not
                    // launched. position is forwarded unchanged.
                    String[] imgUrls = images.toArray(new String[images.size()]);
                    if (imgUrls != null && imgUrls.length > 0) {
                        PhotoGalleryActivity.launch(this.context, position, imgUrls);
                    }
                }
            } catch (Exception e) {
                // Parse failures are only printed, and JavaScript gets no error back.
                e.printStackTrace();
            }
        }
    }

    @ReactMethod
    public void toast(String message) {
        if (context != null) {
            ToastUtils.show(context, message);
        }
    }

    @ReactMethod
    public void track(String eventName, String paramsJson) {
        if (this.context != null && eventName != null) {
            // When paramsJson is null or empty, the event is tracked without properties. An empty
            // eventName is then skipped.
            if (StringUtils.isEmpty(paramsJson)) {
                if (!StringUtils.isEmpty(eventName)) {
                    DATracker.getInstance().trackEvent(eventName);
                }
                return;
            }
            try {
                // For example, paramsJson {"page":"home"} becomes a one-entry map sent with the
                // event. When paramsJson is present, eventName is checked only for null.
                DATracker.getInstance().trackEvent(eventName, new Gson().fromJson(paramsJson, new TypeToken<Map<String, String>>() {
                }.getType()));
            } catch (Exception e) {
                // A malformed paramsJson drops the event entirely and only prints the exception.
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this string, so renaming it breaks every caller on
        // that side.
        return "RNBridge";
    }
}
