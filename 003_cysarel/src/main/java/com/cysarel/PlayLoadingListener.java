package com.cysarel;

/**
 * Present callbacks for one unit id.
 */
public interface PlayLoadingListener {

    void onVideoStart();

    void onVideoFinished();

    void cysaRelIncentive();

    void onAdsError(int code, String message);
}
