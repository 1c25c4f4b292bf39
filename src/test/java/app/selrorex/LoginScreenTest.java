/*
 * Drives the login screens under Robolectric against the test backend and checks the whole outcome
 * of each flow. openLogin builds a LoginActivity from the Intent that LoginActivity.launch
 * actually starts. signInOnTheWebPage plays the Battle.net web sign-in, and assertLoggedIn checks
 * every effect of AccountApi.completeLogin. Tests open a fresh login screen whenever the previous
 * one has finished, and use Wait.until where the login reply comes back on another thread.
 */
package app.selrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import backend.StandInBackend;

import com.facebook.react.bridge.ReactContext;
import com.netease.loginapi.URSdk;
import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSException;
import com.netease.mobidroid.DATracker;
import com.wisdom.dzapp.MainApplication;
import com.wisdom.dzapp.R;

import java.util.List;

import app.common.AppHelper;
import project.activity.LoginActivity;
import project.activity.LoginNeteaseBindActivity;
import project.activity.RnInNativeActivity;
import project.push.PushRegistrationHolder;
import ray.toolkit.pocketx.activity.WebviewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import support.BackendTest;
import support.Screens;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends BackendTest {

    /**
     * The sign-in page the Battle.net tab must load first, and the base of the result URL built
     * from it.
     */
    private static final String LOGIN_URL = "https://account-gateway.example/battlenet/login";

    @Before
    public void setUp() {
        // completeLogin subscribes push under this id, so assertLoggedIn can look up the
        // subscription by "device-1".
        PushRegistrationHolder.registrationId = "device-1";
    }

    private LoginActivity openLogin(String from) {
        // Launching through the real entry point and replaying the started Intent keeps the from
        // extra as launch sets it.
        LoginActivity.launch(app, from);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private ReactContext reactContext() {
        // The app's current React context, whose emitted events record what completeLogin sent to
        // the React side.
        return ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /** Plays the web page: the sign-in lands on the result URL, whose body the page hands to the app. */
    private void signInOnTheWebPage(LoginActivity login, String code) throws Exception {
        WebView webView = login.findViewById(R.id.login_battle_fragment_webView);
        // The first page loaded must be the sign-in URL with a query.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(LOGIN_URL + "?"));
        String resultUrl = LOGIN_URL + "?code=" + code;
        // The body is fetched from the backend for the same URL, since Robolectric's WebView loads
        // no content itself.
        String body = Screens.fetch(resultUrl);
        webView.loadUrl(resultUrl);
        // onPageFinished is called by hand, as the WebView would call it. The client answers by
        // loading a javascript: URL that calls window.android.show.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, resultUrl);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.android.show"));
        // Loading the result URL again makes it the last loaded URL in place of the javascript:
        // one, before Screens.pageShows hands the fetched body to the page.
        webView.loadUrl(resultUrl);
        Screens.pageShows(webView, body);
    }

    /**
     * Checks each effect of completeLogin in turn: the stored login JSON, the login type, the last
     * React event and the push subscription.
     */
    private void assertLoggedIn(String type, int playerId) throws Exception {
        JSONObject info = new JSONObject(AppHelper.getLoginInfo());
        assertEquals(playerId, info.getInt("playerId"));
        assertEquals(type, AppHelper.getLoginType());
        List<ReactContext.EmittedEvent> events = reactContext().getEmittedEvents();
        assertEquals("onLoginStatusChange", events.get(events.size() - 1).name);
        assertEquals("logIn", events.get(events.size() - 1).data);
        // awaitRequests waits up to 10 000 ms for one subscribe request before the backend's map
        // from registration id to player id is read.
        assertTrue(backend.awaitRequests("POST /api/v1/push/subscribe", 1, 10_000));
        assertEquals(String.valueOf(playerId), backend.getPushSubscriptions().get("device-1"));
    }

    @Test
    public void tabsSettingsAndBack() {
        // With from "main" the screen opens on the Battle.net tab: fragment 0 is the
        // SelroRexFragment and its underline shows.
        LoginActivity login = openLogin("main");
        TextView battle = login.findViewById(R.id.login_activity_battle);
        TextView netease = login.findViewById(R.id.login_activity_netease);
        assertTrue(login.getSupportFragmentManager().getFragments().get(0) instanceof SelroRexFragment);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_activity_battle_line).getVisibility());

        netease.performClick();
        // idleMainLooper runs the work the click posted, so the tab switch is done before the
        // checks.
        ShadowLooper.idleMainLooper();
        // The selected tab's label is the larger one, and the NetEase fragment at index 1 is
        // shown.
        assertTrue(battle.getTextSize() < netease.getTextSize());
        assertEquals(View.GONE, login.findViewById(R.id.login_activity_battle_line).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_activity_netease_line).getVisibility());
        assertFalse(login.getSupportFragmentManager().getFragments().get(1).isHidden());

        battle.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(battle.getTextSize() > netease.getTextSize());
        assertTrue(login.getSupportFragmentManager().getFragments().get(1).isHidden());

        login.findViewById(R.id.login_activity_setting).performClick();
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(RnInNativeActivity.class.getName(), settings.getComponent().getClassName());
        ActivityController<RnInNativeActivity> nativeScreen = Robolectric.buildActivity(RnInNativeActivity.class, settings).setup();
        RnInNativeActivity native_ = nativeScreen.get();
        // The settings button opens the React host on the "settings" module.
        assertEquals("settings", native_.getRootView().getJSModuleName());
        nativeScreen.pause().stop().destroy();
        // Destroying the screen runs the unmount in onDestroy, after which the root view has no
        // instance manager.
        assertNull(native_.getRootView().getReactInstanceManager());

        login.findViewById(R.id.login_activity_back_btn).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void battleNetLoginWithAPlayer() throws Exception {
        // addBattleNetAccount returns the code the sign-in page ends with; the player for the tag
        // is looked up for the later checks.
        String code = backend.addBattleNetAccount("Grunt#1234", true);
        int playerId = backend.findPlayer(p -> "Grunt#1234".equals(p.battleTag)).id;
        LoginActivity login = openLogin("main");
        signInOnTheWebPage(login, code);

        assertEquals(app.getString(R.string.tip_login_success), ShadowToast.getTextOfLatestToast());
        assertLoggedIn("battlenet", playerId);
        // With from "main", the last broadcast sent names the "my" tab.
        Intent tab = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("my", tab.getStringExtra("tabId"));
        // The analytics profile gets loginType's channel name and the player id as a string.
        assertEquals("battlenet", DATracker.getInstance().getPeople().get("channel"));
        assertEquals(String.valueOf(playerId), DATracker.getInstance().getPeople().get("playerId"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void battleNetAccountWithoutAPlayerOffersThreeWays() throws Exception {
        // With false, the sign-in ends in a bind dialog rather than a login.
        String code = backend.addBattleNetAccount("Peon#1", false);
        LoginActivity login = openLogin(null);
        signInOnTheWebPage(login, code);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("绑定提醒", ((TextView) dialog.findViewById(R.id.bind_alert_dialog_title)).getText().toString());

        // First choice: the NetEase bind screen opens, handed a Battle.net token that starts with
        // "bn-", and the login screen closes.
        dialog.findViewById(R.id.bind_alert_dialog_btn1).performClick();
        Intent bind = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginNeteaseBindActivity.class.getName(), bind.getComponent().getClassName());
        assertTrue(bind.getStringExtra("blizzardToken").startsWith("bn-"));
        assertTrue(login.isFinishing());

        // Each choice uses a fresh login screen, since the previous one finished, and a new tag,
        // so findPlayer finds this choice's player.
        login = openLogin(null);
        signInOnTheWebPage(login, backend.addBattleNetAccount("Peon#2", false));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.bind_alert_dialog_btn3).performClick();
        // Third choice restarts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        login = openLogin(null);
        signInOnTheWebPage(login, backend.addBattleNetAccount("Peon#3", false));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.bind_alert_dialog_btn2).performClick();
        LoginActivity direct = login;
        // Second choice logs in directly. The reply is asynchronous, so the test polls until the
        // screen finishes.
        Wait.until("the direct login", direct::isFinishing);
        assertLoggedIn("battlenet", backend.findPlayer(p -> "Peon#3".equals(p.battleTag)).id);
    }

    @Test
    public void battleNetServerErrorToastsTracksAndCloses() throws Exception {
        LoginActivity login = openLogin(null);
        // A code the backend does not know makes the sign-in fail, and nothing is stored.
        signInOnTheWebPage(login, "unknown-code");
        // The toast is the fail text, a space and the server's reason; the same reason goes to the
        // login_fail analytics event.
        assertEquals(app.getString(R.string.tip_login_fail) + " 战网授权失败", ShadowToast.getTextOfLatestToast());
        List<DATracker.Event> events = DATracker.getInstance().getQueuedEvents();
        DATracker.Event last = events.get(events.size() - 1);
        assertEquals("login_fail", last.name);
        assertEquals("战网授权失败", last.properties.get("reason"));
        assertTrue(login.isFinishing());
        assertNull(AppHelper.getLoginInfo());
    }

    @Test
    public void neteaseLogin() throws Exception {
        LoginActivity login = openLogin(null);
        login.findViewById(R.id.login_activity_netease).performClick();
        ShadowLooper.idleMainLooper();
        EditText account = login.findViewById(R.id.urs_account);
        EditText password = login.findViewById(R.id.urs_passwd);
        View button = login.findViewById(R.id.login_urs);

        // An invalid account with a valid password still leaves the button enabled, because the
        // check happens on click.
        account.setText("not-an-account");
        password.setText("secret1");
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(app.getString(R.string.tip_type_account_error), ShadowToast.getTextOfLatestToast());
        account.setText("thrall@163.com");
        password.setText("123");
        button.performClick();
        assertEquals(app.getString(R.string.tip_type_passwd_err), ShadowToast.getTextOfLatestToast());
        // Wait.settle gives any request time to go out, so a missing GET /nebnlogin shows that
        // neither bad input reached the server.
        Wait.settle();
        assertFalse(backend.getRequests().contains("GET /nebnlogin"));

        password.setText("secret1");
        button.performClick();
        LoginActivity loggingIn = login;
        Wait.until("the NetEase login", loggingIn::isFinishing);
        // A successful login leaves the typed account as the login SDK's id for config war3app.
        assertEquals("thrall@163.com", URSdk.getConfig("war3app").getId());
        assertLoggedIn("netease", backend.findPlayer(p -> "thrall@163.com".equals(p.neteaseAccount)).id);

        login = openLogin(null);
        login.findViewById(R.id.login_activity_netease).performClick();
        ShadowLooper.idleMainLooper();
        LoginFragment fragment = (LoginFragment) login.getSupportFragmentManager().getFragments().get(1);
        // Calls the error path directly. Code 1002 is 1000 or more and has a description, so
        // handleUrsError adds its prefix, and URSAPI.LOGIN puts the fixed word before "[1002]:
        // rsp".
        fragment.onError(URSAPI.LOGIN, URSException.BUSINESS, 1002, "密码错误", "rsp", null);
        assertEquals("urs错误提示：密码错误\r\n\r\n登录失败：[1002]: rsp", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.urs_register).performClick();
        // Register and forgot password each open WebviewActivity with their own title.
        Intent register = shadowOf(app).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("注册", register.getStringExtra("title"));
        login.findViewById(R.id.urs_forget_password).performClick();
        assertEquals("网易邮箱账号", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void bindingNeteaseAfterBattleNet() throws Exception {
        LoginActivity login = openLogin(null);
        signInOnTheWebPage(login, backend.addBattleNetAccount("Jaina#7", false));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.bind_alert_dialog_btn1).performClick();
        Intent bindIntent = shadowOf(login).getNextStartedActivity();

        LoginNeteaseBindActivity bind = Robolectric.buildActivity(LoginNeteaseBindActivity.class, bindIntent).setup().get();
        // Back on the bind screen asks whether to give up rather than closing.
        bind.onBackPressed();
        AlertDialog giveUp = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("放弃绑定", ((TextView) giveUp.findViewById(R.id.bind_alert_dialog_title)).getText().toString());
        // The first button only dismisses the dialog and keeps the bind screen.
        giveUp.findViewById(R.id.bind_alert_dialog_btn1).performClick();
        assertFalse(giveUp.isShowing());
        bind.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.bind_alert_dialog_btn3).performClick();
        // The third button returns to the login screen and closes the bind screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bind.isFinishing());

        // The same Intent gives a fresh bind screen with the same Battle.net token.
        bind = Robolectric.buildActivity(LoginNeteaseBindActivity.class, bindIntent).setup().get();
        ((EditText) bind.findViewById(R.id.urs_account)).setText("jaina@163.com");
        ((EditText) bind.findViewById(R.id.urs_passwd)).setText("kultiras");
        bind.findViewById(R.id.login_urs).performClick();
        LoginNeteaseBindActivity binding = bind;
        Wait.until("the bind", binding::isFinishing);
        StandInBackend.Player player = backend.findPlayer(p -> "jaina@163.com".equals(p.neteaseAccount));
        // Binding puts the NetEase account on the Battle.net player, and the login is stored as
        // netease.
        assertEquals("Jaina#7", player.battleTag);
        assertLoggedIn("netease", player.id);
    }

    @Test
    public void givingUpTheBindCreatesAPlayer() throws Exception {
        LoginActivity login = openLogin(null);
        signInOnTheWebPage(login, backend.addBattleNetAccount("Uther#3", false));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.bind_alert_dialog_btn1).performClick();
        LoginNeteaseBindActivity bind = Robolectric.buildActivity(LoginNeteaseBindActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        bind.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.bind_alert_dialog_btn2).performClick();
        // The second give-up choice logs in without binding: the player has no NetEase account,
        // yet the stored login type is netease.
        Wait.until("the login without binding", bind::isFinishing);
        StandInBackend.Player player = backend.findPlayer(p -> "Uther#3".equals(p.battleTag));
        assertNotNull(player);
        assertNull(player.neteaseAccount);
        assertLoggedIn("netease", player.id);
    }
}
