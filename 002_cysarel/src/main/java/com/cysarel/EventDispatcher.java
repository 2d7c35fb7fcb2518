/*
 * Turns status codes posted from any thread into listener callbacks on the Handler's own thread.
 * sendPreloadEvent and sendLoadingEvent pack a tag and a StatusCode into a Message with what 1 or
 * 2. handleMessage unpacks it and routes it to preloadingCallback or loadingCallback, which map
 * the tag to a unit id and call the per-unit listener and the single multi listener. A preload
 * success starts parsing and DownloadTask, while failures remove the ad and can schedule a delayed
 * re-preload. A video start triggers a preload for the next ad, and both re-preloads go through
 * CysaRel.preload and its cache target.
 */
package com.cysarel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cysarel.manager.AdManager;
import com.cysarel.constants.StatusCode;
import com.cysarel.model.AdInfo;
import com.cysarel.model.AdUnit;
import com.cysarel.network.AdPreferences;
import com.cysarel.network.DownloadTask;
import com.cysarel.network.Logger;
import com.cysarel.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

/**
 * handle the network/SDK Error
 * Call the method related to listener
 */

public class EventDispatcher extends Handler{
    /**
     * Lazily created and unsynchronized. CysaRel's constructor makes the first call.
     */
    private static EventDispatcher instance;

    public static EventDispatcher getInstance(){
        if (instance == null){
            instance = new EventDispatcher();
        }
        return instance;
    }

    /**
     * Keyed by unit id, not tag; each unit has one listener, and a later registration overwrites
     * the earlier one.
     */
    private Map<String, PlayLoadingListener> loadingListeners;
    private Map<String, PlayPreloadingListener> preloadingListeners;

    /**
     * Single global listeners that receive every unit's events along with the per-unit ones.
     */
    private MultiPlayPreloadingListener multiPreloadingListener;
    private MultiPlayLoadingListener multiLoadingListener;

    /**
     * Auto-load is on by default. autoLoadPending keeps at most one delayed retry queued at a time
     * across all units, so failures of other units during the delay schedule nothing.
     */
    private boolean autoLoad = true;
    private boolean autoLoadPending;

    /**
     * Passes a null Context. CysaRel's constructor calls AdPreferences.getInstance(context)
     * just before creating this dispatcher, so keep that order. The value is in seconds.
     */
    private int autoLoadDelaySeconds = AdPreferences.getInstance(null).getAutoLoadDelay();

    /**
     * Takes seconds, like the preference value.
     */
    public void setAutoLoadDelay(int delay){
        autoLoadDelaySeconds = delay;
    }

    private EventDispatcher() {
        loadingListeners = new HashMap<>();
        preloadingListeners = new HashMap<>();
    }

