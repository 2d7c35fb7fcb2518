package com.cysarel;

/**
 * Preload callbacks for several ad units, each reported with its ad id.
 */

public interface MultiPlayPreloadingListener {
    /**
     * 广告加载完成
     */
    void onLoadFinished(String tag);

    /**
     * 广告加载失败
     */
    void onLoadFailed(String tag, int errorCode, String message);
}
