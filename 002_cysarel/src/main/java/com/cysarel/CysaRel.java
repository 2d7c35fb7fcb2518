/*
 * Provides the app-facing entry point that preloads and presents playable ads per unit id. init
 * creates one shared instance that sets up storage, preferences and the EventDispatcher. preload
 * works out how many ads a unit still needs and starts one background request per missing slot
 * through UrlPinger and AdRequestTask; results reach listeners as status events through the
 * dispatcher. presentPlayableAD takes an available cached ad from AdManager and launches
 * PlayableADActivity. cacheCountPerUnitId is shared with the dispatcher, which raises and lowers
 * it around auto-loading, while the deprecated pair builds a single preview ad from a URL or a
 * fetched id.
 */
package com.cysarel;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.cysarel.manager.AdManager;
import com.cysarel.activity.PlayableADActivity;
import com.cysarel.constants.BusinessConstants;
import com.cysarel.constants.StatusCode;
import com.cysarel.model.AdInfo;
import com.cysarel.model.AdUnit;
import com.cysarel.network.AdPreferences;
import com.cysarel.network.AppStorage;
import com.cysarel.network.DeviceInfo;
import com.cysarel.network.Logger;
import com.cysarel.network.RequestParamBuilder;
import com.cysarel.network.UrlPinger;
import com.cysarel.network.task.AdRequestTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

/**
 * CysaRel integration class
 */

public class CysaRel {

    /**
     * Set by init and cleared by destroy, so getInstance returns null before init or after
     * destroy.
     */
    private static CysaRel instance;

    private Context context;
    /**
     * Target number of cached ads per unit; preload fetches the difference between this and what
     * AdManager already holds. Starts at 1, and the dispatcher moves it between 1 and 2.
     */
    private int cacheCountPerUnitId;
    private String appId;
    private String channelId;
    private boolean autoRequestPermissions;

    public static CysaRel getInstance(){
        return instance;
    }

    /**
     * Only the first call builds the instance, so the Context passed then is the one kept; later
     * calls only replace appId. Synchronized so two threads calling at once still share one
     * instance.
     */
    public synchronized static CysaRel init(Context context, String appId){
        Logger.log("CysaRel","version: 2.0.7");
        if (instance == null){
            instance = new CysaRel(context,appId);
        }
        instance.appId = appId;
        return instance;
    }

    private CysaRel(Context context, String appId) {
        cacheCountPerUnitId = 1;

        this.context = context;
        this.appId = appId;

        // Storage is initialized under the app's files directory before any ad request can run.
        AppStorage.getInstance(context.getFilesDir().getPath()).initialize();
        AdPreferences.getInstance(context);

        // Created after AdPreferences so the dispatcher's field initializer finds preferences
        // already set up; as a no-argument Handler it binds to the Looper of the thread running
        // this constructor.
        EventDispatcher.getInstance();
    }

    public void setChannelId(String channelId){
        this.channelId = channelId;
    }

