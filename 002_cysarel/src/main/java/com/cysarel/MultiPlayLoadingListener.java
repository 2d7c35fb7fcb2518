package com.cysarel;

/**
 * Present callbacks for several ad units, each reported with its unit id.
 */

public interface MultiPlayLoadingListener {

    void onVideoStart(String unitId);

    void onVideoFinished(String unitId);

    void cysaRelIncentive(String unitId);

    void onLandingPageInstallBtnClicked(String unitId);

    void onAdClosed(String unitId);

    void onAdsError(String unitId, int errorCode, String message);
}
