/*
 * Static device helpers that report the OS release string and ask an activity for permission to
 * write external storage.
 */
package com.cysarel.utils;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

public class DeviceUtils {
  private static final int REQUEST_STORAGE_PERMISSION = 1001;

  public static String getAndroidVersion() {
    return Build.VERSION.RELEASE;
  }

  public static void requestStoragePermission(Activity activity) {
    // Runtime permission requests exist only from API 23, so older devices are asked nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
    }
  }
}
