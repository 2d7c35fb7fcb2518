/*
 * Moves SDK status events onto the thread of this Handler's Looper. sendPreloadEvent and
 * sendLoadingEvent pack a slot key and a StatusCode into a Message, and handleMessage passes them
 * to one of two internal listeners by event kind. Those listeners find the per-unit listener by
 * the base id extracted from the slot key, call it, then call the single multi listener if one is
 * set, and update AdCache. When auto load is on, a failed preload is retried after 5 s, and
 * closing an ad whose preload finished starts a new request through CysaRel.
 */
package com.cysarel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cysarel.cache.AdCache;
import com.cysarel.constants.StatusCode;
import com.cysarel.utils.Logger;
import com.cysarel.utils.AdParser;
import com.cysarel.utils.PayloadTask;
import com.cysarel.model.AdConfig;
import com.cysarel.model.AdEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 事件处理中心，使用Handler对广告加载和广告播放事件进行调度
 */
public class PlayableEventDispatcher extends Handler {

    /**
     * Message what values that separate preload events from presentation (loading) events.
     */
    private static final int WHAT_PRELOADED_EVENT = 1;
    private static final int WHAT_LOADING_EVENT = 2;
    /**
     * Bundle keys for the slot key and for the StatusCode, which is stored with putSerializable.
     */
    private static final String KEY_EVENT_DATA = "playable.tag";
    private static final String KEY_EVENT_TYPE = "playable.event";

    /**
     * Keyed by the tag given at registration. Lookups use extractBaseId of the slot key, so the
     * two must match for a listener to be called.
     */
    private Map<String, PlayLoadingListener> loadingListeners;
    private Map<String, PlayPreloadingListener> preloadingListeners;
    private MultiPlayPreloadingListener multiPreloadingListener;
    private MultiPlayLoadingListener multiLoadingListener;
    private static PlayableEventDispatcher instance;

    /**
     * On by default; read by both auto-reload paths.
     */
    private boolean autoLoadEnabled = true;
    /**
     * Slot keys whose preload finished. onAdClosed uses membership to request one replacement per
     * loaded ad, then removes the key so a repeated close does not reload again.
     */
    private HashSet<String> loadedAdTags;

    private PlayableEventDispatcher() {
        loadingListeners = new HashMap<>();
        preloadingListeners = new HashMap<>();
        // The initial capacity of 3 only sizes the set; it does not limit it.
        loadedAdTags = new HashSet<>(3);
    }

    /**
     * Creates the singleton on first use. The Handler constructor binds it to the Looper of the
     * thread making this first call, and handleMessage runs on that thread.
     */
    public static PlayableEventDispatcher getInstance() {
        if (instance == null) {
            instance = new PlayableEventDispatcher();
        }

        return instance;
    }

