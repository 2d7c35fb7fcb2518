package com.cysarel;

/**
 * Preload callbacks for several ad units, each reported with its unit id.
 */

public interface MultiPlayPreloadingListener {

    void onLoadFinished(String unitId);

    void onLoadFailed(String unitId, int errorCode, String message);
}
