package com.cysarel;

/**
 * Preload callbacks for every unit id, each reported with its unit id.
 */
public interface MultiPlayPreloadingListener {

    void onLoadFinished(String unitId);

    void onLoadFailed(String unitId, int code, String message);
}
