/*
 * Maps cache keys to directories under a cysarel folder on external storage and supplies the
 * public Downloads folder. prepare creates the root, getCacheDirectory only names a subdirectory
 * (ResourceDownloadTask creates it), and remove deletes the files directly inside one and then the
 * directory itself.
 */
package com.cysarel.util;

import android.os.Environment;

import java.io.File;

/**
 * 广告资源缓存目录和 apk 下载目录
 */
public class CacheManager {

    private static CacheManager instance;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    private File getRootDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "cysarel");
    }

    public void prepare() {
        // mkdirs also returns false when the directory already exists, so this log line does not
        // by itself mean a failure.
        if (!getRootDirectory().mkdirs()) {
            Logger.debug("CacheManager", "cache directory not created");
        }
    }

    public File getCacheDirectory(String cacheKey) {
        return new File(getRootDirectory(), cacheKey);
    }

    public void remove(String cacheKey) {
        File dir = getCacheDirectory(cacheKey);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    /**
     * 外部存储不可用时返回空串
     */
    public String getDownloadDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Returns the path when the folder exists or can be created, otherwise the same empty
        // string as for unmounted storage.
        return dir.isDirectory() || dir.mkdirs() ? dir.getPath() : "";
    }
}
