/*
 * Sets a screen's soft-input mode once; nothing is stored.
 */
package app.common;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Makes a screen with input fields shrink above the soft keyboard instead of being covered by it.
 */
public final class KeyboardResizeHelper {

    private KeyboardResizeHelper() {
    }

    public static void attach(Activity activity) {
        if (activity != null) {
            // ADJUST_RESIZE shrinks the window above the keyboard, and STATE_HIDDEN keeps the
            // keyboard closed when the screen opens; a null activity is ignored.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
}
