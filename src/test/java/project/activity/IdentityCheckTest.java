/*
 * Tests the identity-check path from a scanned QR code, through the name and ID form, to the face
 * check and its verdict screen. openScanner starts QRCodeActivity without camera permission and
 * asserts that it asks for permission. scanUrl builds the payload a code would carry. openForm
 * starts AuthenticationActivity the way a scan for the "dzplatform" client would. nextStarted
 * waits for a screen that the app starts asynchronously. The backend decides whether a face code
 * is valid and whether a name matches an ID number.
 */
package project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import backend.StandInBackend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.wisdom.dzapp.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.BackendTest;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class IdentityCheckTest extends BackendTest {

    /**
     * Only lowercase input of this value is typed into the form; the face-check intent must still
     * carry it exactly as written here.
     */
    private static final String ID_NUMBER = "11010519491231002X";

    private QRCodeActivity openScanner() {
        QRCodeActivity.start(app);
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Without the camera permission the scanner asks for it instead of starting the camera.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        return scanner;
    }

    /**
     * The scanner reads the client and the code from this query; a client other than dzplatform or
     * battlenet is refused.
     */
    static String scanUrl(String client, String code) {
        return "https://platform.example/verify?action=VeriFace&client=" + client + "&code=" + code;
    }

    private AuthenticationActivity openForm(String code) {
        AuthenticationActivity.start(app, code, "dzplatform", "q");
        return Robolectric.buildActivity(AuthenticationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * peek leaves the intent queued while waiting; the get that follows removes it, so each
     * started screen is returned once.
     */
    private Intent nextStarted() {
        Wait.until("a screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void scannedCodesAreRoutedByClient() {
        QRCodeActivity scanner = openScanner();
        // Both supported clients route to AuthenticationActivity, and the code and client arrive
        // as the "code" and "client" extras.
        scanner.onScanResultCallback(new Result(scanUrl("dzplatform", "c1"), null, null, BarcodeFormat.QR_CODE));
        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals("c1", auth.getStringExtra("code"));
        assertEquals("dzplatform", auth.getStringExtra("client"));

        scanner.onScanResultCallback(new Result(scanUrl("battlenet", "c2"), null, null, BarcodeFormat.QR_CODE));
        auth = shadowOf(app).getNextStartedActivity();
        assertEquals("battlenet", auth.getStringExtra("client"));

        // An unsupported client gives a toast, and text that is not a verify URL is shown as a
        // toast as it stands. Neither starts a screen, which the final assertNull checks.
        scanner.onScanResultCallback(new Result(scanUrl("other", "c3"), null, null, BarcodeFormat.QR_CODE));
        assertEquals("暂不支持", ShadowToast.getTextOfLatestToast());
        scanner.onScanResultCallback(new Result("just some text", null, null, BarcodeFormat.QR_CODE));
        assertEquals("just some text", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theScannerStartsTheCameraOnceAllowed() {
        // With the permission granted in advance, no permission request is started and the scanner
        // stays open.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QRCodeActivity.start(app);
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Wait.settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void theFormChecksTheCodeAndEachInputBeforeTheFaceCheck() {
        AuthenticationActivity unknown = openForm("face-unknown");
        // OK stays disabled while the code is checked. For an unknown code the backend's message
        // is shown in a dialog, and confirming it closes the form.
        assertFalse(unknown.findViewById(R.id.ok).isEnabled());
        Wait.until("the server's message", () -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("二维码已过期，请刷新后重新扫描", shadowOf(message).getMessage().toString());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.settle();
        assertTrue(unknown.isFinishing());

        AuthenticationActivity form = openForm(backend.issueFaceCode());
        // The loading view hides once the backend has accepted the code, and only then do the
        // input checks below apply.
        Wait.until("the code check", () -> form.findViewById(R.id.loading).getVisibility() != android.view.View.VISIBLE);
        // The checks run in a fixed order, one toast per tap: name, then ID number, then the
        // agreement checkbox, then camera permission.
        form.findViewById(R.id.ok).performClick();
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.input_name)).setText("张三");
        form.findViewById(R.id.ok).performClick();
        assertEquals("请填写身份证号", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.input_id_number)).setText("110105194912310021");
        form.findViewById(R.id.ok).performClick();
        assertEquals("开始人脸识别前需要阅读《网易易盾隐私政策》并勾选同意", ShadowToast.getTextOfLatestToast());
        ((CheckBox) form.findViewById(R.id.check)).setChecked(true);
        form.findViewById(R.id.ok).performClick();
        // Without the camera permission, OK opens the easypermissions settings holder, and the ID
        // number is never sent to the backend.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity", settings.getComponent().getClassName());
        // This resolves only if the manifest declares the holder activity.
        assertNotNull(app.getPackageManager().resolveActivity(settings, 0));
        assertFalse(backend.getRequests().contains("GET /api/v1/facial/checkNationalId"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        form.findViewById(R.id.ok).performClick();
        // The check compares against the earlier dialog so that the stale code-expiry dialog is
        // not taken for the new one.
        Wait.until("the error dialog", () -> ShadowAlertDialog.getLatestDialog() != message);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(((TextView) error.findViewById(R.id.update_content)).getText().toString().contains("请确认您填写的实名信息是否有误"));
        // Retry dismisses the error and leaves the form open for a second attempt.
        error.findViewById(R.id.retry).performClick();

        ((EditText) form.findViewById(R.id.input_id_number)).setText(ID_NUMBER.toLowerCase());
        form.findViewById(R.id.ok).performClick();
        Intent face = nextStarted();
        assertEquals(FaceCheckActivity.class.getName(), face.getComponent().getClassName());
        assertEquals(ID_NUMBER, face.getStringExtra("idNumber"));
        assertTrue(form.isFinishing());
    }

    private Intent faceCheck(String code, String name) {
        // A plain activity acts as the host that starts the face check, the way the form would.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FaceCheckActivity.start(host, code, name, ID_NUMBER);
        FaceCheckActivity face = Robolectric.buildActivity(FaceCheckActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The face check reports its verdict by starting a result screen and finishing itself;
        // this returns that screen's intent.
        Intent result = nextStarted();
        assertTrue(face.isFinishing());
        return result;
    }

    @Test
    public void theFaceCheckShowsTheServersVerdict() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The backend pairs this name with ID_NUMBER. The same name leads to the success screen,
        // while another name leads to the failure screen with a reason in "result".
        backend.registerIdentity("张三", ID_NUMBER);
        assertEquals(FaceCheckSuccessActivity.class.getName(),
                faceCheck(backend.issueFaceCode(), "张三").getComponent().getClassName());

        Intent failure = faceCheck(backend.issueFaceCode(), "李四");
        assertEquals(FaceCheckFailureActivity.class.getName(), failure.getComponent().getClassName());
        assertEquals("身份信息与本人不符", failure.getStringExtra("result"));
        assertNotNull(failure);
    }
}
