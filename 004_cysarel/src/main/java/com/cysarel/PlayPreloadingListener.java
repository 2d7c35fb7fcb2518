/*
 * Given to requestCysaRel for one unit; failures arrive with a StatusCode number and message.
 */
package com.cysarel;

/**
 * 广告加载监听器
 */
public interface PlayPreloadingListener {

    void onLoadFinished();

    void onLoadFailed(int errorCode, String errorMsg);
}
