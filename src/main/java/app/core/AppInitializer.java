/*
 * Prepares process-wide helpers from one Context. init runs Prefs, NimUtil, LocalCache,
 * StorageUtil and ModuleSetup in that order, then configures the shared ImageLoader singleton.
 */
package app.core;

import android.content.Context;

import b.h.a.a.a.c.c_2;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import app.core.module.shared.base.setup.ModuleSetup;
import app.core.util.data.LocalCache;
import app.core.util.data.Prefs;

import app.core.net.SslImageDownloader;

import ne.sh.utils.nim.util.NimUtil;
import ne.sh.utils.nim.util.storage.StorageUtil;

public class AppInitializer {

    public static void initImageLoader(Context context) {
        // Only the first call builds a configuration. Later calls, including a second init, leave
        // the singleton as it was.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration.Builder b = new ImageLoaderConfiguration.Builder(context);
            b.a(4);
            b.b();
            b.a(new c_2());
            // LIFO makes the most recently queued load run first, and network fetches go through
            // SslImageDownloader.
            b.tasksProcessingOrder(QueueProcessingType.LIFO);
            b.imageDownloader(new SslImageDownloader(context));
            ImageLoaderConfiguration config = b.build();
            ImageLoader.getInstance().init(config);
        }
    }
    public static void init(Context context) {
        Prefs.init(context);
        NimUtil.init(context);
        LocalCache.init(context);
        StorageUtil.init(context, null);
        ModuleSetup.init(context);
        initImageLoader(context);
    }
}
