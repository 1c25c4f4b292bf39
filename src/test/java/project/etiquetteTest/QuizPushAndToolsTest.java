/*
 * Robolectric tests that drive the etiquette quiz screens, the push receiver, the login SDK's
 * error path, the analytics crash handler and the network diagnosis screen against StandInBackend.
 * Through BackendTest each test gets the Robolectric application as app and a freshly reset
 * backend. Quiz tests go through openQuiz, then options, which lets the delayed page change run
 * and finds the visible question's option list. answerAll clicks begin and then the right option
 * of each of the ten questions. Tests whose result arrives over HTTP poll with Wait.until, which
 * also runs what those replies post to the main looper.
 */
package project.etiquetteTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.StandInBackend;

import com.netease.loginapi.URSdk;
import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSAPICallback;
import com.netease.loginapi.expose.vo.LoginOptions;
import com.netease.mobidroid.CrashHandler;
import com.netease.mobidroid.SharedPrefsHelper;
import com.wisdom.dzapp.MainApplication;
import com.wisdom.dzapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.common.AppHelper;
import project.push.PushRegistrationHolder;
import ray.toolkit.pocketx.activity.NEURSNetworkActivity;
import ray.toolkit.pocketx.base.NetDiagnosis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import support.BackendTest;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class QuizPushAndToolsTest extends BackendTest {


    /**
     * The quiz's own start method only records the intent under Robolectric.
     * getNextStartedActivity takes it off the queue, so later peeks see only screens started after
     * this one, and setup runs the activity through create and resume.
     */
    private EtiquetteTestActivity openQuiz() {
        EtiquetteTestActivity.start(app);
        return Robolectric.buildActivity(EtiquetteTestActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The visible question's options, after the 300 ms page change. */
    private LinearLayout options(EtiquetteTestActivity quiz) {
        // Runs main-looper tasks due within the next 300 ms, so a page switch posted by the
        // previous click has happened before the views are searched.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View page = quiz.findViewById(R.id.content_frame);
        // The last fragment that is not hidden and whose view holds an option layout wins. If none
        // qualifies, the search falls back to the activity's content_frame.
        for (androidx.fragment.app.Fragment fragment : quiz.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden() && fragment.getView() != null && fragment.getView().findViewById(R.id.etiquette_test_item_layout) != null) {
                page = fragment.getView();
            }
        }
        return page.findViewById(R.id.etiquette_test_item_layout);
    }

    private String pageLabel(LinearLayout options) {
        // Assumes the page label is a child of the option list's parent, so both belong to the
        // same page.
        return ((TextView) ((View) options.getParent()).findViewById(R.id.etiquette_test_page)).getText().toString();
    }

    private void answerAll(EtiquetteTestActivity quiz) {
        quiz.findViewById(R.id.etiquette_test_begin).performClick();
        // The quiz is assumed to have exactly ten questions. Each pass calls options again, which
        // lets the previous right answer's page change run first.
        for (int question = 0; question < 10; question++) {
            LinearLayout options = options(quiz);
            // getRightIndex is used as the child index of the right row; the click goes to the
            // row's inner etiquette_test_item view, not to the row itself.
            options.getChildAt(quiz.tests.get(question).getRightIndex()).findViewById(R.id.etiquette_test_item).performClick();
        }
    }

    @Test
    public void aWrongAnswerBlocksForTwoSecondsAndARightOneMovesOn() {
        EtiquetteTestActivity quiz = openQuiz();
        quiz.findViewById(R.id.etiquette_test_begin).performClick();
        LinearLayout first = options(quiz);
        assertEquals("1/1", pageLabel(first));
        int right = quiz.tests.get(0).getRightIndex();
        // Assumes four options per question. The option after the right one is wrong, wrapping
        // around; for example, a right index of 3 gives child 0.
        View wrong = first.getChildAt((right + 1) % 4);
        wrong.findViewById(R.id.etiquette_test_item).performClick();
        // A wrong answer marks that row by giving its status view a background.
        assertNotNull(wrong.findViewById(R.id.etiquette_test_item_status).getBackground());
        // Clicking the right option while the wrong answer's block is on does not advance: the
        // label below is still 1/1.
        first.getChildAt(right).findViewById(R.id.etiquette_test_item).performClick();
        assertEquals("1/1", pageLabel(options(quiz)));

        // Advancing the main-looper clock by two seconds ends the block; the status background is
        // expected to be cleared by then.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(null, wrong.findViewById(R.id.etiquette_test_item_status).getBackground());
        first.getChildAt(right).findViewById(R.id.etiquette_test_item).performClick();
        // Once the block is over, the same right click moves to the next page, whose label reads
        // 1/2.
        assertEquals("1/2", pageLabel(options(quiz)));
    }

    @Test
    public void tenRightAnswersSubmitThePass() {
        StandInBackend.Player player = backend.addPhonePlayer("13700000001", "secret1");
        // The backend's pass route sets etiquettePassed only when the token header names a
        // session, so this sign-in is what lets the assertion on player hold.
        AppHelper.setLoginInfo(backend.signIn(player));
        EtiquetteTestActivity quiz = openQuiz();
        answerAll(quiz);
        // The pass request runs on another thread, so the test polls; peek leaves the intent
        // queued for the getNextStartedActivity call below.
        Wait.until("the success screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(EtiquetteTestSuccessActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.etiquettePassed);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void aRefusedPassShowsTheFailScreenWhoseRetryStartsAgain() {
        // No one is signed in here, so the backend's pass route finds no session and replies with
        // status 401, which is expected to lead to the fail screen.
        EtiquetteTestActivity quiz = openQuiz();
        answerAll(quiz);
        Wait.until("the fail screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent failIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(EtiquetteTestFailActivity.class.getName(), failIntent.getComponent().getClassName());
        EtiquetteTestFailActivity fail = Robolectric.buildActivity(EtiquetteTestFailActivity.class, failIntent).setup().get();
        fail.findViewById(R.id.etiquette_test_fail_retry).performClick();
        // The retry button starts a new quiz and finishes the fail screen.
        assertEquals(EtiquetteTestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fail.isFinishing());
    }

    @Test
    public void leavingAsksFirst() {
        EtiquetteTestActivity quiz = openQuiz();
        // Going back only opens a confirmation dialog; the quiz keeps running until a button
        // decides.
        quiz.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(quiz.isFinishing());
        // The negative button keeps the quiz open. The looper is idled after each click so that
        // any posted dismissal or finish runs before the check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(quiz.isFinishing());
        // The title bar's left view asks the same question, and its positive button is the one
        // that finishes the quiz.
        quiz.findViewById(R.id.mian_title_bar_left_view).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void pushReceiverKeepsAndSubscribesANewDeviceIdAndNotifiesInFront() {
        // setPackage limits the broadcast to this app's receivers; the devId extra carries the new
        // device id.
        app.sendBroadcast(new Intent("com.netease.pushclient.action.NEW_DEVID").setPackage(app.getPackageName()).putExtra("devId", "dev-42"));
        ShadowLooper.idleMainLooper();
        assertEquals("dev-42", PushRegistrationHolder.registrationId);
        // The subscription goes out over HTTP, so it is polled. The backend keys its subscriptions
        // by the device id it received.
        Wait.until("the subscription", () -> backend.getPushSubscriptions().containsKey("dev-42"));

        // A plain activity is started and resumed, so the app has a screen in front when the
        // notify broadcast arrives.
        Robolectric.buildActivity(android.app.Activity.class).setup();
        app.sendBroadcast(new Intent("com.netease.pushclient.action.NOTIFY").setPackage(app.getPackageName())
                .putExtra("title", "新消息").putExtra("msg", "你的地图有新评论"));
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted, and its title comes from the broadcast's title
        // extra.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("新消息", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void theLoginSdkOffersItsErrorsToTheAppsHandlers() {
        // A one-element array lets the anonymous callback record a result in a local that must
        // stay effectively final.
        boolean[] heard = new boolean[1];
        URSdk.customize(new URSAPICallback() {
            @Override
            public void onSuccess(URSAPI api, Object rsp, Object extra) {
                throw new IllegalStateException("the screen broke");
            }

            @Override
            public void onError(URSAPI api, int code, int errcode, String errdesc, Object data, Object extra) {
                heard[0] = true;
            }
        }).build().requestURSLogin("tyrande@163.com", "md5", new LoginOptions(LoginOptions.AccountType.EMAIL));
        ShadowLooper.idleMainLooper();
        // After the request's main-looper work has run, onError has not been called, even though
        // onSuccess throws.
        assertFalse(heard[0]);

        // Denying INTERNET and running onCreate again makes the SDK set-up fail. The exact toast
        // is then expected: two messages joined by a blank line.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        ((MainApplication) app).onCreate();
        ShadowLooper.idleMainLooper();
        assertEquals("urs错误提示：缺少网络权限\r\n\r\n[WILDCARD_EXCEPTION]错误被拦截：SDK初始化失败null@1001",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAnalyticsCrashHandlerMarksTheCrashAndHandsItToThePreviousHandler() throws Exception {
        // The JVM-wide default handler is saved here and restored in the finally block, so later
        // tests keep the handler they expect.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> heard = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> heard.add(e));
        RuntimeException crash = new RuntimeException("crash");
        try {
            // A thread with no handler of its own, as most are.
            Thread thread = new Thread(() -> {
                // init runs after the recording handler is installed, so that is the previous
                // handler it passes crashes to, as the first assertion below checks.
                CrashHandler.getInstance().init(app);
                // The crash is handed straight to the current default handler instead of being
                // thrown, so the thread ends normally and join returns.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            });
            thread.start();
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Collections.singletonList(crash), heard);
        // Besides passing the crash on, the handler has stored START_TYPE_CRASH as the session's
        // start type in its shared preferences.
        assertEquals(SharedPrefsHelper.START_TYPE_CRASH, SharedPrefsHelper.getInstance(app)
                .getString(SharedPrefsHelper.SESSION_PREF_FILE, SharedPrefsHelper.KEY_SESSION_START_TYPE, null));
    }

    @Test
    public void diagnosisScreen() {
        NEURSNetworkActivity screen = Robolectric.buildActivity(NEURSNetworkActivity.class).setup().get();
        TextView echoView = screen.findViewById(R.id.echo);
        String echo = echoView.getText().toString();
        // Before any host has reported, the echo already shows the diagnosis id and an in-progress
        // marker.
        assertTrue(echo.contains("网络诊断id:" + NetDiagnosis.getDiagnosisId()));
        assertTrue(echo.contains("诊断中"));
        String last = NetDiagnosis.getHosts().get(NetDiagnosis.getHosts().size() - 1);
        // The wait ends once the last host's entry appears. Because every host is checked right
        // after, this relies on the reports arriving in host order.
        Wait.until("every host's report", () -> echoView.getText().toString().contains(last + ":"));
        assertEquals(5, NetDiagnosis.getHosts().size());
        for (String host : NetDiagnosis.getHosts()) {
            assertTrue(echoView.getText().toString().contains("安卓诊断 " + host + ": dns 127.0.0.1, tcp "));
        }
        screen.findViewById(R.id.btnBottom).performClick();
        assertTrue(screen.isFinishing());
    }
}
