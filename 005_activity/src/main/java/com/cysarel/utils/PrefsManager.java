/*
 * Reads and writes the saved user agent and download id in the private preferences file
 * cysarel_prefs; every getInstance call builds a new wrapper over that file.
 */
package com.cysarel.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
  private static final String PREFS_NAME = "cysarel_prefs";
  private static final String KEY_USER_AGENT = "user_agent";
  private static final String KEY_DOWNLOAD_ID = "download_id";
  private final SharedPreferences prefs;

  private PrefsManager(Context context) {
    // The application context keeps the wrapper from holding on to an activity.
    prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /** SharedPreferences are cached by the framework, so each call wraps the caller's context. */
  public static PrefsManager getInstance(Context context) {
    return new PrefsManager(context);
  }

  public void saveUserAgent(String userAgent) {
    // apply() updates the in-memory values at once and writes to disk in the background, so a read
    // right after sees the new value.
    prefs.edit().putString(KEY_USER_AGENT, userAgent).apply();
  }

  public String getUserAgent(String defaultValue) {
    return prefs.getString(KEY_USER_AGENT, defaultValue);
  }

  public void saveDownloadId(long id) {
    prefs.edit().putLong(KEY_DOWNLOAD_ID, id).apply();
  }
}
