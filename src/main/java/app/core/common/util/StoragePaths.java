/*
 * Computes the external storage root once, when the class loads, and shares it as a static string.
 */
package app.core.common.util;

import android.os.Environment;

/**
 * Where the app may keep files.
 */
public final class StoragePaths {

    private StoragePaths() {
    }

    /** The shared storage's root, ending with "/". */
    public static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
}
