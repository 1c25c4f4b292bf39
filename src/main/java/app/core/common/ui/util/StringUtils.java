/*
 * Null-tolerant text checks; for example, isEmpty guards the push subscription's device id.
 */
package app.core.common.ui.util;

import android.widget.TextView;

/**
 * The app's one string helper.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null and for "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** The view's text without surrounding blanks; "" for a null view or text. */
    public static String getText(TextView view) {
        if (view == null || view.getText() == null) {
            return "";
        }
        // Trims only leading and trailing whitespace: "  ab c  " becomes "ab c".
        return view.getText().toString().trim();
    }
}
