/*
 * Every overload resolves its text and funnels into show(Context, CharSequence), which shows a
 * short toast. showLongToast builds its own long toast instead.
 */
package app.core.common.ui.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's one toast helper. Each call does nothing for a null context.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void show(Context context, int resId) {
        if (context != null) {
            // A resource id that does not exist makes getString throw Resources.NotFoundException.
            show(context, context.getString(resId));
        }
    }

    /** Shows String.format(format, args). */
    public static void show(Context context, String format, Object... args) {
        // String.format runs before the delegate checks the context, so a format that does not
        // match its args throws even when the context is null.
        show(context, String.format(format, args));
    }

    /** Shows String.format(format, args) for the long duration. */
    public static void showLongToast(Context context, String format, Object... args) {
        if (context != null) {
            // The text is formatted only after the null check, unlike the short format overload.
            Toast.makeText(context, String.format(format, args), Toast.LENGTH_LONG).show();
        }
    }
}
