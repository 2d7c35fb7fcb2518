/*
 * Preloads and shows playable ads per unit id. requestCysaRel tops the AdCache up to cacheCount by
 * queuing background requests, presentPlayableAD launches PlayableADActivity for a cached record,
 * and canPresentAd checks whether a cached record is ready to show. Results never come back as
 * return values: each path posts a StatusCode under the record tag through EventDispatcher, which
 * maps it back to the unit id for the listeners registered here. init must run before any other
 * call, since getInstance returns null until then. The deprecated methods drive one preview record
 * under a fixed tag instead of the unit cache.
 */
package com.cysarel;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.cache.AdCache;
import com.cysarel.utils.BackgroundExecutor;
import com.cysarel.utils.RequestBuilder;
import com.cysarel.utils.CacheManager;
import com.cysarel.utils.Logger;
import com.cysarel.utils.NetworkUtils;
import com.cysarel.utils.task.AdRequestTask;
import com.cysarel.model.AdRecord;
import com.cysarel.model.AdConfig;
import com.cysarel.constants.StatusCode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CysaRel {

    /**
     * Created once by init and then reused; nothing in this class clears it.
     */
    private static CysaRel INSTANCE;

    /**
     * Application context from the first init call; a later init with another Context does not
     * replace it.
     */
    private Context appContext;
    /**
     * Overwritten by every init call and read each time preload builds a request.
     */
    private String appKey;

    /**
     * Target number of cached ads per unit id. requestCysaRel preloads only the shortfall
     * below it.
     */
    private int cacheCount = 1;

    public static CysaRel getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so concurrent first calls create one instance; each call still overwrites
     * appKey, so the last key passed is used for requests built afterwards.
     */
    public static synchronized CysaRel init(Context context, String apiKey) {
        if (INSTANCE == null) {
            INSTANCE = new CysaRel(context, apiKey);
        }
        INSTANCE.appKey = apiKey;
        return INSTANCE;
    }


    private CysaRel(Context context, String apiKey) {
        // Keeping the application context rather than the caller's lets the singleton outlive the
        // Activity or Service that called init without holding it.
        appContext = context.getApplicationContext();
        this.appKey = apiKey;
        CacheManager.getInstance().init();
        // If no dispatcher exists yet, this creates it on the thread running init, which fixes the
        // Looper that every event is later delivered on.
        EventDispatcher.getInstance();
    }

    public void requestCysaRel(String unitId, @Nullable PlayPreloadingListener listener) {
        // Stored before any check so the listener also hears the early failures below; there is
        // one listener per unit id, and a later call replaces the earlier one.
        if (listener != null) {
            EventDispatcher.getInstance().putPreloadingListener(unitId, listener);
        }
        if (appContext == null) {
            EventDispatcher.getInstance().sendPreloadEvent(AdRecord.toTag(unitId), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            Logger.log("CysaRel", "没有网络连接");
            EventDispatcher.getInstance().sendPreloadEvent(AdRecord.toTag(unitId), StatusCode.NETWORK_ERROR);
            return;
        }
        // This is the shortfall against the target. With cacheCount 3 and one cached ad, need is
        // 2, so preload runs twice. With cacheCount 1 and one cached ad, need is 0 and
        // PRELOAD_FILLED is sent instead; a negative result after cacheCount is lowered also takes
        // the else branch.
        int need = cacheCount - AdCache.getInstance().countAds(unitId);
        if (need > 0) {
            // Every iteration passes the same tag, so a run that finds the shared record already
            // at status 16 returns without starting a second request.
            for(int i = 0; i < need; i++) {
                preload(AdRecord.toTag(unitId));
            }
        }else {
            EventDispatcher.getInstance().sendPreloadEvent(AdRecord.toTag(unitId), StatusCode.PRELOAD_FILLED);
        }
    }

    /**
     * Runs on BackgroundExecutor, and every outcome leaves as an event rather than a return value.
     * The record is created or reused under adsTag and set to 16 before AdRequestTask starts with
     * the built request parameter.
     */
    private void preload(final String adsTag) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String param = RequestBuilder.build(appContext, appKey, AdRecord.toUnitId(adsTag));
                // A null parameter ends the attempt before any record is created or marked.
                if (param == null) {
                    Logger.log("CysaRel", "request param is null");
                    EventDispatcher.getInstance().sendPreloadEvent(adsTag, StatusCode.REQUEST_ERROR);
                }else {
                    AdRecord adRecord = AdCache.getInstance().getRecord(adsTag);
                    if (adRecord == null){
                        adRecord = new AdRecord(adsTag);
                        // The new record is added before the request so that later lookups by tag
                        // find it while the request runs.
                        AdCache.getInstance().addRecord(adRecord);
                    }else if (adRecord.getStatus() == 16) {
                        // a request for this record is already running
                        return;
                    }
                    adRecord.setStatus(16);
                    final AdRequestTask task = new AdRequestTask(appContext, adsTag);
                    task.execute(param);
                }
            }
        });
    }

    /**
     * The listener is registered first so failure events reach it. The record is looked up by unit
     * id, and a missing record is reported before the network check, so with neither a record nor
     * a network the caller gets PRESENT_ERROR_NOT_PRELOADED.
     */
    public void presentPlayableAD(String unitId, @Nullable PlayLoadingListener listener) {
        if (listener != null) {
            EventDispatcher.getInstance().putLoadingListener(unitId, listener);
        }
        if (appContext == null) {
            EventDispatcher.getInstance().sendPresentEvent(AdRecord.toTag(unitId), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }
        AdRecord adRecord = AdCache.getInstance().findRecord(unitId);
        if (adRecord == null) {
            EventDispatcher.getInstance().sendPresentEvent(AdRecord.toTag(unitId), StatusCode.PRESENT_ERROR_NOT_PRELOADED);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            EventDispatcher.getInstance().sendPresentEvent(adRecord.getTag(), StatusCode.NETWORK_ERROR);
            return;
        }
        // From here on, events carry the record's own tag, which is the value handed to the
        // activity.
        PlayableADActivity.start(appContext, adRecord.getTag());
    }

    /**
     * True only when the unit has a record with a config, its status is not 32, and both the video
     * path and the local URL are non-empty; TextUtils.isEmpty treats null and "" alike.
     */
    public boolean canPresentAd(String unitId) {
        AdRecord adRecord = AdCache.getInstance().findRecord(unitId);
        AdConfig adConfig = adRecord == null ? null : adRecord.getConfig();
        if (adConfig == null) return false;
        if (adRecord.getStatus() == 32) return false;
        if (TextUtils.isEmpty(adConfig.getVideoPath())) {
            return false;
        }
        if (TextUtils.isEmpty(adConfig.getLocalUrl())) {
            return false;
        }
        return true;
    }

    /**
     * The global listener is called for every unit in addition to the per-unit one; passing null
     * turns it off, since the dispatcher checks for null.
     */
    public void setMultiPreloadingListener(MultiPlayPreloadingListener listener) {
        EventDispatcher.getInstance().setMultiPreloadingListener(listener);
    }

    public void setMultiLoadingListener(MultiPlayLoadingListener listener) {
        EventDispatcher.getInstance().setMultiLoadingListener(listener);
    }

    /**
     * No range check. Any value not above a unit's cached count makes requestCysaRel report
     * PRELOAD_FILLED without loading.
     */
    public void setCacheCountPerUnitId(int cacheCount) {
        this.cacheCount = cacheCount;
    }

    @Deprecated
    public void onDestroy() {
    }

    @Deprecated
    public void requestCysaRel(final PlayPreloadingListener onPreloadingCallback, final String adId) {
        if (appContext == null) {
            // Failures here and inside the runnable call the listener directly, on the caller's
            // thread or the background thread, instead of going through the dispatcher.
            onPreloadingCallback.onLoadFailed(-1, "not initial context");
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdConfig config;
                    if (adId.startsWith("https://") || adId.startsWith("http://")) {
                        config = new AdConfig();
                        config.setUrl(adId);
                        config.setRemoteUrl(System.getProperty("cysarel.host", "https://cloud.ads.example") + "/static/2017/09/12/59b763f4ad1fd.html");
                        config.setMarketUrl("");
                        EventDispatcher.getInstance().putPreloadingListener("test", onPreloadingCallback);
                    } else {
                        String urlAds = System.getProperty("cysarel.host", "https://engine.ads.example") + "/previewer/android/ad/" + adId;
                        URL url = new URL(urlAds);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("user_agent", NetworkUtils.getUserAgent(appContext));
                        // 8000 ms each, so a stalled connect or read throws into the catch below,
                        // which reports it to the listener.
                        connection.setReadTimeout(8000);
                        connection.setConnectTimeout(8000);
                        connection.connect();
                        int statusCode = connection.getResponseCode();
                        // Any non-200 response ends here with no record stored.
                        if (statusCode != HttpURLConnection.HTTP_OK) {
                            connection.disconnect();
                            onPreloadingCallback.onLoadFailed(-1, "ads id error.");
                            return;
                        }
                        // Copies the body through a 1024-byte buffer. For a 2500-byte body the
                        // reads return 1024, 1024 and 452 bytes, and then -1 ends the loop.
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        byte[] bytes = new byte[1024];
                        InputStream inputStream = connection.getInputStream();
                        int length;
                        while ((length = inputStream.read(bytes, 0, bytes.length)) != -1) {
                            stream.write(bytes, 0, length);
                        }
                        inputStream.close();
                        connection.disconnect();
                        String payload = new String(stream.toByteArray(), "UTF-8");
                        Logger.log("CysaRel", "run: " + payload);
                        EventDispatcher.getInstance().putPreloadingListener("test", onPreloadingCallback);

                        config = new AdConfig();
                        // optString returns "" for a missing key, so absent fields leave empty
                        // URLs instead of throwing; malformed JSON throws into the catch.
                        JSONObject object = new JSONObject(payload);
                        config.setUrl(object.optString("video_page_url"));
                        config.setRemoteUrl(object.optString("landing_page_url"));
                        config.setMarketUrl(object.optString("target_url"));
                        Logger.log("CysaRel", "run: " + config.getUrl());
                    }
                    // This is the same fixed tag that presentPlayableAd opens, so the two
                    // deprecated methods work together through it.
                    AdRecord adRecord = new AdRecord("test_2uid_test");
                    adRecord.setConfig(config);
                    AdCache.getInstance().addRecord(adRecord);
                    EventDispatcher.getInstance().sendPreloadEvent(adRecord.getTag(), StatusCode.PRELOAD_BATE_TEST);
                } catch (Exception e) {
                    e.printStackTrace();
                    onPreloadingCallback.onLoadFailed(-1, e.toString());
                }

            }
        });
    }

    @Deprecated
    public void presentPlayableAd(final PlayLoadingListener listener) {
        EventDispatcher.getInstance().putLoadingListener("test", listener);
        // Opens whatever record is stored under the fixed preview tag, with no cache or network
        // check here.
        PlayableADActivity.start(appContext, "test_2uid_test");
    }

}
