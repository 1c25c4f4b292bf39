/*
 * Re-encodes a bitmap as JPEG, lowering the quality in steps of 10 until the bytes fit a kilobyte
 * budget.
 */
package app.core.common.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Makes an image small enough for a share request.
 */
public class ImageCompressor {

    /** The bitmap as JPEG, at the best quality whose size stays within maxKb (down to quality 10). */
    public byte[] compress(Bitmap bitmap, int maxKb) throws IOException {
        int quality = 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Example with maxKb 64: the limit is 65536 bytes, and the loop tries quality 100, 90 and
        // so on, stopping at the first size that fits or at quality 10, whose result may still
        // exceed the limit.
        while (out.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            // reset drops the previous attempt, so only the last encoding is returned.
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        out.close();
        return out.toByteArray();
    }
}