    /**
     * Handles preload results after handlePreloadEvent has resolved them.
     */
    private MultiPlayPreloadingListener preloadingCallback = new MultiPlayPreloadingListener() {
        @Override
        public void onLoadFinished(String tag) {
            String unitId = AdUnit.getUnitId(tag);
            AdUnit ad = AdManager.getInstance().getAdByTag(tag);
            // State 17 is set on the stored ad before any listener runs.
            ad.setState(17);

            PlayPreloadingListener preloadingListener = preloadingListeners.get(unitId);
            if (null != preloadingListener) {
                preloadingListener.onLoadFinished();
            }

            if (null != multiPreloadingListener) {
                multiPreloadingListener.onLoadFinished(unitId);
            }
        }

        @Override
        public void onLoadFailed(String tag, final int statusCode, final String msg) {
            AdUnit ad = AdManager.getInstance().getAdByTag(tag);
            // A failed ad is removed from AdManager so preload's cached count no longer includes
            // it.
            if (ad != null) {
                removeAd(tag);
            }

            final String unitId = AdUnit.getUnitId(tag);
            PlayPreloadingListener preloadingListener = preloadingListeners.get(unitId);
            if (null != preloadingListener) {
                preloadingListener.onLoadFailed(statusCode, msg);
            }

            if (null != multiPreloadingListener) {
                multiPreloadingListener.onLoadFailed(unitId, statusCode, msg);
            }

            if (autoLoad && !autoLoadPending) {
                Logger.log("EventsCenter", "Auto load ad.");
                autoLoadPending = true;

                // Example: a delay of 5 posts the retry 5000 ms later. The retry lowers a target
                // of 2 to 1, preloads with type sdk using the unit's current listener, and only
                // then clears the pending flag.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CysaRel.getInstance().getCacheCountPerUnitId() == 2) {
                            CysaRel.getInstance().setCacheCountPerUnitId(1);
                        }
                        CysaRel.getInstance().preload(unitId, preloadingListeners.get(unitId), "sdk");
                        autoLoadPending = false;
                    }
                }, autoLoadDelaySeconds * 1000);
            }
        }

    };

    /**
     * Handles playback events; each tag is reduced to its unit id for listener lookup.
     */
    private MultiPlayLoadingListener loadingCallback = new MultiPlayLoadingListener() {
        @Override
        public void onVideoStart(String tag) {
            String unitId = AdUnit.getUnitId(tag);

            PlayLoadingListener listener = loadingListeners.get(unitId);
            if (listener != null) {
                listener.onVideoStart();
            }

            if (multiLoadingListener != null) {
                multiLoadingListener.onVideoStart(unitId);
            }

            // Playback start raises the target from 1 to 2 so preload fetches another ad while
            // this one plays; for example, with one ad still cached, 2 - 1 gives one fetch.
            if (autoLoad) {
                if (CysaRel.getInstance().getCacheCountPerUnitId() == 1) {
                    CysaRel.getInstance().setCacheCountPerUnitId(2);
                }
                CysaRel.getInstance().preload(unitId, preloadingListeners.get(unitId), "sdk");
                Logger.log("EventsCenter", "Auto load ad.");
            }
        }

        @Override
        public void onVideoFinished(String tag) {
            String unitId = AdUnit.getUnitId(tag);

            PlayLoadingListener listener = loadingListeners.get(unitId);
            if (listener != null) {
                listener.onVideoFinished();
            }

            if (multiLoadingListener != null) {
                multiLoadingListener.onVideoFinished(unitId);
            }
        }

        @Override
        public void cysaRelIncentive(String tag) {
            // findAd is read before removeAd so the skip count is still there. A skip count above
            // zero suppresses both incentive callbacks, but the close is still sent.
            AdUnit ad = AdManager.getInstance().findAd(tag);
            boolean isSkip = (ad.getSkipCount() > 0);

            // remove ad, after presented
            removeAd(tag);

            String unitId = AdUnit.getUnitId(tag);

            PlayLoadingListener listener = loadingListeners.get(unitId);
            if (!isSkip && null != listener) {
                listener.cysaRelIncentive();
            }

            if (!isSkip && null != multiLoadingListener) {
                multiLoadingListener.cysaRelIncentive(unitId);
            }

            // notify the close after presented.
            onAdClosed(tag);
        }

        @Override
        public void onLandingPageInstallBtnClicked(String tag) {
            String unitId = AdUnit.getUnitId(tag);

            // Only the per-unit listener hears install clicks and closes; the multi listener gets
            // no such call here.
            PlayLoadingListener listener = loadingListeners.get(unitId);
            if (null != listener) {
                listener.onLandingPageInstallBtnClicked();
            }
        }

        @Override
        public void onAdClosed(String tag) {

            String unitId = AdUnit.getUnitId(tag);

            PlayLoadingListener listener = loadingListeners.get(unitId);
            if (null != listener) {
                listener.onAdClosed();
            }

        }

        @Override
        public void onAdsError(String tag, int statusCode, String msg) {
            String unitId = AdUnit.getUnitId(tag);

            PlayLoadingListener listener = loadingListeners.get(unitId);
            if (null != listener) {
                listener.onAdsError(statusCode, msg);
            }
            if (null != multiLoadingListener){
                multiLoadingListener.onAdsError(unitId, statusCode, msg);
            }

            // Every error except PRESENT_ERROR_NOT_PRELOADED also reports a close; that one is
            // posted by presentPlayableAD when no ad was launched.
            if (StatusCode.PRESENT_ERROR_NOT_PRELOADED.code != statusCode){
                onAdClosed(tag);
            }
        }
    };

    /**
     * Can be called from any thread; the message is handled later on this Handler's Looper thread,
     * after messages already queued.
     */
    public void sendPreloadEvent(String tag, StatusCode statusCode) {
        Message message = obtainMessage();
        // what 1 routes to handlePreloadEvent and 2 to handleLoadingEvent; the tag and status
        // travel in the Bundle under the playable keys.
        message.what = 1;

        Bundle bundle = new Bundle();
        bundle.putString("playable.tag",tag);
        bundle.putSerializable("playable.event", statusCode);

        message.setData(bundle);
        sendMessage(message);
    }


    public void sendLoadingEvent(String tag, StatusCode statusCode){
        Message message = obtainMessage();
        message.what = 2;

        Bundle bundle = new Bundle();
        bundle.putString("playable.tag",tag);
        bundle.putSerializable("playable.event",statusCode);

        message.setData(bundle);
        sendMessage(message);
    }


    void setAutoLoad(boolean enable) {
        autoLoad = enable;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages with any other what value are ignored.
        switch (msg.what) {
            case 1:
                handlePreloadEvent(msg.getData().getString("playable.tag"), (StatusCode) msg.getData().getSerializable("playable.event"));
                break;
            case 2:
                handleLoadingEvent(msg.getData().getString("playable.tag"), (StatusCode) msg.getData().getSerializable("playable.event"));
                break;
            default:
                break;
        }
    }

    private void handlePreloadEvent(String tag,StatusCode event) {
        switch (event){
            // The raw payload stored on the unit is parsed; a null result is reported as a failure
            // carrying this event's code and name.
            case PRELOAD_PAYLOAD_SUCCESS: {
                AdUnit unit = AdManager.getInstance().getAdByTag(tag);
                AdInfo adInfo = ResponseParser.parseAdResponse(unit.getPayload());
                if (adInfo != null){
                    unit.setAdInfo(adInfo);
                    // Downloads run on the shared thread pool executor, so several units can
                    // download at once.
                    new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, unit);
                }else{
                    preloadingCallback.onLoadFailed(tag, event.code, event.toString());
                }
            }
            break;

            case  PRELOAD_BATE_TEST:{
                try {
                    AdUnit unit = AdManager.getInstance().getAdByTag(tag);
                    // Any exception while starting the preview download is swallowed, so the
                    // listener gets no failure for it.
                    new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, unit);
                }catch (Exception e){
                    // nothing to do
                }
            }
            break;

            case PRELOAD_FINISHED:
                preloadingCallback.onLoadFinished(tag);
                break;

            // Every other preload status, such as NETWORK_ERROR or REQUEST_ERROR, counts as a
            // failure and may start an auto-load retry.
            default:
                preloadingCallback.onLoadFailed(tag,event.code,event.toString());
                break;
        }
    }

    private void handleLoadingEvent(String tag, StatusCode event){

        switch (event){
            case PRESENT_VIDEO_START:
                loadingCallback.onVideoStart(tag);
                break;
            case PRESENT_VIDEO_FINISHED:
                loadingCallback.onVideoFinished(tag);
                break;
            // A successful presentation becomes the incentive callback, which also removes the ad
            // and reports the close.
            case PRESENT_SUCCESSFUL:
                loadingCallback.cysaRelIncentive(tag);
                break;
            case PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED:
                loadingCallback.onLandingPageInstallBtnClicked(tag);
                break;
            // All remaining statuses, such as NETWORK_ERROR or PRESENT_ERROR_REPEATED_DISPLAY, go
            // to onAdsError.
            default:
                loadingCallback.onAdsError(tag, event.code, event.toString());
        }

    }

    /**
     * Removal is skipped when AdManager holds no ad for the tag.
     */
    public void removeAd(String tag) {
        if (null != AdManager.getInstance().getAdByTag(tag)) {
            AdManager.getInstance().removeAd(tag);
        }
    }

    void setMultiPreloadingListener(MultiPlayPreloadingListener multiPreloadingListener) {
        this.multiPreloadingListener = multiPreloadingListener;
    }

    void setMultiLoadingListener(MultiPlayLoadingListener multiLoadingListener) {
        this.multiLoadingListener = multiLoadingListener;
    }

    void setLoadingListener(String unitId, PlayLoadingListener loadingListener)
    {
        loadingListeners.put(unitId, loadingListener);
    }

    void setPreloadingListener(String unitId, PlayPreloadingListener listener) {
        preloadingListeners.put(unitId, listener);
    }
}
