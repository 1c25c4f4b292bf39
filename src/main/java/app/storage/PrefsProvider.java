package app.storage;

import android.content.SharedPreferences;

/**
 * SharedPreferences 适配层
 * 支持用户自定义实现
 */
public interface PrefsProvider {

    /**
     * 获取 SharedPreferences 实例
     * @param fileName 配置文件名
     */
    SharedPreferences getPrefs(String fileName);
}
