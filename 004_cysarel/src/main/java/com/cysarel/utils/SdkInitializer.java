/*
 * Lazily created singleton that works out a "cysarel" folder on external storage and a "cache"
 * folder inside it, creating the cache folder if needed. Callers must run init before the getters,
 * which return null until then. getCacheDir also stays null when the cache folder is absent and
 * cannot be made.
 */
package com.cysarel.utils;

import android.os.Environment;

import java.io.File;

/**
 * 初始化SDK在外部存储中的根目录与缓存目录
 */
public class SdkInitializer {

    private static SdkInitializer instance;

    private String rootDir;

    private String cacheDir;

    /**
     * Synchronized, so two threads making the first call together still create only one instance.
     */
    public static synchronized SdkInitializer getInstance() {
        if (instance == null) {
            instance = new SdkInitializer();
        }
        return instance;
    }

    public void init() {
        File root = new File(Environment.getExternalStorageDirectory(), "cysarel");
        File cache = new File(root, "cache");
        rootDir = root.getPath();
        // 没有外部存储写入权限时缓存目录为空
        cacheDir = cache.isDirectory() || cache.mkdirs() ? cache.getPath() : null;
        Logger.log("SdkInitializer", "cache dir: " + cacheDir);
    }

    public String getRootDir() {
        return rootDir;
    }

    public String getCacheDir() {
        return cacheDir;
    }
}
