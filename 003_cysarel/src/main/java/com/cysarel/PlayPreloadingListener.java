package com.cysarel;

/**
 * Preload callbacks for one unit id.
 */
public interface PlayPreloadingListener {

    void onLoadFinished();

    void onLoadFailed(int code, String message);
}