    public void requestCysaRel(String unitId, @Nullable PlayPreloadingListener listener){
        // A user request resets any target of 2 or less back to 1, for example after onVideoStart
        // raised it to 2, so the user path asks for only one ad; larger values set through the
        // deprecated setter are kept.
        if (cacheCountPerUnitId <=2)cacheCountPerUnitId = 1;
        preload(unitId, listener, "user");
    }
    // Also called by EventDispatcher when auto loading
    void preload(final String unitId, @Nullable PlayPreloadingListener listener, final String type) {

        // With auto request enabled, permissions are requested on every preload, before any other
        // check.
        if (autoRequestPermissions){
            DeviceInfo.requestPermissions(this.context);
        }

        // The listener is stored by unit id and replaces any earlier one for that unit, so it is
        // in place before any event below is sent.
        if (null != listener) {
            EventDispatcher.getInstance().setPreloadingListener(unitId, listener);
        } else {
            Log.e("CysaRel","PlayPreloadingListener is null. You will receive nothing unless you set the MultiPreloadingListener.");
        }

        // Errors here and below are posted as events instead of calling the listener directly, so
        // they arrive on the dispatcher's thread like success results.
        if (context == null) {
            EventDispatcher.getInstance().sendPreloadEvent(AdUnit.createTag(unitId), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        if (!DeviceInfo.isNetworkAvailable(context)) {
            Logger.log("CysaRel", "network error");
            EventDispatcher.getInstance().sendPreloadEvent(AdUnit.createTag(unitId), StatusCode.NETWORK_ERROR);
            return;
        }

        // Example: target 2 with one ad cached gives left 1 and one fetch; target 1 with one
        // cached gives 0, so no request is made and the cached ad is reported as PRELOAD_FINISHED
        // again. A negative left behaves like 0.
        final int left = cacheCountPerUnitId - AdManager.getInstance().getCachedCount(unitId);
        if (left > 0) {
            for (int i=0; i < left; i++) {
                fetchAdParams(AdUnit.createTag(unitId), type);
            }
        } else {
            AdUnit ad = AdManager.getInstance().getAvailableAd(unitId);
            // When no available ad is returned, no event is sent and the listener hears nothing
            // for this call.
            if (null != ad) {
                EventDispatcher.getInstance().sendPreloadEvent(ad.getTag(), StatusCode.PRELOAD_FINISHED);
            }
        }
    }

    //默认false，不走自动申请，由开发者自己申请
    public void enableAutoRequestPermissions(boolean enable){
        autoRequestPermissions = enable;
    }

    /**
     * Runs on UrlPinger's background executor: builds the request params, registers or reuses the
     * AdUnit for the tag, marks it state 16 and starts AdRequestTask with the params. The outcome
     * is reported later through dispatcher events.
     */
    private void fetchAdParams(final String tag, final String type) {
        UrlPinger.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {

                final String param = RequestParamBuilder.buildRequestParams(
                        context, appId, AdUnit.getUnitId(tag), type, channelId);

                // A null param ends this fetch with REQUEST_ERROR, which the dispatcher treats as
                // a preload failure.
                if (param == null) {
                    Logger.log("CysaRel", "request param is null");
                    EventDispatcher.getInstance().sendPreloadEvent(tag, StatusCode.REQUEST_ERROR);
                    return;
                }

                AdUnit ad = AdManager.getInstance().getAdByTag(tag);
                if (null == ad) {
                    ad = new AdUnit(tag);
                    AdManager.getInstance().addAd(ad);
                } else if (ad.getState() == 16) {
                    Logger.log("CysaRel", "ad is loading, wait some seconds please.");
                    return;
                }
                ad.setState(16);
                new AdRequestTask(context, tag).execute(param);
            }
        });
    }

