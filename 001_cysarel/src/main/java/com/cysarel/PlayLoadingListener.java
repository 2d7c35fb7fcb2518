package com.cysarel;

/**
 * Present callbacks for one ad unit.
 */

public interface PlayLoadingListener {
    /**
     * 视频播放已经开始
     */
    void onVideoStart();

    /**
     * 视频播放已经结束
     */
    void onVideoFinished();

    /**
     * 游戏试玩广告，激励玩家
     */
    void cysaRelIncentive();

    /**
     * Presenting the ad failed.
     */
    void onAdsError(int errorCode, String message);
}
