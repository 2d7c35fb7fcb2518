/*
 * Resolves the "cysarel" folder at the external storage root, creating it when needed, and deletes
 * one key's sub folder with everything in it. getCacheDir returns "" whenever storage is not
 * mounted or the folder cannot be made.
 */
package com.cysarel.utils;

import android.os.Environment;

import java.io.File;

/**
 * The ads' files live in one folder on external storage, one sub folder per cache key.
 */
public class CacheManager {

    private static CacheManager INSTANCE;

    public static synchronized CacheManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CacheManager();
        }
        return INSTANCE;
    }

    /**
     * Besides logging, the getCacheDir call creates the folder when storage is mounted.
     */
    public void init() {
        Logger.log("CacheManager", "cache dir: " + getCacheDir());
    }

    /**
     * Empty when external storage is not usable.
     */
    public String getCacheDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "cysarel");
        return dir.isDirectory() || dir.mkdirs() ? dir.getPath() : "";
    }

    public void delete(String key) {
        String dir = getCacheDir();
        // With no cache dir, nothing is deleted, so the key is never resolved against the working
        // directory.
        if (!dir.isEmpty()) {
            delete(new File(dir, key));
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder; listFiles
     * returns null for a plain file, which is then deleted directly.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
