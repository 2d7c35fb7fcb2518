/*
 * Reports load results for any unit, passing the unit id with each success or failure.
 */
package com.cysarel;

/**
 * 广告加载监听器，回调携带广告单元标识
 */
public interface MultiPlayPreloadingListener {

    void onLoadFinished(String unitId);

    void onLoadFailed(String unitId, int errorCode, String errorMsg);
}
