/*
 * Static wrappers over the SharedPreferences that PrefsRegistry.getPrefs picks for a file name.
 * String values pass through StringCodec, encoded on write and decoded on read, while long values
 * are stored as they are. A null context makes reads return the default or null and makes writes
 * do nothing; writes go through apply, which queues the disk write.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.StringCodec;

import model.ServerAddress;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrefsHelper {


    /**
     * 获取long数值
     */
    public static long getLong(Context context, String fileName, String key, long defValue) {
        long res = defValue;
        if (context != null) {
            // Long values skip StringCodec, unlike the string methods.
            res = PrefsRegistry.getPrefs(context,fileName).getLong(key, defValue);
        }
        return res;
    }

    /**
     * 存储long数值
     */
    public static void putLong(Context context, String fileName, String key, long value) {
        if (context != null) {
            SharedPreferences.Editor editor = PrefsRegistry.getPrefs(context,fileName).edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    /**
     * 存储服务器列表
     */
    public static void putServices(Context context, String fileName, List<ServerAddress> services) {
        if (context == null) return;
        // A null or empty list writes nothing and leaves earlier entries.
        if (services == null || services.size() == 0) return;

        SharedPreferences.Editor editor = PrefsRegistry.getPrefs(context,fileName).edit();
        int size = services.size();
        ServerAddress item;
        for (int i = 0; i < size; i++) {
            item = services.get(i);
            if (item == null) continue;
            // The key is the host and the value the encoded toString; a repeated host keeps the
            // last one in the list.
            editor.putString(item.getHost(), StringCodec.encode(item.toString()));
        }
        editor.apply();
    }

    /**
     * 获取String数值
     */
    public static String getString(Context context, String fileName, String key, String defValue) {
        String res = defValue;
        if (context != null) {
            res = PrefsRegistry.getPrefs(context,fileName).getString(key, defValue);
            // The default also passes through decode, e.g. getSessionId's "" default.
            res = StringCodec.decode(res);
        }
        return res;
    }

    /**
     * 存储String数值
     */
    public static void putString(Context context, String fileName, String key, String value) {
        if (context != null) {
            String result = StringCodec.encode(value);
            SharedPreferences.Editor editor = PrefsRegistry.getPrefs(context,fileName).edit();
            editor.putString(key, result);
            editor.apply();
        }
    }

    /**
     * 获取String数值
     */
    public static String getString(Context context, String fileName, String key) {
        String res = null;
        if (context != null) {
            // A missing key gives null, which is still handed to decode.
            res = PrefsRegistry.getPrefs(context,fileName).getString(key, null);
            res = StringCodec.decode(res);
        }
        return res;
    }

    /**
     * 获取配置列表
     */
    public static Map<String, String> getAll(Context context, String fileName) {
        if (context != null) {
            Map<String, String> all = (Map<String, String>) PrefsRegistry.getPrefs(context,fileName).getAll();
            if (all != null && all.size() != 0) {
                Set<String> keys = all.keySet();
                for (String key : keys) {
                    // Replaces each value in place with decoded text; String.valueOf turns any
                    // non-string value into text first.
                    all.put(key, StringCodec.decode(String.valueOf(all.get(key))));
                }
                return all;
            }
        }
        // Returns null for a missing context or an empty file.
        return null;
    }


    /**
     * 清空指定配置文件
     */
    public static void clearPrefs(Context context, String fileName) {
        if (context != null) {
            SharedPreferences.Editor editor = PrefsRegistry.getPrefs(context,fileName).edit();
            // Removes every key in that file.
            editor.clear();
            editor.apply();
        }
    }
}
