/*
 * Stand-in for ML Kit barcode scanning (not served): it decodes QR codes in a bitmap with zxing
 * core, which is served. The scanner answers a task with the QR codes found.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner implements Closeable {
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    /**
     * Decodes at once and returns a finished task, ignores the image's rotation and finds at most
     * one QR code. ML Kit works in the background, honours rotation and can return several codes
     * in many formats.
     */
    public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> found = new ArrayList<>();
        if ((options.formats & Barcode.FORMAT_QR_CODE) != 0) {
            Bitmap bitmap = image.getBitmapInternal();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                Result result = new QRCodeReader().decode(binary, hints);
                if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
                    found.add(new Barcode(Barcode.FORMAT_QR_CODE, result.getText()));
                }
            } catch (NotFoundException e) {
                // No QR code in the image: the list stays empty.
            } catch (ReaderException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(found);
    }

    @Override
    public void close() {
    }
}
