/*
 * Runs a QR code scanner screen with two input paths. The live camera path decodes frames with a
 * ZXing analyzer that is limited to QR codes inside a central area. The gallery path lets the user
 * pick an image, scales it to the preview size and decodes it with an ML Kit barcode client. Both
 * paths pass the decoded text to handleScanResult, which sends http(s) links with action=VeriFace
 * to AuthenticationActivity and reports and toasts any other text. The preview size is measured
 * once in onCreate and later read when scaling picked images. The ML Kit client is created in
 * onCreate and closed in onDestroy.
 */
package project.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.google.zxing.Result;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;

import common.lib.app.core.util.BitmapUtils;
import app.core.common.ui.util.EventReporter;
import app.core.common.ui.util.StringUtils;
import app.core.common.ui.util.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.common.AppHelper;
import com.wisdom.dzapp.R;

public class QRCodeActivity extends CaptureActivity {
    /**
     * ML Kit client used only for images picked from the gallery. It is assigned in onCreate and
     * must be closed in onDestroy.
     */
    private BarcodeScanner barcodeScanner;
    /**
     * Size of the camera preview view. It stays 0 until the first layout pass, and
     * onActivityResult treats 0 as not yet measured.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * The base class inflates this layout. It must contain tv_left_back, iv_header_right and
     * layout_camera_preview, which are looked up by id here.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_qr_code;
    }

    /**
     * Runs the base setup first, then wires the back and album buttons and replaces the default
     * analyzer on the camera scan.
     */
    @Override
    public void initCameraScan() {
        super.initCameraScan();
        ((TextView) findViewById(R.id.tv_left_back))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
        ((ImageView) findViewById(R.id.iv_header_right))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the picker for a single image. The picked photos come back through
                        // onActivityResult, which only handles request code 101.
                        AppHelper.selectImages(getActivity(), 1);
                    }
                });

        // Restricts decoding to QR hints and to an area at ratio 0.8 of the preview with zero
        // offsets, instead of scanning the full frame.
        DecodeConfig config = new DecodeConfig();
        config.setHints(DecodeFormatManager.QR_CODE_HINTS);
        config.setFullAreaScan(false);
        config.setAreaRectRatio(0.8f);
        config.setAreaRectVerticalOffset(0);
        config.setAreaRectHorizontalOffset(0);
        CameraScan scan = getCameraScan();
        scan.setPlayBeep(true);
        scan.setVibrate(true);
        scan.setAnalyzer(new MultiFormatAnalyzer(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preview has no size until it is laid out, so its width and height are read in a
        // global layout listener.
        View previewView = findViewById(R.id.layout_camera_preview);
        previewView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on its first call, so the size is
                                // captured once and later layout passes do not overwrite it.
                                previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                previewWidth = previewView.getWidth();
                                previewHeight = previewView.getHeight();
                            }
                        });
        // Builds a separate QR-only ML Kit client for still images, because the camera analyzer
        // works only on the live preview.
        barcodeScanner =
                BarcodeScanning.getClient(
                        new BarcodeScannerOptions.Builder()
                                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
        // Passing false leaves out the light-status-bar flag, so the screen is drawn edge to edge
        // under a transparent status bar.
        setStatusBarLightMode(false);
        // This only shows a toast when the camera permission is missing; it does not request the
        // permission.
        if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            ToastUtils.show(this, "请在设置中开启相机权限");
        }
    }

    @Override
    protected void onDestroy() {
        // The scanner is released before the base teardown.
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        super.onDestroy();
    }

    /**
     * Lays the content out behind the status bar and makes the bar transparent. On Android P and
     * later the window also extends into display cutouts on the short edges. On M and later,
     * dark=true adds the light-status-bar flag. Below M, the dark flag has no effect and the same
     * layout flags as dark=false are set.
     */
    protected void setStatusBarLightMode(boolean dark) {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (dark) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * A null context is ignored. FLAG_ACTIVITY_NEW_TASK lets callers that are not activities start
     * this screen.
     */
    public static void start(Context context) {
        if (context != null) {
            Intent i = new Intent(context, QRCodeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Handles the decoded text, then returns whatever the base class returns for the same result.
     */
    @Override
    public boolean onScanResultCallback(Result rawResult) {
        if(rawResult != null)
        {
            handleScanResult(rawResult.getText());
        }
        return super.onScanResultCallback(rawResult);
    }

    private void handleScanResult(String url) {
        // Empty or null text is neither reported nor shown.
        if (StringUtils.isEmpty(url)) {
        }
        else if(url.startsWith("https://") || url.startsWith("http://"))
        {
            try {
                Uri uri = Uri.parse(url);
                if(uri != null)
                {
                    String action = uri.getQueryParameter("action");
                    if(!StringUtils.isEmpty(action) && action.equalsIgnoreCase("VeriFace"))
                    {
                        String client = uri.getQueryParameter("client");
                        String code = uri.getQueryParameter("code");
                        // Takes the full raw query string, not a single parameter.
                        String callback_uri = uri.getQuery();
                        // The client parameter decides which verification screen handles the link
                        if (!StringUtils.isEmpty(client)) {
                            // Both known client values make the same call. Any other value only
                            // shows a toast.
                            switch (client) {
                                case "dzplatform":
                                    AuthenticationActivity.start(getActivity(), code, client, callback_uri);
                                    break;
                                case "battlenet":
                                    AuthenticationActivity.start(getActivity(), code, client, callback_uri);
                                    break;
                                default:
                                    ToastUtils.show(getActivity(), "暂不支持");
                                    break;
                            }
                        }
                        // Scantype 1 is reported for every VeriFace link, whatever the outcome for
                        // the client.
                        EventReporter.report("scan", "scantype", "1");
                    }
                    else
                    {
                        // An http(s) link without the VeriFace action gets the same scantype 3
                        // report and raw-text toast as plain text.
                        EventReporter.report("scan", "scantype", "3");
                        ToastUtils.show(this, url);
                    }
                }
                else
                {
                    EventReporter.report("scan", "scantype", "3");
                    ToastUtils.show(this, url);
                }
            } catch (Exception e) {
                // Any exception while parsing the link falls back to the same report and toast as
                // unrecognised text.
                EventReporter.report("scan", "scantype", "3");
                ToastUtils.show(this, url);
                e.printStackTrace();
            }
        }
        else
        {
            EventReporter.report("scan", "scantype", "3");
            ToastUtils.show(this, url);
        }
    }

    /**
     * Acts only on RESULT_OK with request code 101. Every result, handled or not, is still
     * forwarded to the base class at the end.
     */
    @Override
    public void onActivityResult(int requestCode, final int result_code, Intent data) {

        if (Activity.RESULT_OK == result_code) {
            if (requestCode == 101) {
                // Reads the photo list that the picker returns under this extra key. A missing
                // list skips decoding.
                ArrayList<Photo> resultPhotos = data.getParcelableArrayListExtra("keyOfEasyPhotosResult");
                if (resultPhotos != null) {

                    for (Photo photo : resultPhotos) {
                        try {
                            Bitmap bitmap = BitmapUtils.decodeUri(getActivity(), photo.uri);
                            if(bitmap != null) {
                                // Scale the picked image down to the preview size before decoding;
                                // before the first layout pass has measured the preview, the image
                                // keeps its own size
                                Pair<Integer, Integer> scaledSize = previewWidth > 0 && previewHeight > 0
                                        ? new Pair<>(previewWidth, previewHeight) : new Pair<>(bitmap.getWidth(), bitmap.getHeight());
                                // The larger ratio makes the image fit inside the preview while
                                // keeping its aspect ratio. For a 2000x1000 image and a 1000x2000
                                // preview, max(2, 0.5)=2 gives 1000x500. A 500x500 image gives
                                // max(0.5, 0.25)=0.5 and is enlarged to 1000x1000. An unmeasured
                                // preview gives a factor of 1 and keeps the image size.
                                float scaleFactor =
                                        Math.max(
                                                (float) bitmap.getWidth() / (float) (scaledSize.first),
                                                (float) bitmap.getHeight() / (float) (scaledSize.second));
                                Bitmap scaledBitmap =
                                        Bitmap.createScaledBitmap(
                                                bitmap,
                                                (int) (bitmap.getWidth() / scaleFactor),
                                                (int) (bitmap.getHeight() / scaleFactor),
                                                true);
                                if(scaledBitmap != null) {
                                    // Rotation 0 means the bitmap is processed exactly as decoded,
                                    // with no orientation correction.
                                    InputImage image =
                                            InputImage
                                                    .fromBitmap(scaledBitmap, 0);
                                    // Decoding runs asynchronously, so the loop moves on before a
                                    // result arrives. Only the success path is handled.
                                    barcodeScanner
                                            .process(image)
                                            .addOnSuccessListener(
                                                    (OnSuccessListener<List<Barcode>>)
                                                            barcodeValues -> {
                                                                // Only the first barcode is used. When none is found
                                                                // the iterator is empty, and no toast or navigation
                                                                // follows.
                                                                Iterator<Barcode> iterator = barcodeValues.iterator();
                                                                if (iterator.hasNext()) {
                                                                    String url = iterator.next().getRawValue();
                                                                    Log.v("tags", "url= " + url);
                                                                    // View updates and the navigation in
                                                                    // handleScanResult are posted to the UI thread.
                                                                    runOnUiThread(() -> {
                                                                        if(!StringUtils.isEmpty(url)){
                                                                            handleScanResult(url);
                                                                            // After a non-empty result has been handled, the
                                                                            // scanner screen closes.
                                                                            finish();
                                                                        }
                                                                        else{
                                                                            ToastUtils.show(this, "图片上未找到二维码");
                                                                        }
                                                                    });
                                                                }
                                                            });
                                }
                                else
                                {
                                    ToastUtils.show(getActivity(), "图片不存在");
                                }
                            }
                            else {
                                // A picked image that cannot be decoded into a bitmap shows a
                                // not-found toast, and the loop continues with the next photo.
                                ToastUtils.show(getActivity(), "图片不存在");
                            }
                        } catch (Exception e) {
                            // A failure while reading or scaling one photo shows a toast and does
                            // not stop the loop.
                            ToastUtils.show(getActivity(), "读取图片失败");
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, result_code, data);
    }

    /**
     * Returns this activity, so anonymous listeners and lambdas can pass it where an Activity is
     * required.
     */
    private Activity getActivity() {
        return this;
    }
}
