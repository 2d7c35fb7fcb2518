/*
 * No-op MultiPlayLoadingListener, so callers can override only the callbacks they need.
 */
package com.cysarel;

public class SimpleMultiPlayLoadingListener implements MultiPlayLoadingListener {

    @Override
    public void onVideoStart(String tag) {

    }

    @Override
    public void onVideoFinished(String tag) {

    }

    @Override
    public void cysaRelIncentive(String tag) {

    }

    @Override
    public void onAdsError(String tag, int errorCode, String message) {

    }
}
