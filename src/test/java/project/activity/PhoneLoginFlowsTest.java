/*
 * Covers the phone login screen and the flows that branch from it: code and password login,
 * password reset, and first-time phone registration through SetPasswordActivity, which ends at
 * ChooseBindTypeActivity or BindAccountListActivity. It also covers third-party login screens that
 * need a phone before they can sign in. openPhoneLogin ticks the agreement box, so a login goes
 * through unless a test unticks it. requestCode reads the code from the backend's SMS log.
 * loggedInPlayer reads the playerId out of AppHelper's stored login info, so each test can check
 * which backend player ended up signed in. Helpers that open a screen must run after the one that
 * started it, because next takes the most recently started screen.
 */
package project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.CheckBox;

import backend.StandInBackend;

import com.wisdom.dzapp.R;


import app.common.AppHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import support.BackendTest;
import support.Screens;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginFlowsTest extends BackendTest {

    /**
     * No player has this number unless a test adds one, so a code login with it counts as a new
     * phone.
     */
    private static final String PHONE = "13800000001";

    private <T extends Activity> T next(Class<T> type) {
        return Screens.next(type);
    }

    private Intent nextIntent() {
        // This consumes the intent, so calling it twice returns different screens or null.
        return shadowOf(app).getNextStartedActivity();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Asks for a code and reads it from the backend's log, as the phone's owner would read the SMS. */
    private String requestCode(Activity activity, int phoneId, int buttonId, String phone) {
        type(activity, phoneId, phone);
        // The button is enabled only for a complete number and disabled during the countdown; both
        // states are asserted around the click.
        View button = activity.findViewById(buttonId);
        assertTrue(button.isEnabled());
        button.performClick();
        Wait.until("the SMS", () -> backend.lastSmsCode(phone) != null && text(activity, buttonId).endsWith("s"));
        assertFalse(button.isEnabled());
        return backend.lastSmsCode(phone);
    }

    private PhoneLoginActivity openPhoneLogin() {
        PhoneLoginActivity.launch(app, null);
        PhoneLoginActivity login = next(PhoneLoginActivity.class);
        ((CheckBox) login.findViewById(R.id.agreement_cb)).setChecked(true);
        return login;
    }

    /**
     * This is only meaningful after a login has stored its info, and it returns the id the backend
     * gave that player.
     */
    private int loggedInPlayer() throws Exception {
        return new JSONObject(AppHelper.getLoginInfo()).getInt("playerId");
    }

    /** Plays the Battle.net web page of LoginBattleActivity: the result page's body goes to the bridge. */
    private void signInOnBattleNet(LoginBattleActivity battle, String battleTag) throws Exception {
        WebView webView = battle.findViewById(R.id.wv_webview);
        // The result page is fetched from the backend and shown in the web view, so its body
        // reaches the activity's bridge as it would after a real sign-in.
        String resultUrl = "https://profile-api.example/oauth/login/v2?code=" + backend.addBattleNetAccount(battleTag, false);
        Screens.pageShows(webView, Screens.fetch(resultUrl));
    }

    @Test
    public void smsLoginOfANewPhoneSetsAPasswordAndSubmits() throws Exception {
        PhoneLoginActivity login = openPhoneLogin();
        // Seven digits are not a full number, so the send button stays disabled.
        type(login, R.id.phoneInput, "1380000");
        assertFalse(login.findViewById(R.id.request_code).isEnabled());
        String code = requestCode(login, R.id.phoneInput, R.id.request_code, PHONE);
        // The countdown starts at 60s; idling the looper 60 seconds runs it out and re-enables the
        // button.
        assertEquals("60s", text(login, R.id.request_code));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(login.findViewById(R.id.request_code).isEnabled());
        type(login, R.id.codeInput, code);
        login.findViewById(R.id.login).performClick();

        SetPasswordActivity setPassword = next(SetPasswordActivity.class);
        type(setPassword, R.id.et_password, "newpass1");
        // The backend drops its next reply to POST /password/set. The screen must show
        // request_failed, hide loading and re-enable the button, so that the second tap can
        // succeed.
        backend.cutNextReply("POST /password/set");
        setPassword.findViewById(R.id.button_next).performClick();
        Wait.until("the lost reply", () -> !text(setPassword, R.id.error_text).isEmpty());
        assertEquals(setPassword.getString(R.string.request_failed), text(setPassword, R.id.error_text));
        assertTrue(setPassword.findViewById(R.id.button_next).isEnabled());
        assertEquals(View.GONE, setPassword.findViewById(R.id.loading_layout).getVisibility());
        setPassword.findViewById(R.id.button_next).performClick();
        ChooseBindTypeActivity choose = next(ChooseBindTypeActivity.class);
        assertTrue(setPassword.isFinishing());

        // Submitting without choosing a binding finishes both this screen and the login screen.
        // The new player carries PHONE, the md5 of the chosen password and the "mobile" login
        // type.
        choose.findViewById(R.id.tv_submit).performClick();
        Wait.until("the login", choose::isFinishing);
        assertTrue(login.isFinishing());
        StandInBackend.Player player = backend.findPlayer(p -> PHONE.equals(p.mobile));
        assertEquals(player.id, loggedInPlayer());
        assertEquals(StandInBackend.md5("newpass1"), player.passwordHash);
        assertEquals("mobile", AppHelper.getLoginType());
    }

    @Test
    public void smsLoginOfAKnownPhoneLogsInAndRefusesWithoutTheAgreementOrWithAWrongCode() throws Exception {
        StandInBackend.Player player = backend.addPhonePlayer(PHONE, "secret1");
        PhoneLoginActivity login = openPhoneLogin();
        ((CheckBox) login.findViewById(R.id.agreement_cb)).setChecked(false);
        type(login, R.id.phoneInput, PHONE);
        type(login, R.id.codeInput, "123456");
        login.findViewById(R.id.login).performClick();
        assertEquals("请先勾选用户协议与隐私政策", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.agreement_hint).getVisibility());
        Wait.settle();
        assertFalse(backend.getRequests().contains("POST /login"));

        ((CheckBox) login.findViewById(R.id.agreement_cb)).setChecked(true);
        String code = requestCode(login, R.id.phoneInput, R.id.request_code, PHONE);
        // This picks a code that cannot match: 111111 if the real code happens to be 000000,
        // otherwise 000000.
        type(login, R.id.codeInput, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login).performClick();
        Wait.until("the error", () -> !text(login, R.id.error_text).isEmpty());
        assertEquals("验证码错误", text(login, R.id.error_text));

        type(login, R.id.codeInput, code);
        login.findViewById(R.id.login).performClick();
        Wait.until("the login", login::isFinishing);
        assertEquals(player.id, loggedInPlayer());
    }

    @Test
    public void passwordLoginAndTheModeLink() throws Exception {
        StandInBackend.Player player = backend.addPhonePlayer(PHONE, "secret1");
        PhoneLoginActivity login = openPhoneLogin();
        // The link switches to password mode, and its label then offers code login; tapping it
        // twice returns to code mode, as the second login screen below shows.
        login.findViewById(R.id.use_phone_code).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.code_layout).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password_layout).getVisibility());
        assertEquals("使用验证码登录", text(login, R.id.use_phone_code));

        type(login, R.id.phoneInput, PHONE);
        type(login, R.id.passwordInput, "wrong12");
        login.findViewById(R.id.login).performClick();
        Wait.until("the error", () -> !text(login, R.id.error_text).isEmpty());
        assertEquals("手机号或密码错误", text(login, R.id.error_text));

        type(login, R.id.passwordInput, "secret1");
        login.findViewById(R.id.login).performClick();
        Wait.until("the login", login::isFinishing);
        assertEquals(player.id, loggedInPlayer());

        // A fresh login screen starts in code mode even after a password login.
        PhoneLoginActivity again = openPhoneLogin();
        again.findViewById(R.id.use_phone_code).performClick();
        again.findViewById(R.id.use_phone_code).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.code_layout).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.password_layout).getVisibility());
    }

    @Test
    public void forgottenPasswordIsResetAndThenWorks() throws Exception {
        StandInBackend.Player player = backend.addPhonePlayer(PHONE, "oldpass1");
        PhoneLoginActivity login = openPhoneLogin();
        login.findViewById(R.id.use_phone_code).performClick();
        login.findViewById(R.id.forget_pswd).performClick();
        ForgetPasswordActivity forget = next(ForgetPasswordActivity.class);
        String code = requestCode(forget, R.id.phone_number_input, R.id.send_code_button, PHONE);
        type(forget, R.id.verification_code_input, code);
        type(forget, R.id.password_input, "newpass2");
        type(forget, R.id.confirm_password_input, "newpass3");
        // The mismatch is asserted straight after the click, with no wait, so it is checked on the
        // screen before anything is sent.
        forget.findViewById(R.id.submit_button).performClick();
        assertEquals("两次输入不一致", text(forget, R.id.error_message));

        type(forget, R.id.confirm_password_input, "newpass2");
        forget.findViewById(R.id.submit_button).performClick();
        // A successful reset logs in with the new password and also finishes the login screen
        // below it.
        Wait.until("the login with the new password", forget::isFinishing);
        assertEquals(player.id, loggedInPlayer());
        assertTrue(login.isFinishing());

        // Clearing the stored login and signing in again with the new password shows that the
        // reset was saved by the backend.
        AppHelper.clearLoginInfo();
        PhoneLoginActivity again = openPhoneLogin();
        again.findViewById(R.id.use_phone_code).performClick();
        type(again, R.id.phoneInput, PHONE);
        type(again, R.id.passwordInput, "newpass2");
        again.findViewById(R.id.login).performClick();
        Wait.until("the password login", again::isFinishing);
        assertEquals(player.id, loggedInPlayer());
    }

    /** Login, code and password of a new phone up to the choice of how to bind. */
    private ChooseBindTypeActivity newPhoneUpToChooseBindType() {
        newPhoneUpToPassword();
        return next(ChooseBindTypeActivity.class);
    }

    /** Code login of a new phone and its password; the next screen asks how to bind. */
    private void newPhoneUpToPassword() {
        PhoneLoginActivity login = openPhoneLogin();
        type(login, R.id.codeInput, requestCode(login, R.id.phoneInput, R.id.request_code, PHONE));
        login.findViewById(R.id.login).performClick();
        SetPasswordActivity setPassword = next(SetPasswordActivity.class);
        type(setPassword, R.id.et_password, "newpass1");
        // No wait is needed here; callers pick up the next screen with next, which waits for it.
        setPassword.findViewById(R.id.button_next).performClick();
    }

    @Test
    public void chooseBindTypeBindsBattleNetThroughItsLoginScreen() throws Exception {
        ChooseBindTypeActivity choose = newPhoneUpToChooseBindType();
        choose.findViewById(R.id.tv_bind_diablo).performClick();
        // The bind option starts the login screen for a result with action "action_bind", and the
        // result carries the backend's token prefixed "bn-".
        Intent battleIntent = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals("action_bind", battleIntent.getStringExtra("action"));
        LoginBattleActivity battle = Robolectric.buildActivity(LoginBattleActivity.class, battleIntent).setup().get();
        signInOnBattleNet(battle, "Arthas#1");
        assertTrue(battle.isFinishing());
        Intent result = shadowOf(battle).getResultIntent();
        assertTrue(result.getStringExtra("blizzardAccessToken").startsWith("bn-"));

        // The result is handed back by hand; the choose screen then binds that account to the new
        // phone, logs in and finishes.
        shadowOf(choose).receiveResult(battleIntent, Activity.RESULT_OK, result);
        Wait.until("the bind", choose::isFinishing);
        StandInBackend.Player player = backend.findPlayer(p -> "Arthas#1".equals(p.battleTag));
        assertEquals(PHONE, player.mobile);
        assertEquals(player.id, loggedInPlayer());
    }

    @Test
    public void chooseBindTypeBindsNeteaseThroughItsLoginScreen() throws Exception {
        ChooseBindTypeActivity choose = newPhoneUpToChooseBindType();
        choose.findViewById(R.id.tv_bind_netease).performClick();
        // The login screen returns the account as "neteaseAccountId", which the choose screen
        // binds to the new phone.
        Intent neteaseIntent = shadowOf(choose).getNextStartedActivityForResult().intent;
        LoginNeteaseActivity netease = Robolectric.buildActivity(LoginNeteaseActivity.class, neteaseIntent).setup().get();
        type(netease, R.id.et_email, "sylvanas@163.com");
        type(netease, R.id.et_password, "banshee1");
        netease.findViewById(R.id.btn_login).performClick();
        Wait.until("the NetEase sign-in", netease::isFinishing);
        Intent result = shadowOf(netease).getResultIntent();
        assertEquals("sylvanas@163.com", result.getStringExtra("neteaseAccountId"));

        shadowOf(choose).receiveResult(neteaseIntent, Activity.RESULT_OK, result);
        Wait.until("the bind", choose::isFinishing);
        StandInBackend.Player player = backend.findPlayer(p -> "sylvanas@163.com".equals(p.neteaseAccount));
        assertEquals(PHONE, player.mobile);
        assertEquals(player.id, loggedInPlayer());
    }

    @Test
    public void bindListTakesTheChosenProfile() throws Exception {
        // Because PHONE already has bindable profiles, setting a password leads to
        // BindAccountListActivity instead of ChooseBindTypeActivity. The list keeps the order in
        // which the profiles were added, so index 1 is the second one.
        backend.addBindableProfile(PHONE, "Thrall", 12);
        StandInBackend.Player jaina = backend.addBindableProfile(PHONE, "Jaina", 30);
        newPhoneUpToPassword();

        BindAccountListActivity list = next(BindAccountListActivity.class);
        android.widget.LinearLayout items = list.findViewById(R.id.bind_account_list);
        assertEquals(2, items.getChildCount());
        View second = items.getChildAt(1);
        assertEquals("Jaina", ((TextView) second.findViewById(R.id.bind_account_name)).getText().toString());
        assertEquals("等级 30", ((TextView) second.findViewById(R.id.bind_account_level)).getText().toString());
        // Tapping a row logs in as that profile and binds PHONE to it.
        second.performClick();
        Wait.until("the login", list::isFinishing);
        assertEquals(jaina.id, loggedInPlayer());
        assertEquals(PHONE, jaina.mobile);

        // An empty JSON array gives a list with no rows, and its new-account button leads to
        // ChooseBindTypeActivity.
        BindAccountListActivity.start(app, "[]", "mobile_code", "b", PHONE, "1", null);
        BindAccountListActivity empty = next(BindAccountListActivity.class);
        empty.findViewById(R.id.bind_account_new).performClick();
        assertEquals(ChooseBindTypeActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void aLoginThatNeedsAPhoneBindsOneFirst() throws Exception {
        LoginNeteaseActivity.startNewTask(app);
        LoginNeteaseActivity netease = next(LoginNeteaseActivity.class);
        type(netease, R.id.et_email, "illidan@163.com");
        type(netease, R.id.et_password, "azzinoth");
        netease.findViewById(R.id.btn_login).performClick();
        // Back is ignored while the login request is pending, so the screen stays open until the
        // reply arrives.
        netease.onBackPressed();
        assertFalse(netease.isFinishing());
        Wait.until("the phone screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(netease.isFinishing());

        // The reply asks for a phone, so the login screen finishes and starts
        // PhoneVerificationActivity.
        Intent verifyIntent = shadowOf(app).getNextStartedActivity();
        PhoneVerificationActivity verify = Robolectric.buildActivity(PhoneVerificationActivity.class, verifyIntent).setup().get();
        // Back from the phone screen returns to the login screen it came from and finishes itself.
        verify.onBackPressed();
        assertEquals(LoginNeteaseActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(verify.isFinishing());

        // The phone screen is rebuilt from the same intent so that the account it was started for
        // is still attached.
        verify = Robolectric.buildActivity(PhoneVerificationActivity.class, verifyIntent).setup().get();
        String code = requestCode(verify, R.id.mobile_number, R.id.send_verification_code, PHONE);
        type(verify, R.id.verification_code, code);
        verify.findViewById(R.id.bind_phone).performClick();
        // verify is reassigned above, so it cannot be used in the lambda; this copy can be.
        PhoneVerificationActivity binding = verify;
        Wait.until("the login", binding::isFinishing);
        StandInBackend.Player player = backend.findPlayer(p -> "illidan@163.com".equals(p.neteaseAccount));
        assertEquals(PHONE, player.mobile);
        assertEquals(player.id, loggedInPlayer());
        // After the bind, the login type is "netease", not "mobile", even though a phone was
        // verified.
        assertEquals("netease", AppHelper.getLoginType());
    }

    @Test
    public void battleNetLoginScreenLogsInOnItsOwn() throws Exception {
        LoginBattleActivity.startNewTask(app);
        LoginBattleActivity battle = next(LoginBattleActivity.class);
        // The web view opens at the backend's OAuth login page as soon as the screen starts.
        assertTrue(shadowOf((WebView) battle.findViewById(R.id.wv_webview)).getLastLoadedUrl()
                .startsWith("https://profile-api.example/oauth/login/v2?"));
        signInOnBattleNet(battle, "Varian#2");
        // A new account gets a player record, but no login is stored yet; the app asks for a phone
        // first.
        Wait.until("the phone screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(PhoneVerificationActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertNotNull(backend.findPlayer(p -> "Varian#2".equals(p.battleTag)));
        assertNull(AppHelper.getLoginInfo());
    }
}
