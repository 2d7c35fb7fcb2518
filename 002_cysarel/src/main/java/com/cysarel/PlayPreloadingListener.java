package com.cysarel;

/**
 * Preload callbacks for one ad unit.
 */

public interface PlayPreloadingListener {

    void onLoadFinished();

    void onLoadFailed(int errorCode, String message);
}
