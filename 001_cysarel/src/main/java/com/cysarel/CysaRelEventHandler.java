/*
 * Main-thread event bus for the SDK: any thread posts a StatusCode with an ad tag through
 * sendPreloadEvent or sendPresentEvent, and handleMessage delivers it on the main looper. Preload
 * events go through the internal preloadCallback and present events through loadingCallback; each
 * forwards to the per-tag listener found by AdItem.getAdId of the event tag and then to the
 * optional multi listener. The handler also drives the preload pipeline: a payload success parses
 * the ad and starts ResourceDownloadTask, a finish sets state 17, and a preload failure or a
 * granted incentive removes the ad from AdManager and CacheManager.
 */
package com.cysarel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cysarel.constants.StatusCode;
import com.cysarel.manager.AdManager;
import com.cysarel.model.AdData;
import com.cysarel.model.AdItem;
import com.cysarel.util.AdInfoParser;
import com.cysarel.util.CacheManager;
import com.cysarel.util.ResourceDownloadTask;

import java.util.HashMap;
import java.util.Map;

public class CysaRelEventHandler extends Handler {


    /**
     * Created lazily by getInstance and bound to the main looper, so every listener callback runs
     * on the UI thread.
     */
    private static CysaRelEventHandler instance;

    private CysaRelEventHandler() {
        super(Looper.getMainLooper());
        playLoadingListeners = new HashMap<>();
        playPreloadingListeners = new HashMap<>();
    }

    public static synchronized CysaRelEventHandler getInstance() {
        return instance == null ? instance = new CysaRelEventHandler() : instance;
    }

    /**
     * Keyed by the raw tag callers pass to CysaRel; a later put for the same tag replaces the
     * earlier listener, and this class never removes entries.
     */
    private Map<String, PlayLoadingListener> playLoadingListeners;
    private Map<String, PlayPreloadingListener> playPreloadingListeners;

    /**
     * Optional listener for all tags, called after the per-tag listener with the ad id; null
     * disables it.
     */
    private MultiPlayPreloadingListener multiPlayPreloadingListener;

    private MultiPlayLoadingListener multiPlayLoadingListener;

    void setMultiPreloadingListener(MultiPlayPreloadingListener multiPlayPreloadingListener) {
        this.multiPlayPreloadingListener = multiPlayPreloadingListener;
    }

    void setMultiLoadingListener(MultiPlayLoadingListener multiPlayLoadingListener) {
        this.multiPlayLoadingListener = multiPlayLoadingListener;
    }

    void putPlayLoadingListener(String tag, PlayLoadingListener loadingListener) {
        playLoadingListeners.put(tag, loadingListener);
    }

    void putPlayPreloadingListener(String tag, PlayPreloadingListener preloadingListener) {
        playPreloadingListeners.put(tag, preloadingListener);
    }

