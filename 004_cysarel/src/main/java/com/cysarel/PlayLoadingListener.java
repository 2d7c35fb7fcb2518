/*
 * Per-unit counterpart of the multi playback listener, given to presentPlayableAD and carrying no
 * unit id.
 */
package com.cysarel;

/**
 * 广告播放状态监听器
 */
public interface PlayLoadingListener {

    void onVideoStart();

    void onVideoFinished();

    void cysaRelIncentive();

    void onAdsError(int errorCode, String errorMsg);

    void onLandingPageInstallBtnClicked();

    void onAdClosed();
}
