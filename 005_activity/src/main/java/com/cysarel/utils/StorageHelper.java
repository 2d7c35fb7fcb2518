package com.cysarel.utils;

import android.content.Context;

import java.io.File;

/**
 * Holds the external storage path; the caller sets it up with a context, later calls pass null.
 */
public class StorageHelper {
  private static StorageHelper instance;
  private String storagePath;

  private StorageHelper(Context context) {
    File dir = context == null ? null : context.getExternalFilesDir(null);
    storagePath = dir == null ? null : dir.getPath();
  }

  public static StorageHelper getInstance(Context context) {
    if (instance == null || context != null) {
      instance = new StorageHelper(context);
    }
    return instance;
  }

  public String getStoragePath() {
    return storagePath;
  }
}
