/*
 * Drives the account-security screens against the in-process backend that BackendTest provides.
 * setUp registers a phone player and stores its sign-in through AppHelper, so every test opens
 * UserAccountActivity as that player. openAccount starts the screen and waits for its loading
 * layout to hide. next picks up whichever screen the app started. requestCode taps a send button
 * and reads the new code from the backend's SMS log. The tests change fields on the shared player
 * record before opening a screen, to shape what the backend reports, and read the same record
 * afterwards to see what the app changed on the server.
 */
package project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import backend.StandInBackend;

import com.wisdom.dzapp.R;


import app.common.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import support.BackendTest;
import support.Screens;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest extends BackendTest {

    /**
     * The old and new numbers differ only in the last digit, so player.mobile shows which of the
     * two ended up bound.
     */
    private static final String OLD_PHONE = "13900000001";
    private static final String NEW_PHONE = "13900000002";
    /**
     * This is the same object the backend serves and updates, so writes here change the backend's
     * replies and its fields reflect binds done through the UI.
     */
    private StandInBackend.Player player;

    @Before
    public void setUp() {
        player = backend.addPhonePlayer(OLD_PHONE, "secret1");
        // The login info must be stored before any screen opens, because the account screen sends
        // that token with its requests.
        AppHelper.setLoginInfo(backend.signIn(player));
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The screen is built from the intent the app itself started, so it gets the extras the app
     * put there; setup() runs it through create, start and resume.
     */
    private ActivityController<UserAccountActivity> openAccount() {
        UserAccountActivity.start(app);
        ActivityController<UserAccountActivity> controller =
                Robolectric.buildActivity(UserAccountActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Reading the labels before loadingLayout stops being visible would see placeholder text
        // instead of the backend's bindings.
        Wait.until("the bindings", () -> controller.get().findViewById(R.id.loadingLayout).getVisibility() != android.view.View.VISIBLE);
        return controller;
    }

    private <T extends Activity> T next(Class<T> type) {
        return Screens.next(type);
    }

    /**
     * The code already sent to this number is kept so that an older SMS is not mistaken for the
     * one this click asked for. The wait also requires the button label to end in "s", which means
     * its countdown has started.
     */
    private String requestCode(Activity activity, int buttonId, String phone) {
        String before = backend.lastSmsCode(phone);
        activity.findViewById(buttonId).performClick();
        Wait.until("the SMS", () -> backend.lastSmsCode(phone) != null && !backend.lastSmsCode(phone).equals(before)
                && text(activity, buttonId).endsWith("s"));
        return backend.lastSmsCode(phone);
    }

    /** Binds NEW_PHONE on the bind screen with the code sent to it. */
    private void bindNewPhone(PhoneVerificationBindActivity bind) {
        ((EditText) bind.findViewById(R.id.mobile_number)).setText(NEW_PHONE);
        // The code goes to NEW_PHONE, so the bind proves the user owns the number being bound and
        // not the old one.
        String code = requestCode(bind, R.id.send_verification_code, NEW_PHONE);
        ((EditText) bind.findViewById(R.id.verification_code)).setText(code);
        bind.findViewById(R.id.bind_phone).performClick();
        // The bind screen finishing is the only signal of success here; the caller then checks
        // player.mobile.
        Wait.until("the bind", bind::isFinishing);
    }

    @Test
    public void showsTheBindingsOrLeavesForLoginWithAnUnknownToken() {
        // These are set before the screen opens because it reads the bindings once while loading.
        player.battleTag = "Rexxar#5";
        player.neteaseAccount = "rexxar@163.com";
        UserAccountActivity account = openAccount().get();
        assertEquals(OLD_PHONE, text(account, R.id.phone_text));
        assertEquals("Rexxar#5", text(account, R.id.blizzard_text));
        assertEquals("rexxar@163.com", text(account, R.id.netease_text));
        assertEquals("更换", text(account, R.id.phone_button));

        // The backend does not know this token. The screen must then clear the login info, send
        // the user to PhoneLoginActivity and show the login_failed toast.
        AppHelper.setLoginInfo("{\"playerId\":1,\"accessToken\":\"at-unknown\"}");
        UserAccountActivity.start(app);
        UserAccountActivity stale = Robolectric.buildActivity(UserAccountActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Wait.until("the screen to close", stale::isFinishing);
        assertNull(AppHelper.getLoginInfo());
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindingAFirstPhone() {
        // With no phone on record, the button offers to bind, and the tap goes straight to the
        // bind screen without an old-phone check.
        player.mobile = null;
        ActivityController<UserAccountActivity> controller = openAccount();
        UserAccountActivity account = controller.get();
        assertEquals("绑定", text(account, R.id.phone_button));
        account.findViewById(R.id.phone_button).performClick();
        bindNewPhone(next(PhoneVerificationBindActivity.class));
        assertEquals(NEW_PHONE, player.mobile);

        // Pausing and resuming makes the screen ask for the bindings again; the wait covers that
        // reply arriving.
        controller.pause().resume();
        Wait.until("the phone", () -> NEW_PHONE.equals(text(account, R.id.phone_text)));
    }

    @Test
    public void changingThePhoneChecksTheOldOneFirst() {
        UserAccountActivity account = openAccount().get();
        account.findViewById(R.id.phone_button).performClick();
        MyPhoneVerificationActivity verify = next(MyPhoneVerificationActivity.class);
        assertEquals(OLD_PHONE, text(verify, R.id.phone_text));
        String code = requestCode(verify, R.id.sendCodeButton, OLD_PHONE);

        ((EditText) verify.findViewById(R.id.code_input)).setText(code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.verifyButton).performClick();
        Wait.until("the error", () -> !text(verify, R.id.errorText).isEmpty());
        assertEquals("验证码错误", text(verify, R.id.errorText));

        ((EditText) verify.findViewById(R.id.code_input)).setText(code);
        verify.findViewById(R.id.verifyButton).performClick();
        PhoneVerificationBindActivity bind = next(PhoneVerificationBindActivity.class);
        // A correct code opens the bind screen and finishes the verify screen, so Back cannot
        // return to it.
        assertTrue(verify.isFinishing());
        bindNewPhone(bind);
        assertEquals(NEW_PHONE, player.mobile);
    }

    @Test
    public void aFrozenAccountIsLoggedOutInsteadOfChangingThePhone() {
        player.freezingMsg = "账号已冻结";
        // The main screen is opened on the mine tab and then stopped, so the test can later check
        // what it shows after the forced logout.
        ActivityController<AppMainActivity> main = Robolectric.buildActivity(AppMainActivity.class).setup();
        main.get().findViewById(R.id.tab_view_mine).performClick();
        ShadowLooper.idleMainLooper();
        main.pause().stop();
        UserAccountActivity account = openAccount().get();
        account.findViewById(R.id.phone_button).performClick();
        // For a frozen account the phone button logs out and shows freezingMsg as a toast, and no
        // screen is started.
        Wait.until("the freeze", () -> AppHelper.getLoginInfo() == null);
        assertEquals("账号已冻结", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        main.restart().resume();
        ShadowLooper.idleMainLooper();
        // Once the login is gone, the restarted main screen shows the "wisdom" module.
        assertEquals("wisdom", Screens.shownModule(main.get()));
        // Pending work is settled before destroy so that it does not run after the activity is
        // gone.
        Wait.settle();
        main.pause().stop().destroy();
    }

    @Test
    public void bindingBattleNetFromTheAccountScreen() throws Exception {
        UserAccountActivity account = openAccount().get();
        account.findViewById(R.id.blizzard_button).performClick();
        // The blizzard button starts the login screen for a result. The test builds that screen
        // from the same intent and later hands its result back by hand, as the system would.
        Intent battleIntent = shadowOf(account).getNextStartedActivityForResult().intent;
        LoginBattleActivity battle = Robolectric.buildActivity(LoginBattleActivity.class, battleIntent).setup().get();
        // addBattleNetAccount returns the code that the result page's URL carries, and the page
        // fetched from the backend is shown in the web view.
        String resultUrl = "https://profile-api.example/oauth/login/v2?code=" + backend.addBattleNetAccount("Rexxar#5", false);
        Screens.pageShows(battle.findViewById(R.id.wv_webview), Screens.fetch(resultUrl));

        shadowOf(account).receiveResult(battleIntent, Activity.RESULT_OK, shadowOf(battle).getResultIntent());
        Wait.until("the bound account", () -> "Rexxar#5".equals(text(account, R.id.blizzard_text)));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Rexxar#5", player.battleTag);
    }
}
