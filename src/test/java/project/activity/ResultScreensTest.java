/*
 * Checks four simple screens: the face-check failure and success results, the login-canceled
 * dialog and the photo gallery. Each screen is opened through its own static start or launch
 * method and then built from the Intent that method queued. The tests read the texts each screen
 * shows and confirm that every close control finishes the activity. The helper launched pops the
 * next started Intent from the application, asserts it targets the expected class and runs the
 * activity through setup. Each start call must therefore be followed by exactly one launched call.
 */
package project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.wisdom.dzapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen through its own start method and builds the activity it asked for. */
    private <T extends android.app.Activity> T launched(Class<T> type) {
        // Removes the Intent from the application's queue; if the start method queued nothing, the
        // next line throws on the null Intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so views and dialogs shown
        // during start-up exist when the caller looks them up.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    @Test
    public void faceCheckFailureShowsTheReasonAndEachBackControlFinishes() {
        FaceCheckFailureActivity.start(app, "some reason");
        FaceCheckFailureActivity screen = launched(FaceCheckFailureActivity.class);
        // A non-empty reason is shown as given.
        assertEquals("some reason", ((TextView) screen.findViewById(R.id.result_message_text)).getText().toString());
        screen.findViewById(R.id.title_back_button).performClick();
        assertTrue(screen.isFinishing());

        // An empty reason falls back to the face_check_failure string resource.
        FaceCheckFailureActivity.start(app, "");
        screen = launched(FaceCheckFailureActivity.class);
        assertEquals(app.getString(R.string.face_check_failure),
                ((TextView) screen.findViewById(R.id.result_message_text)).getText().toString());
        // The title back button and the result back button each finish the screen; they are
        // checked on separate instances.
        screen.findViewById(R.id.result_back_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void faceCheckSuccessShowsItsTitleAndBackFinishes() {
        FaceCheckSuccessActivity.start(app);
        FaceCheckSuccessActivity screen = launched(FaceCheckSuccessActivity.class);
        assertEquals("身份认证", ((TextView) screen.findViewById(R.id.title_title_text)).getText().toString());
        screen.findViewById(R.id.result_back_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginCanceledShowsOnlyConfirmAndConfirmClosesBoth() {
        LoginCanceledActivity.start(app);
        LoginCanceledActivity screen = launched(LoginCanceledActivity.class);
        // The activity shows this dialog itself during setup, so it is the latest dialog
        // Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("欢迎回来", ((TextView) dialog.findViewById(R.id.tv_login_title)).getText().toString());
        assertEquals("预注销状态已解除，\n快去发现更多优质地图吧！",
                ((TextView) dialog.findViewById(R.id.tv_login_content)).getText().toString());
        // The dialog layout also has a cancel button and two more login options; this screen hides
        // all three and keeps only confirm.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_login_wangyi).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_login_battle).getVisibility());
        TextView confirm = dialog.findViewById(R.id.tv_confirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        // One click both dismisses the dialog and finishes the activity.
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void photoGalleryCountsPagesAndClosesOnTapOrClose() {
        String[] urls = {"https://cdn.example/a.png", "https://cdn.example/b.png"};
        // Starting at position 1 of two URLs, the counter reads position plus one over the count:
        // 2/2.
        PhotoGalleryActivity.launch(app, 1, urls);
        PhotoGalleryActivity screen = launched(PhotoGalleryActivity.class);
        TextView number = screen.findViewById(R.id.photo_gallery_num);
        assertEquals("2/2", number.getText().toString());
        ViewPager pager = screen.findViewById(R.id.photo_gallery_viewpager);
        pager.setCurrentItem(0);
        // The counter is read only after the main looper is idled, so any posted update has run;
        // page 0 gives 1/2.
        ShadowLooper.idleMainLooper();
        assertEquals("1/2", number.getText().toString());
        // Tapping the image in the first pager child finishes the screen, as does the close button
        // below.
        pager.getChildAt(0).findViewById(R.id.photo_gallery_img).performClick();
        assertTrue(screen.isFinishing());

        PhotoGalleryActivity.launch(app, 0, urls);
        screen = launched(PhotoGalleryActivity.class);
        screen.findViewById(R.id.photo_gallery_close).performClick();
        assertTrue(screen.isFinishing());

        // An empty URL array shows a toast and finishes at once instead of showing pages.
        PhotoGalleryActivity.launch(app, 0, new String[0]);
        screen = launched(PhotoGalleryActivity.class);
        assertEquals("没有要展示的图片", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
