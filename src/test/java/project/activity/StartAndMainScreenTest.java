/*
 * Exercises the first-run guide, the service contract and the main tabbed screen against the
 * backend held by BackendTest. Main screens are built through startMain, which records each
 * controller so tearDown can let pending replies land and then destroy them. On start the main
 * screen asks the backend for region, EULA and version. awaitStartupChecks waits for all three
 * requests before the assertions read what the replies changed: stored preferences, dialogs or
 * started screens. Other tests cover the guide's page dots, contract agreement stored in Prefs,
 * tab switching by click and broadcast, push registration and the double back press.
 */
package project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import backend.StandInBackend;

import com.facebook.react.ReactRootView;
import com.netease.mobidroid.DATracker;
import com.netease.pushclient.PushManager;
import com.wisdom.dzapp.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import app.common.AppHelper;
import lib.base.core.support.util.Prefs;
import project.push.PushRegistrationHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import support.BackendTest;
import support.Screens;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class StartAndMainScreenTest extends BackendTest {


    /**
     * Every main screen built in a test, in build order. A test may remove and destroy one itself,
     * as the tab test does with index 0.
     */
    private final List<ActivityController<AppMainActivity>> started = new ArrayList<>();

    /** Replies still on their way land here, not in the next test. */
    @After
    public void tearDown() {
        // Settling first lets in-flight backend replies be handled by these activities before they
        // are torn down.
        Wait.settle();
        for (ActivityController<AppMainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private AppMainActivity startMain() {
        ActivityController<AppMainActivity> controller = Robolectric.buildActivity(AppMainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Waits until the start-up checks (region, EULA, version) have been answered and handled. */
    private void awaitStartupChecks() throws InterruptedException {
        // Each wait allows 10 seconds and needs at least one request on that path. Once all three
        // have been seen, settle lets their replies be handled.
        assertTrue(backend.awaitRequests("GET /checkIp", 1, 10_000));
        assertTrue(backend.awaitRequests("GET /4/app/eula.json", 1, 10_000));
        assertTrue(backend.awaitRequests("GET /4/app/version.json", 1, 10_000));
        Wait.settle();
    }

    @Test
    public void guideHasFourPagesWithFollowingDotAndEnterOnlyOnTheLast() {
        GuidePagerActivity guide = Robolectric.buildActivity(GuidePagerActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_page_view_pager);
        View enter = guide.findViewById(R.id.guide_page_jump);
        int[] dots = {R.id.guide_point_01, R.id.guide_point_02, R.id.guide_point_03, R.id.guide_point_04};
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            for (int dot = 0; dot < 4; dot++) {
                // On each page exactly one dot, the one with the same index, is selected.
                assertEquals(dot == page, guide.findViewById(dots[dot]).isSelected());
            }
            // The enter control is visible only on the last page, index 3.
            assertEquals(page == 3 ? View.VISIBLE : View.GONE, enter.getVisibility());
        }
        // With no FIRST_USE_APP preference, entering opens the contract screen and finishes the
        // guide.
        enter.performClick();
        assertEquals(ServiceContractActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // Once FIRST_USE_APP is "true", the same control skips the contract and opens the main
        // screen.
        Prefs.put("FIRST_USE_APP", "true");
        guide = Robolectric.buildActivity(GuidePagerActivity.class).setup().get();
        guide.findViewById(R.id.guide_page_jump).performClick();
        assertEquals(AppMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contractAgreeStoresAndOpensMainWhileDisagreeStoresNothing() {
        GuidePagerActivity guide = Robolectric.buildActivity(GuidePagerActivity.class).setup().get();
        // start queues the Intent on the guide, and that Intent is reused below to build two
        // contract screens.
        ServiceContractActivity.start(guide);
        Intent first = shadowOf(guide).getNextStartedActivity();
        ServiceContractActivity contract = Robolectric.buildActivity(ServiceContractActivity.class, first).setup().get();
        // Disagreeing finishes the screen without storing FIRST_USE_APP or starting anything.
        contract.findViewById(R.id.service_contract_disagree).performClick();
        assertTrue(contract.isFinishing());
        assertNull(Prefs.get("FIRST_USE_APP"));
        assertNull(shadowOf(contract).getNextStartedActivity());

        contract = Robolectric.buildActivity(ServiceContractActivity.class, first).setup().get();
        // The privacy policy link opens a web screen with the configured URL in its url extra; the
        // contract stays open, so agree can be tapped next.
        contract.findViewById(R.id.service_contract_privacy_policy).performClick();
        Intent web = shadowOf(contract).getNextStartedActivity();
        assertEquals(config.UrlConstants.PRIVACY_POLICY_URL, web.getStringExtra("url"));
        contract.findViewById(R.id.service_contract_agree).performClick();
        // Agreeing on a plain start stores FIRST_USE_APP as "true" and opens the main screen.
        assertEquals("true", Prefs.get("FIRST_USE_APP"));
        assertEquals(AppMainActivity.class.getName(),
                shadowOf(contract).getNextStartedActivity().getComponent().getClassName());

        // When started with a EULA version, agreeing stores that version as EULA_VERSION and only
        // finishes, opening nothing.
        ServiceContractActivity.startWithEulaVersion(guide, "7");
        contract = Robolectric.buildActivity(ServiceContractActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
        contract.findViewById(R.id.service_contract_agree).performClick();
        assertEquals("7", Prefs.get("EULA_VERSION"));
        assertNull(shadowOf(contract).getNextStartedActivity());
        assertTrue(contract.isFinishing());
    }

    @Test
    public void tabsShowTheirModulesAndMineNeedsALogin() throws Exception {
        AppMainActivity main = startMain();
        awaitStartupChecks();
        // Screens.shownModule reads which module the visible tab holds; the first tab shows
        // wisdom.
        assertEquals("wisdom", Screens.shownModule(main));

        main.findViewById(R.id.tab_view_ranking).performClick();
        // Tab changes are checked after idling the main looper, so any posted fragment change has
        // been applied.
        ShadowLooper.idleMainLooper();
        assertEquals("ranking", Screens.shownModule(main));

        main.findViewById(R.id.tab_view_mine).performClick();
        // Without login info, the mine tab opens LoginActivity with from set to main instead of
        // switching tabs.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("main", login.getStringExtra("from"));
        // A second click while still logged out starts no further login screen.
        main.findViewById(R.id.tab_view_mine).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once login info is stored, the mine tab switches, and its React view gets the stored
        // JSON in the $RN_LOGIN_INFO app property.
        AppHelper.setLoginInfo("{\"playerId\":7}");
        main.findViewById(R.id.tab_view_mine).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("my", Screens.shownModule(main));
        Fragment mine = main.getSupportFragmentManager().getFragments().get(2);
        assertEquals("{\"playerId\":7}", ((ReactRootView) mine.getView()).getAppProperties().getString("$RN_LOGIN_INFO"));

        // The tab-switch broadcast maps finder to the wisdom module and rank to ranking; an
        // unknown tabId leaves the current tab shown.
        app.sendBroadcast(new Intent("ACTION_SWITCH_APP_TABBAR").putExtra("tabId", "finder"));
        ShadowLooper.idleMainLooper();
        assertEquals("wisdom", Screens.shownModule(main));
        app.sendBroadcast(new Intent("ACTION_SWITCH_APP_TABBAR").putExtra("tabId", "elsewhere"));
        ShadowLooper.idleMainLooper();
        assertEquals("wisdom", Screens.shownModule(main));
        AppHelper.sendTabSwitchBroadcast(app, "rank");
        ShadowLooper.idleMainLooper();
        assertEquals("ranking", Screens.shownModule(main));

        // The tab views are collected first so they can still be checked after the activity is
        // destroyed.
        List<ReactRootView> tabs = new ArrayList<>();
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            tabs.add((ReactRootView) tab.getView());
        }
        // Removing the controller from started keeps tearDown from destroying it a second time.
        // Destroying must clear each tab view's React instance manager.
        started.remove(0).pause().stop().destroy();
        for (ReactRootView tab : tabs) {
            assertNull(tab.getReactInstanceManager());
        }
    }

    @Test
    public void blockedRegionShowsTheDialogThatClosesTheScreen() throws Exception {
        AppMainActivity main = startMain();
        awaitStartupChecks();
        // With no address blocked, the region check shows no dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());

        // Blocking the loopback address makes the region check of the next main screen show the
        // service-limit dialog.
        backend.blockAddress(InetAddress.getLoopbackAddress().getHostAddress());
        main = startMain();
        AppMainActivity blocked = main;
        Wait.until("the region dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("服务限制", shadowOf(dialog).getTitle().toString());
        // The dialog's positive button finishes the screen that showed it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(blocked.isFinishing());

        // A later main screen under the same block closes on its own; Wait.until polls isFinishing
        // because this only happens after the reply.
        AppMainActivity waiting = startMain();
        Wait.until("the screen to close by itself", waiting::isFinishing);
    }

    @Test
    public void eulaCheckStoresTheFirstVersionAndOpensTheContractForAHigherOne() throws Exception {
        // On the first check the server's version 3 is stored as EULA_VERSION.
        backend.setEulaVersion("3");
        startMain();
        awaitStartupChecks();
        assertEquals("3", Prefs.get("EULA_VERSION"));

        AppMainActivity main = startMain();
        awaitStartupChecks();
        // An equal server version starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        backend.setEulaVersion("4");
        main = startMain();
        // A separate local variable that is effectively final, so the polling lambda can read it.
        AppMainActivity newer = main;
        Wait.until("the contract", () -> shadowOf(newer).peekNextStartedActivity() != null);
        Intent contract = shadowOf(newer).getNextStartedActivity();
        assertEquals(ServiceContractActivity.class.getName(), contract.getComponent().getClassName());
        // A higher server version opens the contract with eulaVersion 4. The stored version stays
        // 3, because storing happens only on agree, as the contract test shows.
        assertEquals("4", contract.getStringExtra("eulaVersion"));
        assertEquals("3", Prefs.get("EULA_VERSION"));
    }

    @Test
    public void versionCheckShowsTheUpdateDialogOnlyForAHigherVersion() throws Exception {
        startMain();
        awaitStartupChecks();
        // With the backend's default latest version, no update dialog appears.
        assertNull(ShadowAlertDialog.getLatestDialog());

        // The check must treat version code 2 as newer than the installed build for the dialog to
        // appear.
        backend.setLatestVersionCode(2);
        // Android 8.1, before PackageInfo.getLongVersionCode: the check reads the old versionCode.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            startMain();
        } finally {
            // Restored in finally even if the start throws, so later code and tests see the real
            // level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Wait.until("the update dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        // The dialog title carries the version the backend reported.
        assertEquals("发现新版本 1.0.2", shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void pushInitKeepsTheDeviceId() {
        // Emptied first, so a non-empty value after start shows that this start set it.
        PushRegistrationHolder.registrationId = "";
        startMain();
        ShadowLooper.idleMainLooper();
        assertFalse(PushRegistrationHolder.registrationId.isEmpty());
        assertEquals(PushManager.getDevId(), PushRegistrationHolder.registrationId);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws InterruptedException {
        AppMainActivity main = startMain();
        // An event queued before back must be uploaded by the first press, leaving the queue
        // empty.
        DATracker.getInstance().trackEvent("before_back");
        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertTrue(DATracker.getInstance().getQueuedEvents().isEmpty());
        assertEquals("before_back", DATracker.getInstance().getUploadedEvents()
                .get(DATracker.getInstance().getUploadedEvents().size() - 1).name);
        assertFalse(main.isFinishing());

        // Waiting 2.1 seconds puts the next press outside the two-second window, so it only warns
        // again; the press right after it falls inside the window and finishes.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
