package com.cysarel;

/**
 * Present callbacks for every unit id, each reported with its unit id.
 */
public interface MultiPlayLoadingListener {

    void onVideoStart(String unitId);

    void onVideoFinished(String unitId);

    void cysaRelIncentive(String unitId);

    void onAdsError(String unitId, int code, String message);
}
