/*
 * Static helpers for tests that move between screens. next waits for and builds the next started
 * activity, and shownModule reads the React module of the visible tab. fetch downloads a page body
 * with OkHttp, and pageShows calls the web view's registered JavaScript interface directly, as the
 * page's own script would.
 */
package support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactRootView;

import java.lang.reflect.Method;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What a user's phone does between screens: opens the next one, and plays a web page's part. */
public final class Screens {
    private Screens() {
    }

    /** Waits for the next started screen, checks its class and brings it up. */
    public static <T extends Activity> T next(Class<T> type) {
        Wait.until(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // taken once. The assert then fails if a different class was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The React module of the main screen's tab that is shown. */
    public static String shownModule(FragmentActivity main) {
        Fragment shown = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The last fragment that is not hidden wins. If every fragment is hidden, shown stays
            // null and the return line throws NullPointerException; the cast also assumes that
            // fragment's view is a ReactRootView.
            if (!fragment.isHidden()) {
                shown = fragment;
            }
        }
        return ((ReactRootView) shown.getView()).getJSModuleName();
    }

    /** The body of a page, as the web view would load it. */
    public static String fetch(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // The status code is not checked, so an error page's body comes back like any other.
            // Try-with-resources closes the response after the body is read.
            return response.body().string();
        }
    }

    /** The page's script hands its body to the app's JavaScript interface "android". */
    public static void pageShows(WebView webView, String body) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        // getMethod finds only public methods, and setAccessible still allows the call when the
        // interface's class itself is not public. The looper is idled afterwards so UI work posted
        // by show runs.
        Method show = bridge.getClass().getMethod("show", String.class);
        show.setAccessible(true);
        show.invoke(bridge, body);
        ShadowLooper.idleMainLooper();
    }
}