    /**
     * Packs tag and event into a Bundle under what = 1; the message is queued and handled later on
     * the main thread, never synchronously, even when called from the main thread.
     */
    public void sendPreloadEvent(String tag, StatusCode event) {
        Message message = obtainMessage();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("playable.tag", tag);
        bundle.putSerializable("playable.event", event);
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Same layout as sendPreloadEvent but with what = 2, which handleMessage routes to
     * handlePresentEvent.
     */
    public void sendPresentEvent(String tag, StatusCode event) {
        Message message = obtainMessage();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("playable.tag", tag);
        bundle.putSerializable("playable.event", event);
        message.setData(bundle);
        sendMessage(message);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages with any other what value are ignored.
        switch (msg.what) {
            case 1:
                String tag = msg.getData().getString("playable.tag");
                StatusCode event = (StatusCode) msg.getData().getSerializable("playable.event");
                handlePreloadEvent(tag, event);
                break;
            case 2:
                tag = msg.getData().getString("playable.tag");
                event = (StatusCode) msg.getData().getSerializable("playable.event");
                handlePresentEvent(tag, event);
                break;

        }
    }

    private void handlePreloadEvent(String tag, StatusCode event) {
        // PRELOAD_PAYLOAD_SUCCESS notifies no listener itself; it turns the raw payload into
        // AdData and hands the ad to ResourceDownloadTask on the shared thread pool. A payload
        // that parses to null is reported as a failure with that event's own code, and every
        // status without its own case is a failure too.
        switch (event) {
            case PRELOAD_FINISHED:
                preloadCallback.onLoadFinished(tag);
                break;
            case PRELOAD_PAYLOAD_SUCCESS:

                AdItem ad = AdManager.getInstance().getAd(tag);
                final AdData info = AdInfoParser.parse(ad.getPayload());
                if (info != null) {
                    ad.setInfo(info);
                    new ResourceDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ad);
                } else {
                    preloadCallback.onLoadFailed(tag, event.code, event.toString());
                }
                break;
            // The test path only starts the download; exceptions are swallowed, so listeners hear
            // nothing if it cannot start.
            case PRELOAD_BATE_TEST:
                try {
                    AdItem testAd = AdManager.getInstance().getAd(tag);
                    new ResourceDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, testAd);
                } catch (Exception e) {
                    // test preload failures are ignored
                }

                break;
            default:
                preloadCallback.onLoadFailed(tag, event.code, event.toString());
        }
    }

    private void handlePresentEvent(String tag, StatusCode event) {

        // Only the three listed events count as successes; every other status, including the
        // network and not-preloaded errors from CysaRel, becomes onAdsError.
        switch (event) {
            case PRESENT_VIDEO_START:
                loadingCallback.onVideoStart(tag);
                break;
            case PRESENT_VIDEO_FINISHED:
                loadingCallback.onVideoFinished(tag);
                break;
            case PRESENT_SUCCESSFUL:
                loadingCallback.cysaRelIncentive(tag);
                break;
            default:
                loadingCallback.onAdsError(tag, event.code, event.toString());
        }
    }


    /**
     * Internal adapter that receives the full event tag and fans out to the per-tag and multi
     * listeners using the ad id from AdItem.getAdId.
     */
    private MultiPlayPreloadingListener preloadCallback = new MultiPlayPreloadingListener() {
        @Override
        public void onLoadFinished(String tag) {
            String adId = AdItem.getAdId(tag);
            PlayPreloadingListener listener = playPreloadingListeners.get(adId);
            if (listener != null) {
                listener.onLoadFinished();
            }
            // Sets state 17 after the per-tag listener has run and before the multi listener is
            // called.
            AdManager.getInstance().getAd(tag).setState(17);

            if (multiPlayPreloadingListener != null) {
                multiPlayPreloadingListener.onLoadFinished(adId);
            }

        }

        @Override
        public void onLoadFailed(String tag, int errorCode, String message) {
            String adId = AdItem.getAdId(tag);
            PlayPreloadingListener listener = playPreloadingListeners.get(adId);
            if (listener != null) {
                listener.onLoadFailed(errorCode, message);
            }

            if (multiPlayPreloadingListener != null) {
                multiPlayPreloadingListener.onLoadFailed(adId, errorCode, message);
            }

            // The existence check covers failures sent when no AdItem exists for the tag, such as
            // network or context errors from requestCysaRel.
            if (AdManager.getInstance().getAd(tag) != null) {
                releaseAd(tag);
            }

        }
    };

    private MultiPlayLoadingListener loadingCallback = new MultiPlayLoadingListener() {
        @Override
        public void onVideoStart(String tag) {
            String adId = AdItem.getAdId(tag);
            PlayLoadingListener listener = playLoadingListeners.get(adId);
            if (listener != null) {
                listener.onVideoStart();
            }

            if (multiPlayLoadingListener != null) {
                multiPlayLoadingListener.onVideoStart(adId);
            }

        }

        @Override
        public void onVideoFinished(String tag) {
            String adId = AdItem.getAdId(tag);
            PlayLoadingListener listener = playLoadingListeners.get(adId);
            if (listener != null) {
                listener.onVideoFinished();
            }

            if (multiPlayLoadingListener != null) {
                multiPlayLoadingListener.onVideoFinished(adId);
            }

        }

        @Override
        public void cysaRelIncentive(String tag) {
            String adId = AdItem.getAdId(tag);
            PlayLoadingListener loadingListener = playLoadingListeners.get(adId);
            if (loadingListener != null) {
                loadingListener.cysaRelIncentive();
            }

            if (multiPlayLoadingListener != null) {
                multiPlayLoadingListener.cysaRelIncentive(adId);
            }

            // Once the reward is reported the ad is released, which removes it from AdManager and
            // drops its cache entry.
            releaseAd(tag);

        }

        // Unlike a granted incentive, an error does not release the ad, so it stays in AdManager.
        @Override
        public void onAdsError(String tag, int errorCode, String message) {
            String adId = AdItem.getAdId(tag);
            PlayLoadingListener listener = playLoadingListeners.get(adId);
            if (listener != null) {
                listener.onAdsError(errorCode, message);
            }

            if (multiPlayLoadingListener != null) {
                multiPlayLoadingListener.onAdsError(adId, errorCode, message);
            }

        }
    };

    /**
     * Removes the AdManager entry first, then the cached data under the ad's cache key; a tag with
     * no ad is a no-op.
     */
    private void releaseAd(String tag) {
        AdItem ad = AdManager.getInstance().getAd(tag);

        if (ad != null) {
            AdManager.getInstance().removeAd(tag);
            CacheManager.getInstance().remove(ad.getCacheKey());
        }
    }
}
