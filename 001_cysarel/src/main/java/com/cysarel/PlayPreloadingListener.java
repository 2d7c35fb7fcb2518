package com.cysarel;

/**
 * Preload callbacks for one ad unit.
 */

public interface PlayPreloadingListener {
    /**
     * 广告加载完成
     */
    void onLoadFinished();

    /**
     * 广告加载失败
     */
    void onLoadFailed(int errorCode, String message);
}
