/*
 * Converts density-independent units to whole pixels for the system display.
 */
package app.core.kit.common.util;

import android.content.res.Resources;

/**
 * Unit conversions for the screen the app runs on.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    public static int dpToPx(float dp) {
        // Example: 10 dp at density 2.75 gives 27.5, which Math.round turns into 28.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
