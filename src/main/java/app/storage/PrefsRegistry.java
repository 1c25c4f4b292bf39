package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 提供可切换的 {@link PrefsProvider}
 * <p>1. 用户通过 {@link #setProvider(PrefsProvider)} 注入自定义实现
 * <p>2. 若未设置，则使用默认的 SharedPreferences 实现
 */
public class PrefsRegistry {

    private static PrefsProvider provider;

    /**
     * 设置自定义 {@link PrefsProvider}
     */
    public static void setProvider(PrefsProvider prefsProvider) {
        provider = prefsProvider;
    }

    /**
     * 获取 SharedPreferences 实例
     */
    public static SharedPreferences getPrefs(Context context, String fileName) {
        // If the custom provider returns null for a file, the app-private SharedPreferences file
        // of that name is used. A provider may therefore handle only some files.
        SharedPreferences prefs = null;
        if (provider != null) {
            prefs = provider.getPrefs(fileName);
        }
        if (prefs == null) {
            prefs = getDefaultPrefs(context, fileName);
        }
        return prefs;
    }

    /**
     * 默认 SharedPreferences 实现
     */
    private static SharedPreferences getDefaultPrefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

}
