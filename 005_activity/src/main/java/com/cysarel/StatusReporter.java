package com.cysarel;

import android.os.Handler;
import android.os.Looper;

import com.cysarel.constants.StatusCode;

/**
 * Hands each status of the ad screen to the one listener its caller sets, on the main thread.
 */
public class StatusReporter {
  private static StatusReporter instance;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private StatusListener listener;

  public static StatusReporter getInstance() {
    if (instance == null) {
      instance = new StatusReporter();
    }
    return instance;
  }

  public void setStatusListener(StatusListener listener) {
    this.listener = listener;
  }

  public void reportStatus(final String campaignId, final StatusCode code) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onStatus(campaignId, code);
        }
      }
    });
  }

  public interface StatusListener {
    void onStatus(String campaignId, StatusCode code);
  }
}
