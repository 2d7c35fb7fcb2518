package com.cysarel;

/**
 * Present callbacks for several ad units, each reported with its ad id.
 */

public interface MultiPlayLoadingListener {
    /**
     * 视频播放已经开始
     */
    void onVideoStart(String tag);

    /**
     * 视频播放已经结束
     */
    void onVideoFinished(String tag);

    /**
     * 游戏试玩广告，激励玩家
     */
    void cysaRelIncentive(String tag);

    /**
     * Presenting the ad failed.
     */
    void onAdsError(String tag, int errorCode, String message);
}