    /**
     * Checks run in a fixed order: listener registration, context, a cached available ad, then
     * network. Each failure posts one loading event and stops.
     */
    public void presentPlayableAD(String unitId, @Nullable PlayLoadingListener listener){


        if (null != listener){
            EventDispatcher.getInstance().setLoadingListener(unitId, listener);
        }else{
            Log.e("CysaRel","PlayLoadingListener is null. You will receive nothing unless you set the MultiLoadingListener.");
        }

        if (context == null){
            EventDispatcher.getInstance().sendLoadingEvent(AdUnit.createTag(unitId), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        AdUnit ad = AdManager.getInstance().getAvailableAd(unitId);

        // check the ad whether has loaded.
        if (null == ad){
            EventDispatcher.getInstance().sendLoadingEvent(AdUnit.createTag(unitId), StatusCode.PRESENT_ERROR_NOT_PRELOADED);
            return;
        }else if (!DeviceInfo.isNetworkAvailable(context) ){
            EventDispatcher.getInstance().sendLoadingEvent(ad.getTag(),StatusCode.NETWORK_ERROR);
            return;
        }

        // launchAd returning false is reported as a repeated display; on success, later events
        // come from the playing ad.
        if ( !PlayableADActivity.launchAd(context,ad.getTag())){
            EventDispatcher.getInstance().sendLoadingEvent(ad.getTag(),StatusCode.PRESENT_ERROR_REPEATED_DISPLAY);
            return;
        }

    }

    /**
     * True only when an available ad has AdInfo, its state is not 32, and both the local video
     * file path and the local landing page path are non-empty. An available ad whose files are not
     * stored locally yields false.
     */
    public boolean canPresentAd(String unitId){
        AdUnit ad = AdManager.getInstance().getAvailableAd(unitId);
        AdInfo adInfo =  null;
        if (null != ad) {
            adInfo = ad.getAdInfo();
        }
        return null != adInfo && ad.getState() != 32
        && !TextUtils.isEmpty(adInfo.getVideoFilePath()) && !TextUtils.isEmpty(adInfo.getLandingPageLocalPath());
    }

    public void setMultiPreloadingListener(MultiPlayPreloadingListener listener){
        EventDispatcher.getInstance().setMultiPreloadingListener(listener);
    }

    public void setMultiLoadingListener(MultiPlayLoadingListener listener){
        EventDispatcher.getInstance().setMultiLoadingListener(listener);
    }

    /**
     * Writes the target directly without bounds; the dispatcher also calls it to switch between 1
     * and 2.
     */
    @Deprecated
    public void setCacheCountPerUnitId(int count){
        cacheCountPerUnitId = count;
    }

    int getCacheCountPerUnitId(){
        return cacheCountPerUnitId;
    }

    public void setAutoLoadAd(boolean enable){
        EventDispatcher.getInstance().setAutoLoad(enable);
    }

    /**
     * Stops auto-loading and drops the singleton; the dispatcher, its listener maps and
     * AdManager's ads are not cleared here.
     */
    public void destroy(){
        setAutoLoadAd(false);
        instance = null;
        onDestroy();
    }

    @Deprecated
    public void onDestroy(){
    }

    /*旧版接口，已废弃
            请使用
            void requestCysaRel(String unitId, @Nullable PlayPreloadingListener listener)
            和
            void presentPlayableAD(String unitId, @Nullable PlayLoadingListener listener);
    */


    @Deprecated
    public void requestCysaRel(final PlayPreloadingListener listener, final String adOrUrl){

        // Ensures the dispatcher exists before any event is posted.
        EventDispatcher.getInstance();
        if (null != context){

            UrlPinger.getInstance().runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdInfo adInfo = new AdInfo();
                        // A full http or https URL is used as the video directly, with a fixed
                        // landing page path under the configured host and an empty click URL.
                        // Anything else is treated as an id and looked up on the server.
                        if (adOrUrl.startsWith("https://") || adOrUrl.startsWith("http://")){
                            adInfo.setVideoUrl(adOrUrl);
                            adInfo.setLandingPageUrl(System.getProperty("cysarel.host", "https://cdn.example") + "/static/landing.html");
                            adInfo.setClickUrl("");
                            EventDispatcher.getInstance().setPreloadingListener("test",listener);
                        }else {
                            String adUrlRequest = BusinessConstants.HOST_SRC_ID() + "/" + adOrUrl;
                            URL url = new URL(adUrlRequest);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setRequestProperty("user_agent", DeviceInfo.getUserAgent(CysaRel.this.context));
                            urlConnection.setReadTimeout(BusinessConstants.CONNECTION_OUT_TIME * 1000);
                            urlConnection.setConnectTimeout(BusinessConstants.CONNECTION_OUT_TIME * 1000);
                            urlConnection.connect();

                            // Any non-200 reply fails at once with code -1 without going through
                            // the dispatcher.
                            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                urlConnection.disconnect();
                                listener.onLoadFailed(-1, "ads id error.");
                                return;
                            }
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            InputStream inputStream = urlConnection.getInputStream();
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            // Reads the body in 1024 byte chunks until end of stream.
                            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            inputStream.close();
                            urlConnection.disconnect();

                            String result = outputStream.toString("UTF-8");
                            Logger.log("CysaRel", "run: " + result);
                            EventDispatcher.getInstance().setPreloadingListener("test",listener);

                            {
                                // Missing fields become empty strings because optString is used.
                                JSONObject data = new JSONObject(result);
                                adInfo.setVideoUrl(data.optString("video_page_url"));
                                adInfo.setLandingPageUrl(data.optString("landing_page_url"));
                                adInfo.setTargetUrl(data.optString("target_url"));

                                Logger.log("CysaRel", "run: "+adInfo.getVideoUrl());
                            }
                        }

                        // Both branches produce the same fixed tag, so only one preview ad exists
                        // at a time.
                        AdUnit unit = new AdUnit("test_2uid_test");
                        unit.setAdInfo(adInfo);
                        // Replaces the ad of an earlier preview.
                        AdManager.getInstance().removeAd(unit.getTag());
                        AdManager.getInstance().addAd(unit);
                        // PRELOAD_BATE_TEST makes the dispatcher start the download for this unit.
                        EventDispatcher.getInstance().sendPreloadEvent(unit.getTag(), StatusCode.PRELOAD_BATE_TEST);
                    }catch (UnknownHostException e){
                        Logger.log("CysaRel",e.getMessage());
                        if (listener != null){
                            listener.onLoadFailed(StatusCode.NETWORK_ERROR.code,"network error");
                        }
                    }catch (Exception e){
                        Logger.log("CysaRel", e.getMessage());
                        if (listener != null){
                            listener.onLoadFailed(StatusCode.UNKNOWN.code,"UNKNOWN state");
                        }
                    }
                }
            });
        }else {
            listener.onLoadFailed(-1,"not initial context");
        }
    }

    /**
     * Presents the preview ad stored under the fixed tag; the loading listener goes under the key
     * test, the same key the deprecated request uses for its preloading listener.
     */
    @Deprecated
    public void presentPlayableAd(PlayLoadingListener listener){
        EventDispatcher.getInstance().setLoadingListener("test",listener);
        PlayableADActivity.launchAd(this.context,"test_2uid_test");
    }

}
