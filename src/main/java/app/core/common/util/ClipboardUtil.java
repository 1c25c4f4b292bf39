/*
 * Replaces the system clipboard's primary clip with the given plain text.
 */
package app.core.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * The system clipboard.
 */
public final class ClipboardUtil {

    private ClipboardUtil() {
    }

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is only the clip's label, and context must be non-null for the service lookup.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
