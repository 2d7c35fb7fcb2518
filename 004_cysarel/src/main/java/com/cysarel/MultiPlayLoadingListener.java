/*
 * Receives playback events for all units at once; the unitId argument says which ad unit each
 * event belongs to.
 */
package com.cysarel;

/**
 * 广告播放状态监听器，回调携带广告单元标识
 */
public interface MultiPlayLoadingListener {

    void onVideoStart(String unitId);

    void onVideoFinished(String unitId);

    void cysaRelIncentive(String unitId);

    void onAdsError(String unitId, int errorCode, String errorMsg);

    void onLandingPageInstallBtnClicked(String unitId);

    void onAdClosed(String unitId);
}
