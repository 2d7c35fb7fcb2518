/*
 * A Handler that carries ad status events from any thread to the thread whose Looper it was
 * created on, then passes them to listeners. Senders pack a tag and a StatusCode into a Message,
 * and handleMessage routes what 1 to preload handling and what 2 to present handling. Each handler
 * turns the tag into a unit id and notifies the per-unit listener, if one is registered, and then
 * the global multi listener, if set. Preload events also drive the cache: a parsed payload starts
 * PreloadTask, while failures and a shown ad remove the record and its CacheManager entry.
 */
package com.cysarel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cysarel.cache.AdCache;
import com.cysarel.utils.CacheManager;
import com.cysarel.utils.PreloadTask;
import com.cysarel.utils.AdInfoParser;
import com.cysarel.model.AdRecord;
import com.cysarel.model.AdConfig;
import com.cysarel.constants.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EventDispatcher extends Handler {

    /**
     * Keyed by unit id; a second put for the same unit replaces the first.
     */
    private Map<String, PlayLoadingListener> playLoadingListeners;
    /**
     * Synchronized map: deprecated requestCysaRel writes it from a BackgroundExecutor runnable,
     * while the handlers read it on the Handler thread.
     */
    private Map<String, PlayPreloadingListener> preloadingListeners;
    private MultiPlayPreloadingListener multiPreloadingListener;
    private MultiPlayLoadingListener multiLoadingListener;
    private static EventDispatcher INSTANCE;

    private EventDispatcher() {
        playLoadingListeners = new HashMap<>();
        preloadingListeners = Collections.synchronizedMap(new HashMap<String, PlayPreloadingListener>());
    }

    /**
     * Not synchronized. The first caller fixes the Looper, and CysaRel calls this from its
     * constructor.
     */
    public static EventDispatcher getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EventDispatcher();
        }
        return INSTANCE;
    }

    /**
     * Callable from background threads, as CysaRel.preload does. Listeners run later on the
     * Handler thread, not inside this call.
     */
    public void sendPreloadEvent(String adsTag, StatusCode statusCode) {
        Message message = obtainMessage();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("playable.tag", adsTag);
        bundle.putSerializable("playable.event", statusCode);
        message.setData(bundle);
        sendMessage(message);
    }

    public void sendPresentEvent(String adsTag, StatusCode statusCode) {
        Message message = obtainMessage();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("playable.tag", adsTag);
        bundle.putSerializable("playable.event", statusCode);
        message.setData(bundle);
        sendMessage(message);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what){
            case 2:
                String tag = msg.getData().getString("playable.tag");
                StatusCode statusCode = (StatusCode) msg.getData().getSerializable("playable.event");
                handlePresentEvent(tag, statusCode);
                break;
            case 1:
                String adsTag = msg.getData().getString("playable.tag");
                StatusCode status = (StatusCode) msg.getData().getSerializable("playable.event");
                handlePreloadEvent(adsTag, status);
                break;
        }
    }

    /**
     * For PRELOAD_PAYLOAD_SUCCESS, the payload stored on the record is parsed. A null result fails
     * the tag, which also discards the record; otherwise the config is attached and PreloadTask
     * runs on AsyncTask.THREAD_POOL_EXECUTOR. Every code not named here, such as NETWORK_ERROR or
     * PRELOAD_FILLED from CysaRel, takes the failure path.
     */
    private void handlePreloadEvent(final String adsTag, final StatusCode statusCode) {
        switch (statusCode) {
            case PRELOAD_FINISHED:
                preloadingCallback.onLoadFinished(adsTag);
                break;
            case PRELOAD_PAYLOAD_SUCCESS:
                AdRecord record = AdCache.getInstance().getRecord(adsTag);
                AdConfig adConfig = AdInfoParser.parse(record.getPayload());
                if (adConfig == null) {
                    preloadingCallback.onLoadFailed(adsTag, statusCode.code, statusCode.toString());
                    return;
                }
                record.setConfig(adConfig);
                new PreloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, record);
                break;
            case PRELOAD_BATE_TEST:
                // Any exception while starting the preview preload is swallowed, so no listener
                // hears of it.
                try {
                    AdRecord previewRecord = AdCache.getInstance().getRecord(adsTag);
                    new PreloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, previewRecord);
                }catch (Exception e) {

                }
                break;
            default:
                preloadingCallback.onLoadFailed(adsTag, statusCode.code, statusCode.toString());
        }
    }

    /**
     * PRESENT_SUCCESSFUL becomes cysaRelIncentive. Every other unnamed code, including
     * CONTEXT_UNINITIALIZED and NETWORK_ERROR from presentPlayableAD, becomes onAdsError with the
     * numeric code and its toString text.
     */
    private void handlePresentEvent(final String adsTag, final StatusCode statusCode) {
        switch (statusCode) {
            case PRESENT_VIDEO_START:
                loadingCallback.onVideoStart(adsTag);
                break;
            case PRESENT_VIDEO_FINISHED:
                loadingCallback.onVideoFinished(adsTag);
                break;
            case PRESENT_SUCCESSFUL:
                loadingCallback.cysaRelIncentive(adsTag);
                break;
            default:
                loadingCallback.onAdsError(adsTag, statusCode.code, statusCode.toString());
        }
    }

    /**
     * Internal adapter that takes tags instead of unit ids; each method resolves the unit id with
     * AdRecord.toUnitId and forwards to the per-unit listener and then the multi listener.
     */
    private MultiPlayPreloadingListener preloadingCallback = new MultiPlayPreloadingListener(){

        @Override
        public void onLoadFinished(String adsTag) {
            String unitId = AdRecord.toUnitId(adsTag);
            PlayPreloadingListener listener = preloadingListeners.get(unitId);
            if (listener != null) {
                listener.onLoadFinished();
            }
            AdCache.getInstance().getRecord(adsTag).setStatus(17);
            if (multiPreloadingListener != null) {
                multiPreloadingListener.onLoadFinished(unitId);
            }
        }

        @Override
        public void onLoadFailed(String adsTag, int code, String errorMsg) {
            AdRecord record = AdCache.getInstance().getRecord(adsTag);
            if (record != null) {
                discardAd(adsTag);
            }
            String unitId = AdRecord.toUnitId(adsTag);
            PlayPreloadingListener listener = preloadingListeners.get(unitId);
            if (listener != null){
                listener.onLoadFailed(code, errorMsg);
            }
            if (multiPreloadingListener != null) {
                multiPreloadingListener.onLoadFailed(unitId, code, errorMsg);
            }
        }
    };

    private MultiPlayLoadingListener loadingCallback = new MultiPlayLoadingListener() {

        @Override
        public void onVideoStart(String adsTag) {
            String unitId = AdRecord.toUnitId(adsTag);
            PlayLoadingListener listener = playLoadingListeners.get(unitId);
            if (listener != null) {
                listener.onVideoStart();
            }
            if (multiLoadingListener != null) {
                multiLoadingListener.onVideoStart(unitId);
            }
        }

        @Override
        public void onVideoFinished(String adsTag) {
            String unitId = AdRecord.toUnitId(adsTag);
            PlayLoadingListener listener = playLoadingListeners.get(unitId);
            if (listener != null) {
                listener.onVideoFinished();
            }
            if (multiLoadingListener != null) {
                multiLoadingListener.onVideoFinished(unitId);
            }
        }

        @Override
        public void cysaRelIncentive(String adsTag) {
            discardAd(adsTag);
            String unitId = AdRecord.toUnitId(adsTag);
            PlayLoadingListener listener = playLoadingListeners.get(unitId);
            if (listener != null) {
                listener.cysaRelIncentive();
            }
            if (multiLoadingListener != null) {
                multiLoadingListener.cysaRelIncentive(unitId);
            }
        }

        @Override
        public void onAdsError(String adsTag, int code, String errorMsg) {
            String unitId = AdRecord.toUnitId(adsTag);
            PlayLoadingListener listener = playLoadingListeners.get(unitId);
            if (listener != null) {
                listener.onAdsError(code, errorMsg);
            }
            if (multiLoadingListener != null) {
                multiLoadingListener.onAdsError(unitId, code, errorMsg);
            }
        }
    };

    /**
     * Removes the record from AdCache and deletes its CacheManager entry by cache key. A tag with
     * no record does nothing, so repeated discards are harmless.
     */
    private void discardAd(String adsTag) {
        AdRecord record = AdCache.getInstance().getRecord(adsTag);
        if (record != null) {
            AdCache.getInstance().removeRecord(adsTag);
            CacheManager.getInstance().delete(record.getCacheKey());
        }
    }

    /**
     * Package-private; apps reach these setters through CysaRel.
     */
    void setMultiPreloadingListener(MultiPlayPreloadingListener multiPreloadingListener) {
        this.multiPreloadingListener = multiPreloadingListener;
    }

    void setMultiLoadingListener(MultiPlayLoadingListener multiLoadingListener) {
        this.multiLoadingListener = multiLoadingListener;
    }

    void putLoadingListener(String unitId, PlayLoadingListener listener) {
        playLoadingListeners.put(unitId, listener);
    }

    void putPreloadingListener(String unitId, PlayPreloadingListener listener) {
        preloadingListeners.put(unitId, listener);
    }
}
