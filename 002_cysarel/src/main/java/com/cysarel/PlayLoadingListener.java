package com.cysarel;

/**
 * Present callbacks for one ad unit.
 */

public interface PlayLoadingListener {

    void onVideoStart();

    void onVideoFinished();

    void cysaRelIncentive();

    void onAdsError(int errorCode, String message);

    void onLandingPageInstallBtnClicked();

    void onAdClosed();
}
