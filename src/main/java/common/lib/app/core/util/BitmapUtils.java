/*
 * Decodes the image behind a content or file Uri into a full-size Bitmap through the
 * ContentResolver, closing the stream afterwards.
 */
package common.lib.app.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** Decodes the image behind the uri; null when it is missing or not an image. */
    public static Bitmap decodeUri(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // An unreadable uri makes openInputStream throw FileNotFoundException, an IOException,
            // to the caller; data that is not an image makes decodeStream return null.
            return in == null ? null : BitmapFactory.decodeStream(in);
        }
    }
}
