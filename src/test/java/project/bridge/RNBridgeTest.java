/*
 * Calls the RNBridge native module the way JavaScript would, taking it from the React context of
 * the running MainApplication. Each test checks the visible effects of the calls: window flags,
 * stored login data, emitted events, started Intents, broadcasts, toasts, tracked events and share
 * requests. setUp resets the backend and opens an RnInNativeActivity so the module has a current
 * activity to act on. A started screen lands on either the application's queue or that activity's
 * queue, so next checks both. Separate tests cover the custom web view manager and the web view
 * screen.
 */
package project.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import backend.StandInBackend;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.netease.mobidroid.DATracker;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.wisdom.dzapp.MainApplication;
import com.wisdom.dzapp.R;

import java.util.List;

import app.common.AppHelper;
import project.activity.LoginActivity;
import project.activity.PhotoGalleryActivity;
import project.activity.RnInNativeActivity;
import project.util.CustomWebViewManager;
import ray.toolkit.pocketx.activity.WebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import support.Wait;

/** Plays the JavaScript side: the module comes from the running app's React context. */
@RunWith(RobolectricTestRunner.class)
public class RNBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Context of the React instance already running in the app; the login test also reads its
     * emitted events.
     */
    private ReactApplicationContext reactContext;
    private RNBridge bridge;
    /**
     * The activity the bridge reaches through getCurrentActivity; setUp asserts the two match.
     */
    private Activity current;

    @Before
    public void setUp() {
        // start returns the shared backend, and reset clears whatever earlier tests set on it.
        StandInBackend.start().reset();
        reactContext = ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        bridge = reactContext.getNativeModule(RNBridge.class);
        RnInNativeActivity.start(app, "my", null, false);
        // Built from the Intent that start queued and then set up, so it becomes the React
        // context's current activity.
        current = Robolectric.buildActivity(RnInNativeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(current, reactContext.getCurrentActivity());
    }

    private Intent next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Falls back to the activity's queue when the application queue is empty. It returns null
        // when neither queue has an Intent, which the gallery checks rely on.
        return intent != null ? intent : shadowOf(current).getNextStartedActivity();
    }

    @Test
    public void statusBarCallsSetTheWindowFlags() {
        bridge.changeStatusBar(true);
        // Exact system UI visibility values are compared, so any extra or missing flag fails.
        assertEquals(9472, current.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue((current.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        bridge.changeStatusBar(false);
        assertEquals(1280, current.getWindow().getDecorView().getSystemUiVisibility());
        bridge.setStatusBarHideState(true);
        // Fullscreen is checked by masking, because other window flags may also be set.
        assertTrue((current.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        bridge.setStatusBarHideState(false);
        assertEquals(0, current.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void loginCalls() {
        bridge.startLogin();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

        AppHelper.setLoginInfo("{\"playerId\":3}");
        AppHelper.setLoginType("netease");
        WritableMap[] answer = new WritableMap[1];
        // The callback runs before getUserLoginInfo returns, so the one-slot array holds the map
        // right after the call.
        bridge.getUserLoginInfo(args -> answer[0] = (WritableMap) args[0]);
        assertEquals("netease", answer[0].getString("loginType"));
        assertEquals("{\"playerId\":3}", answer[0].getString("loginParam"));

        DATracker.getInstance().getPeople().setAccount("someone");
        // Logging out clears both stored login values, resets the tracker account to an empty
        // string and emits logOut as the last event.
        bridge.startLogOut();
        assertNull(AppHelper.getLoginInfo());
        assertNull(AppHelper.getLoginType());
        assertEquals("", DATracker.getInstance().getPeople().getAccount());
        List<ReactContext.EmittedEvent> events = reactContext.getEmittedEvents();
        assertEquals("logOut", events.get(events.size() - 1).data);

        AppHelper.setLoginInfo("{\"playerId\":3}");
        int emitted = reactContext.getEmittedEvents().size();
        // deleteUserLoginInfo only clears the stored info: after settling, the emitted event count
        // must be unchanged.
        bridge.deleteUserLoginInfo();
        Wait.settle();
        assertNull(AppHelper.getLoginInfo());
        assertEquals(emitted, reactContext.getEmittedEvents().size());
    }

    @Test
    public void screenAndToolCalls() {
        // Raising the latest version code to 5 makes checkVersion show the update dialog;
        // Wait.until polls because the reply arrives asynchronously.
        StandInBackend.start().setLatestVersionCode(5);
        bridge.checkVersion();
        Wait.until("the update dialog", () -> ShadowAlertDialog.getLatestDialog() != null);

        bridge.exam();
        assertEquals("project.etiquetteTest.EtiquetteTestActivity", next().getComponent().getClassName());
        // The photo picker is started for a result with request code 101 and the requested number
        // in the count extra.
        bridge.imagesSelected(3);
        org.robolectric.shadows.ShadowActivity.IntentForResult album = shadowOf(current).getNextStartedActivityForResult();
        assertEquals(3, album.intent.getIntExtra("count", 0));
        assertEquals(101, album.requestCode);
        // Cleared so that next does not pick up a leftover application Intent in place of the
        // screens started below.
        shadowOf(app).clearNextStartedActivities();
        // The module name and JSON params are passed through as extras unchanged.
        bridge.startNative("detail", "{\"id\":1}", true);
        Intent nativeScreen = next();
        assertEquals("detail", nativeScreen.getStringExtra("moduleName"));
        assertEquals("{\"id\":1}", nativeScreen.getStringExtra("params"));
        bridge.startWebView("帮助", "https://cdn.example/help.html");
        Intent web = next();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("帮助", web.getStringExtra("title"));
        assertEquals("https://cdn.example/help.html", web.getStringExtra("url"));

        // Tab switching is sent as a broadcast, so the last recorded broadcast carries the tabId.
        bridge.switchAppTabBar("rank");
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("rank", broadcasts.get(broadcasts.size() - 1).getStringExtra("tabId"));

        // The JSON array is parsed into the IMG_URLS string array, here two entries, with the
        // index passed as POSITION.
        bridge.toPhotoGalleryActivity(1, "[\"https://cdn.example/a.png\",\"https://cdn.example/b.png\"]");
        Intent gallery = next();
        assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, gallery.getStringArrayExtra("IMG_URLS").length);
        assertEquals(1, gallery.getIntExtra("POSITION", 0));
        // An empty string, malformed JSON or an empty array all start nothing, so next returns
        // null from both queues.
        bridge.toPhotoGalleryActivity(0, "");
        bridge.toPhotoGalleryActivity(0, "[not json");
        bridge.toPhotoGalleryActivity(0, "[]");
        assertNull(next());

        bridge.toast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        // The JSON properties become the event's property map.
        bridge.track("open_map", "{\"map\":\"dota\"}");
        List<DATracker.Event> queued = DATracker.getInstance().getQueuedEvents();
        assertEquals("open_map", queued.get(queued.size() - 1).name);
        assertEquals("dota", queued.get(queued.size() - 1).properties.get("map"));
        int count = queued.size();
        // Malformed properties drop the whole event, so the queue size stays the same.
        bridge.track("open_map", "{broken");
        assertEquals(count, DATracker.getInstance().getQueuedEvents().size());
    }

    /**
     * Registers a package with Robolectric's package manager so the share code finds that app
     * installed, with the version given as a long version code.
     */
    private PackageInfo install(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** The request that reached WeChat: the SDK starts WeChat's entry screen with it. */
    private SendMessageToWX.Req wechatRequest() {
        Intent intent = next();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", intent.getComponent().getClassName());
        // Rebuilding the request from the extras reads back the fields the SDK wrote.
        return new SendMessageToWX.Req(intent.getExtras());
    }

    @Test
    public void sharingReachesEachPlatform() {
        // With no image URL given, the QQ share below carries a local image path ending in
        // _share_pic.png; external storage is marked mounted first.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        install("com.tencent.mobileqq", 1);
        install("com.sina.weibo", 10400);
        // WeChat, signed as the SDK checks it.
        install("com.tencent.mm", 1).signatures = new Signature[] {new Signature((String) ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};

        // Each share call is checked through the Intent it starts, popped in order by next.
        bridge.shareFromApp("qq", "标题", "摘要", null, "https://cdn.example/share");
        Intent qq = next();
        assertEquals("com.tencent.mobileqq.action.SHARE_TO_QQ", qq.getAction());
        assertEquals("标题", qq.getStringExtra("title"));
        assertEquals("摘要", qq.getStringExtra("summary"));
        assertEquals("https://cdn.example/share", qq.getStringExtra("targetUrl"));
        assertTrue(String.valueOf(qq.getSerializableExtra("imageUrl")).endsWith("_share_pic.png"));

        // Qzone gets the image URL inside a string list, unlike the single value QQ gets.
        bridge.shareFromApp("qzone", "标题", "摘要", "https://cdn.example/i.png", "https://cdn.example/share");
        Intent qzone = next();
        assertEquals("com.tencent.mobileqq.action.SHARE_TO_QZONE", qzone.getAction());
        assertEquals("https://cdn.example/i.png", qzone.getStringArrayListExtra("imageUrl").get(0));

        bridge.shareFromApp("weibo", "标题", "摘要", null, "https://cdn.example/share");
        Intent weibo = next();
        assertEquals("com.sina.weibo", weibo.getPackage());
        // The Weibo text joins summary and URL with two spaces; the title is not part of it.
        assertEquals("摘要  https://cdn.example/share", weibo.getStringExtra("text"));
        assertTrue(weibo.hasExtra("image"));

        // Copy link puts only the URL on the clipboard and confirms with a toast.
        bridge.shareFromApp("copylink", "标题", "摘要", null, "https://cdn.example/share");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://cdn.example/share", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制链接到剪贴板", ShadowToast.getTextOfLatestToast());

        // wechat maps to the session scene and moments to the timeline scene; both share the URL
        // as a web page object.
        bridge.shareFromApp("wechat", "标题", "摘要", null, "https://cdn.example/share");
        SendMessageToWX.Req wechat = wechatRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, wechat.scene);
        assertEquals("标题", wechat.message.title);
        assertEquals("摘要", wechat.message.description);
        assertEquals("https://cdn.example/share", ((WXWebpageObject) wechat.message.mediaObject).webpageUrl);
        bridge.shareFromApp("moments", "标题", "摘要", null, "https://cdn.example/share");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, wechatRequest().scene);
    }

    @Test
    public void customWebViewManager() {
        // The first registered view manager is expected to be the custom web view manager.
        CustomWebViewManager manager = (CustomWebViewManager) reactContext.getViewManagers().get(0);
        assertEquals("RCTCustomWebView", manager.getName());
        WebView view = manager.createViewInstance(new ThemedReactContext(reactContext, current));
        // setProperty applies a React prop by name, as a render from JavaScript would.
        manager.setProperty(view, "blockNetworkImage", true);
        assertTrue(view.getSettings().getBlockNetworkImage());
        manager.setProperty(view, "scrollEnabled", true);
        assertTrue(view.isFocusable());
        // Disabling scroll clears both focusable and focusable-in-touch-mode.
        manager.setProperty(view, "scrollEnabled", false);
        assertFalse(view.isFocusable());
        assertFalse(view.isFocusableInTouchMode());
    }

    @Test
    public void webViewScreen() {
        WebviewActivity.start(app, "帮助", "https://cdn.example/help.html");
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, next()).setup().get();
        WebView view = web.findViewById(R.id.urs_webview);
        // The screen loads the url extra into its WebView, shows the title in its header and never
        // allows mixed content.
        assertEquals("https://cdn.example/help.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("帮助", ((TextView) web.findViewById(R.id.qr_text_title)).getText().toString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

        // Back navigates inside the WebView while it can go back, and finishes the screen only
        // when it cannot.
        shadowOf(view).setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(view).setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://cdn.example/contact/sms:10086");
        Intent sms = next();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:10086", sms.getData().toString());
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