    /**
     * 广告请求状态回调方法，通过Handler转发消息，
     * 然后交由用户设置的监听者进行回调
     *
     * @param tag  请求广告的tag
     * @param code 返回的结果码
     */
    public void sendPreloadEvent(String tag, StatusCode code) {
        // obtainMessage takes a pooled Message already targeted at this handler.
        Message message = this.obtainMessage();
        message.what = WHAT_PRELOADED_EVENT;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_EVENT_DATA, tag);
        bundle.putSerializable(KEY_EVENT_TYPE, code);
        message.setData(bundle);
        // Returns at once; the event is handled later on the handler's thread, in the order events
        // were sent.
        this.sendMessage(message);
    }

    /**
     * 广告播放状态回调方法，通过Handler转发消息，
     * 然后交由用户设置的监听者进行回调
     *
     * @param tag  播放广告的tag
     * @param code 返回的结果码
     */
    public void sendLoadingEvent(String tag, StatusCode code) {
        // Packed the same way as preload events but under WHAT_LOADING_EVENT, so both kinds share
        // one queue and keep their relative order.
        Message message = this.obtainMessage();
        message.what = WHAT_LOADING_EVENT;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_EVENT_DATA, tag);
        bundle.putSerializable(KEY_EVENT_TYPE, code);
        message.setData(bundle);
        this.sendMessage(message);
    }

    void setAutoLoad(boolean auto) {
        this.autoLoadEnabled = auto;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case WHAT_PRELOADED_EVENT:
                // Unpacks the slot key and the StatusCode stored by the send methods.
                handlePreloadEvent(msg.getData().getString(KEY_EVENT_DATA), (StatusCode) msg.getData().getSerializable(KEY_EVENT_TYPE));
                break;
            case WHAT_LOADING_EVENT:
                handleLoadingEvent(msg.getData().getString(KEY_EVENT_DATA), (StatusCode) msg.getData().getSerializable(KEY_EVENT_TYPE));
            default:
                break;
        }
    }

    /**
     * Internal preload listener. Its methods take slot keys, while the per-unit and multi
     * listeners it calls receive base ids.
     */
    private MultiPlayPreloadingListener preloadEventListener = new MultiPlayPreloadingListener() {

        @Override
        public void onLoadFinished(String uniqueSlotKey) {

            // 用户监听
            String baseId = AdEntry.extractBaseId(uniqueSlotKey);
            PlayPreloadingListener listener = preloadingListeners.get(baseId);
            if (listener != null) {
                listener.onLoadFinished();
            }

            // service监听
            AdCache.getInstance().findEntry(uniqueSlotKey).setType(17);
            // The entry is set to type 17 just above, before the multi listener runs. The slot key
            // is then recorded so a later close can trigger auto reload.
            if (multiPreloadingListener != null) {
                multiPreloadingListener.onLoadFinished(baseId);
            }
            loadedAdTags.add(uniqueSlotKey);
        }

        @Override
        public void onLoadFailed(final String uniqueSlotKey, int errorCode, String errorMsg) {
            // A failed slot's entry is removed from AdCache before any listener is told.
            if (AdCache.getInstance().findEntry(uniqueSlotKey) != null) {
                clearCachedAd(uniqueSlotKey);
            }
            final String baseId = AdEntry.extractBaseId(uniqueSlotKey);

            // 用户监听
            PlayPreloadingListener listener = preloadingListeners.get(baseId);
            if (listener != null) {
                listener.onLoadFailed(errorCode, errorMsg);
            }

            // service监听
            if (multiPreloadingListener != null) {
                multiPreloadingListener.onLoadFailed(baseId, errorCode, errorMsg);
            }

            // The int argument holds the StatusCode number and the string its message. PRELOAD_FILLED
            // reaches here as a failure when the unit is already full; skipping it keeps a full
            // cache from re-requesting every 5 s.
            if (autoLoadEnabled && errorCode != StatusCode.PRELOAD_FILLED.code) {
                Logger.log("EventsCenter", "Auto load ad on 5s later.");
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Passes the listener currently registered for the unit, so it
                        // re-registers the same one and goes through all of requestCysaRel's
                        // checks again. Another failure schedules another retry 5 s later.
                        CysaRel.getInstance().requestCysaRel(baseId, preloadingListeners.get(baseId));
                    }
                }, 5000L);
            }
        }
    };

    /**
     * Internal presentation listener; it maps slot keys to base ids for the per-unit and multi
     * listeners.
     */
    private MultiPlayLoadingListener loadingEventListener = new MultiPlayLoadingListener() {

        @Override
        public void onVideoStart(String uniqueSlotKey) {
            String baseId = AdEntry.extractBaseId(uniqueSlotKey);

            // 用户监听
            PlayLoadingListener listener = loadingListeners.get(baseId);
            if (listener != null) {
                listener.onVideoStart();
            }

            // service监听
            if (multiLoadingListener != null) {
                multiLoadingListener.onVideoStart(baseId);
            }
        }

        @Override
        public void onVideoFinished(String uniqueSlotKey) {
            String baseId = AdEntry.extractBaseId(uniqueSlotKey);

            // 用户监听
            PlayLoadingListener listener = loadingListeners.get(baseId);
            if (listener != null) {
                listener.onVideoFinished();
            }

            // service监听
            if (multiLoadingListener != null) {
                multiLoadingListener.onVideoFinished(baseId);
            }
        }

        @Override
        public void cysaRelIncentive(String uniqueSlotKey) {
            // 有关闭延迟时不触发激励回调
            boolean isDelayPresent = AdCache.getInstance().getConfig(uniqueSlotKey).getCloseDelay() > 0;

            // The close delay is read above, before this removal, because the config is looked up
            // through the cache entry.
            clearCachedAd(uniqueSlotKey);

            String baseId = AdEntry.extractBaseId(uniqueSlotKey);

            // 用户监听
            PlayLoadingListener listener = loadingListeners.get(baseId);
            // Example: a close delay of 3 suppresses both incentive callbacks, while 0 lets them
            // fire. onAdClosed runs in either case.
            if (!isDelayPresent && listener != null) {
                listener.cysaRelIncentive();
            }

            // service监听
            if (!isDelayPresent && multiLoadingListener != null) {
                multiLoadingListener.cysaRelIncentive(baseId);
            }

            // So a PRESENT_SUCCESSFUL event also delivers the close callback and may start an auto
            // reload.
            this.onAdClosed(uniqueSlotKey);
        }

        @Override
        public void onLandingPageInstallBtnClicked(String uniqueSlotKey) {
            String baseId = AdEntry.extractBaseId(uniqueSlotKey);

            // 用户监听
            PlayLoadingListener listener = loadingListeners.get(baseId);
            // Only the per-unit listener receives install clicks; the multi listener is not called
            // here.
            if (listener != null) {
                listener.onLandingPageInstallBtnClicked();
            }
        }

        @Override
        public void onAdClosed(String uniqueSlotKey) {
            String baseId = AdEntry.extractBaseId(uniqueSlotKey);

            // 用户监听
            PlayLoadingListener listener = loadingListeners.get(baseId);
            if (listener != null) {
                listener.onAdClosed();
            }

            // Reloads only if this slot's preload finished. Removing the tag makes a second close
            // of the same slot start no further request.
            if (autoLoadEnabled && loadedAdTags.contains(uniqueSlotKey)) {
                Logger.log("EventsCenter", "Auto load ad.");
                loadedAdTags.remove(uniqueSlotKey);
                CysaRel.getInstance().requestCysaRel(baseId, preloadingListeners.get(baseId));
            }
        }

        @Override
        public void onAdsError(String uniqueSlotKey, int errorCode, String errorMsg) {
            String baseId = AdEntry.extractBaseId(uniqueSlotKey);

            // 用户监听
            PlayLoadingListener listener = loadingListeners.get(baseId);
            if (listener != null) {
                listener.onAdsError(errorCode, errorMsg);
            }

            // service监听
            if (multiLoadingListener != null) {
                multiLoadingListener.onAdsError(baseId, errorCode, errorMsg);
            }
        }
    };

    /**
     * PRELOAD_PAYLOAD_SUCCESS parses the ad JSON and passes the entry to PayloadTask;
     * PRELOAD_FINISHED completes the slot; PRELOAD_BATE_TEST starts PayloadTask on the preview
     * entry. Every other code becomes a load failure.
     */
    private void handlePreloadEvent(String tag, StatusCode statusCode) {
        switch (statusCode) {
            case PRELOAD_PAYLOAD_SUCCESS:
                // 创建广告数据对象
                AdEntry adEntry = AdCache.getInstance().findEntry(tag);
                // The config is parsed from the entry's ad JSON; a null result fails the
                // slot with the PRELOAD_PAYLOAD_SUCCESS code itself.
                AdConfig adConfig = AdParser.parse(adEntry.getAdJson());

                // 继续执行下一步(载荷请求)
                if (adConfig != null) {
                    adEntry.setConfig(adConfig);
                    // PayloadTask runs on the shared AsyncTask thread pool, so payloads for
                    // several slots can be fetched at the same time.
                    new PayloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adEntry);
                } else {
                    // 失败处理
                    preloadEventListener.onLoadFailed(tag, statusCode.code, statusCode.toString());
                }
                break;
            case PRELOAD_FINISHED:
                preloadEventListener.onLoadFinished(tag);
                break;
            case PRELOAD_BATE_TEST:
                try {
                    AdEntry item = AdCache.getInstance().findEntry(tag);
                    new PayloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
                } catch (Exception e) {

                }
                break;
            default:
                // Catches every failure code, including NETWORK_ERROR, REQUEST_ERROR and
                // PRELOAD_FILLED sent by CysaRel.
                preloadEventListener.onLoadFailed(tag, statusCode.code, statusCode.toString());
                break;
        }
    }

    /**
     * Only the four listed codes count as normal presentation events. Any other code reaches
     * onAdsError with its number and its toString text.
     */
    private void handleLoadingEvent(String tag, StatusCode statusCode) {
        switch (statusCode) {
            case PRESENT_VIDEO_START:
                loadingEventListener.onVideoStart(tag);
                break;
            case PRESENT_VIDEO_FINISHED:
                loadingEventListener.onVideoFinished(tag);
                break;
            case PRESENT_SUCCESSFUL:
                loadingEventListener.cysaRelIncentive(tag);
                break;
            case PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED:
                loadingEventListener.onLandingPageInstallBtnClicked(tag);
                break;
            default:
                loadingEventListener.onAdsError(tag, statusCode.code, statusCode.toString());
                break;
        }
    }

    /**
     * Checks presence before removing, so clearing a slot that is already gone does nothing.
     */
    private void clearCachedAd(String adTag) {
        if (AdCache.getInstance().findEntry(adTag) != null) {
            AdCache.getInstance().removeEntry(adTag);
        }
    }

    /**
     * Package-private: callers set these through CysaRel, and each call replaces the previous
     * listener.
     */
    void setMultiPreloadingListener(MultiPlayPreloadingListener multiPreloadingListener) {
        this.multiPreloadingListener = multiPreloadingListener;
    }

    void setMultiLoadingListener(MultiPlayLoadingListener multiLoadingListener) {
        this.multiLoadingListener = multiLoadingListener;
    }

    /**
     * Replaces any earlier listener for the same tag. Nothing here removes entries, so the map
     * keeps the last listener for each unit.
     */
    void registerLoadingListener(String tag, PlayLoadingListener listener) {
        loadingListeners.put(tag, listener);
    }

    void registerPreloadingListener(String tag, PlayPreloadingListener listener) {
        preloadingListeners.put(tag, listener);
    }
}
