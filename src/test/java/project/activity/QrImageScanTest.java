/*
 * Drives the QR scanner's album path under Robolectric with native graphics. The test opens
 * QRCodeActivity through its start method, taps the header button to launch the photo picker, then
 * feeds picked-photo results back by hand. png draws real bitmaps and writes them as PNG temp
 * files, so the scanner decodes actual pixels. A blank image must leave the scanner open and start
 * nothing. A QR image holding the scan URL must start AuthenticationActivity with the decoded code
 * and finish the scanner, even on a scanner that was created but never laid out.
 */
package project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.huantansheng.easyphotos.ui.EasyPhotosActivity;
import com.wisdom.dzapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import support.Wait;

/** Real pixels (native graphics), so a picked image can be decoded; needs no backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrImageScanTest {

    /**
     * Robolectric's application, used both by the start calls and by the shadowOf lookups that
     * read the started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A PNG of the given size, holding the text as a QR code when text is not null. */
    private Uri png(String text) throws Exception {
        // The image is always 400 by 400 pixels. The QR matrix below is encoded at the same size,
        // so each matrix cell maps to exactly one pixel.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Starting from all white means a null text gives an image with no dark modules, which the
        // blank-pick case relies on.
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int x = 0; x < 400; x++) {
                for (int y = 0; y < 400; y++) {
                    // Only set cells are painted; unset ones keep the white background, giving
                    // black-on-white contrast.
                    if (matrix.get(x, y)) {
                        bitmap.setPixel(x, y, Color.BLACK);
                    }
                }
            }
        }
        // A real file is needed because the picked Photo carries a file Uri that the scanner
        // opens; the file is not deleted here.
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored and module edges stay exact.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void aPickedImageIsDecodedAndRouted() throws Exception {
        QRCodeActivity.start(app);
        // start only queues an Intent on the application; building from that same Intent runs the
        // scanner through setup with whatever extras start put in.
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Cleared so the later null check on the application queue sees only what the picks start.
        shadowOf(app).clearNextStartedActivities();
        scanner.findViewById(R.id.iv_header_right).performClick();
        // The picker is started for a result from the scanner, so it is read from the activity's
        // queue, not the application's.
        ShadowActivity.IntentForResult album = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(EasyPhotosActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(101, album.requestCode);
        shadowOf(app).clearNextStartedActivities();

        ArrayList<Photo> blank = new ArrayList<>();
        // png(null) gives an all-white image, so decoding finds no code.
        blank.add(new Photo("blank.png", png(null)));
        // The result is replayed against the picker's own Intent so Robolectric can match it to
        // request code 101 and deliver it to onActivityResult.
        shadowOf(scanner).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(EasyPhotosActivity.RESULT_PHOTOS, blank));
        // Settling lets any posted decoding work finish before asserting that nothing started and
        // the scanner stayed open.
        Wait.settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(scanner.isFinishing());

        ArrayList<Photo> picked = new ArrayList<>();
        // The QR text is the scan URL built by IdentityCheckTest for code c9, which the scanner
        // must parse back out.
        picked.add(new Photo("qr.png", png(IdentityCheckTest.scanUrl("dzplatform", "c9"))));
        shadowOf(scanner).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(EasyPhotosActivity.RESULT_PHOTOS, picked));
        // Polls instead of settling once, because the routed start only shows up after the decode
        // has completed.
        Wait.until("the routed code", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals("c9", auth.getStringExtra("code"));
        assertTrue(scanner.isFinishing());

        // A recreated scanner can get the pick before its first layout pass measures the preview.
        QRCodeActivity unmeasured = Robolectric.buildActivity(QRCodeActivity.class, new Intent(app, QRCodeActivity.class)).create().get();
        // Only create has run, so no layout pass has measured the preview when the result arrives;
        // settle drains what create posted.
        Wait.settle();
        shadowOf(app).clearNextStartedActivities();
        // onActivityResult is called directly with request code 101 because this instance never
        // started the picker itself.
        unmeasured.onActivityResult(101, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(EasyPhotosActivity.RESULT_PHOTOS, picked));
        Wait.until("the routed code", () -> shadowOf(app).peekNextStartedActivity() != null);
        auth = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals("c9", auth.getStringExtra("code"));
    }

}
