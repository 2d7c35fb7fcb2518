/*
 * Entry point of the ad SDK: a process-wide singleton that preloads playable ads per tag and
 * presents them. init must run before getInstance returns non-null; it keeps the application
 * context and calls CacheManager.prepare once, on first creation. requestCysaRel registers a
 * per-tag preload listener, checks context and network, then queues one background preload per
 * missing cache slot. Each preload builds request JSON, marks the AdManager entry with state 16
 * and hands off to AdRequestTask. Results and errors travel as StatusCode events through
 * CysaRelEventHandler, and presentPlayableAD takes an available ad from AdManager and launches
 * PlayableADActivity.
 */
package com.cysarel;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.constants.StatusCode;
import com.cysarel.manager.AdManager;
import com.cysarel.model.AdData;
import com.cysarel.model.AdItem;
import com.cysarel.util.CacheManager;
import com.cysarel.util.DeviceUtils;
import com.cysarel.util.Logger;
import com.cysarel.util.RequestParamBuilder;
import com.cysarel.util.TaskExecutor;
import com.cysarel.util.task.AdRequestTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CysaRel {

    /**
     * Holds the application context rather than the caller's, so the long-lived singleton keeps no
     * reference to an Activity passed in.
     */
    private Context context;
    private String appId;

    /**
     * Target number of cached ads per tag; requestCysaRel preloads only the difference between
     * this and AdManager's current count for the tag.
     */
    private int cacheCountPerUnitId = 1;


    /**
     * Returns null until init has been called at least once.
     */
    public static CysaRel getInstance() {
        return instance;
    }

    private static CysaRel instance;

    /**
     * Creates the singleton only on the first call; later calls keep the first context but
     * overwrite appId, so the most recent appId goes into every following preload request.
     * Synchronized so that concurrent first calls build a single instance.
     */
    public static synchronized CysaRel init(Context context, String appId) {
        if (instance == null) {
            instance = new CysaRel(context, appId);
        }
        instance.appId = appId;
        return instance;
    }

    private CysaRel(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        CacheManager.getInstance().prepare();
    }

    /**
     * Registers callback under the caller's raw tag before any check, so even the immediate
     * CONTEXT_UNINITIALIZED or NETWORK_ERROR failures reach it; a null callback leaves an earlier
     * listener for that tag in place. Events carry the tag produced by AdItem.createTag, not the
     * raw tag.
     */
    public void requestCysaRel(String tag, @Nullable PlayPreloadingListener callback) {
        if (callback != null) {
            CysaRelEventHandler.getInstance().putPlayPreloadingListener(tag, callback);
        }
        if (context == null) {
            CysaRelEventHandler.getInstance().sendPreloadEvent(AdItem.createTag(tag), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }
        if (!DeviceUtils.isNetworkAvailable(context)) {
            Logger.debug("CysaRel", "没有网络连接");
            CysaRelEventHandler.getInstance().sendPreloadEvent(AdItem.createTag(tag), StatusCode.NETWORK_ERROR);
            return;
        }

        //判断当前广告对应的缓存广告加载个数是否超过指定个数
        int count = cacheCountPerUnitId - AdManager.getInstance().getAdCount(tag);

        // Worked example: with the default target of 1 and no cached ad for the tag, count is 1
        // and one preload is queued; with a target of 3 and one cached ad, count is 2. When the
        // cache already holds enough or more, count is zero or negative and PRELOAD_FILLED is
        // reported instead.
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                preloadAd(AdItem.createTag(tag));
            }
        } else {
            CysaRelEventHandler.getInstance().sendPreloadEvent(AdItem.createTag(tag), StatusCode.PRELOAD_FILLED);
        }
    }

    /**
     * Runs on TaskExecutor's thread, so request building and the AdManager lookup happen off the
     * caller's thread; a null request JSON is reported as REQUEST_ERROR. An existing entry already
     * in state 16 makes this call return without sending any event to listeners.
     */
    private void preloadAd(final String tag) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                String json = RequestParamBuilder.build(context, appId, AdItem.getAdId(tag));

                if (json == null) {
                    Logger.debug("CysaRel", "request param is null");
                    CysaRelEventHandler.getInstance().sendPreloadEvent(tag, StatusCode.REQUEST_ERROR);
                } else {
                    AdItem ad = AdManager.getInstance().getAd(tag);

                    if (ad == null) {
                        ad = new AdItem(tag);
                        AdManager.getInstance().addAd(ad);
                    } else if (ad.getState() == 16) {
                        //如果这个广告正在取值，则此次取值无效
                        return;
                    }

                    // The state is set before the task starts so that a second preload for the
                    // same tag arriving meanwhile hits the early return above.
                    ad.setState(16);

                    AdRequestTask task = new AdRequestTask(context, tag);
                    task.execute(json);
                }
            }
        });
    }

    /**
     * Registers the callback under the raw tag as requestCysaRel does; failures are reported
     * asynchronously through the event handler, never thrown. The network check comes only after
     * an ad is found, so a missing ad is reported as PRESENT_ERROR_NOT_PRELOADED even when
     * offline.
     */
    public void presentPlayableAD(String tag, @Nullable PlayLoadingListener callback) {
        if (callback != null) {
            CysaRelEventHandler.getInstance().putPlayLoadingListener(tag, callback);
        }
        if (context == null) {
            CysaRelEventHandler.getInstance().sendPresentEvent(AdItem.createTag(tag), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }
        AdItem ad = AdManager.getInstance().getAvailableAd(tag);
        if (ad == null) {
            CysaRelEventHandler.getInstance().sendPresentEvent(AdItem.createTag(tag), StatusCode.PRESENT_ERROR_NOT_PRELOADED);
            return;
        }
        if (!DeviceUtils.isNetworkAvailable(context)) {
            CysaRelEventHandler.getInstance().sendPresentEvent(ad.getTag(), StatusCode.NETWORK_ERROR);
        } else {
            // Passes the stored ad's tag rather than the caller's tag, so the activity and later
            // present events refer to the same AdManager entry.
            PlayableADActivity.launch(context, ad.getTag());
        }
    }

    /**
     * True only when an available ad exists, has AdData, is not in state 32, and has non-empty
     * local page and end-card paths. Unlike presentPlayableAD it does not check the network.
     */
    public boolean canPresentAd(String tag) {
        AdItem ad = AdManager.getInstance().getAvailableAd(tag);
        AdData adData = null;
        if (ad != null) {
            adData = ad.getInfo();
        }
        // The adData != null test comes first, and adData is only set when ad is non-null, so
        // ad.getState is never reached with a null ad.
        return adData != null && ad.getState() != 32 && !TextUtils.isEmpty(adData.getLocalAdPagePath()) && !TextUtils.isEmpty(adData.getLocalEndCardPath());
    }

    /**
     * 设置多广告预加载状态回调对象
     */
    public void setMultiPreloadingListener(MultiPlayPreloadingListener playMultiPlayPreloadingListener) {
        CysaRelEventHandler.getInstance().setMultiPreloadingListener(playMultiPlayPreloadingListener);
    }

    /**
     * 设置多广告状态回调对象，在展示的时候用本方法设置回调接口
     */
    public void setMultiLoadingListener(MultiPlayLoadingListener multiPlayLoadingListener) {
        CysaRelEventHandler.getInstance().setMultiLoadingListener(multiPlayLoadingListener);
    }

    /**
     * 设置指定广告的预缓存个数
     */
    public void setCacheCountPerUnitId(int count) {
        // No bounds check; a value of zero or below, with any non-negative cached count, makes
        // every later requestCysaRel report PRELOAD_FILLED without requesting.
        cacheCountPerUnitId = count;
    }

    @Deprecated
    public void onDestroy() {

    }

    /**
     * 仅供测试使用
     */
    @Deprecated
    public void requestCysaRel(final PlayPreloadingListener callback, final String adId) {
        // A URL argument is used directly as the ad page, with the end card built from the
        // cysarel.host system property; any other value is treated as an ad id and fetched from
        // the previewer path on that host. On success one AdItem with the fixed tag test_2uid_test
        // is added and PRELOAD_BATE_TEST is sent, and the listener is stored under the key test.
        // Failures call callback.onLoadFailed with code -1 directly, not through the event
        // handler, so they arrive on the worker thread, or the caller's thread when context is
        // null.
        if (context != null) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    AdData adData;
                    //如果传进来的是一个URL则直接当做PageUrl处理
                    try {
                        if (adId.startsWith("https://") || adId.startsWith("http://")) {
                            adData = new AdData();
                            adData.setAdPageUrl(adId);
                            adData.setEndCardUrl(System.getProperty("cysarel.host", "https://cloud.ads.example") + "/static/preview.html");
                            adData.setClickTargetUrl("");
                            CysaRelEventHandler.getInstance().putPlayPreloadingListener("test", callback);
                        } else {
                            String requestUrl = System.getProperty("cysarel.host", "https://engine.ads.example") + "/previewer/android/ad/" + adId;

                            URL url = new URL(requestUrl);
                            HttpURLConnection mConn = (HttpURLConnection) url.openConnection();
                            mConn.setRequestMethod("GET");
                            //配置客户端user_agent
                            mConn.setRequestProperty(
                                    "user_agent", DeviceUtils.getUserAgent(context));
                            // Both timeouts are 8000 ms, so an unreachable host fails within about
                            // eight seconds per phase and ends in the catch block.
                            mConn.setReadTimeout(8000);
                            mConn.setConnectTimeout(8000);
                            mConn.connect();
                            //判断请求是否成功
                            int code = mConn.getResponseCode();
                            //接收服务器返回的数据
                            if (code == HttpURLConnection.HTTP_OK) {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                InputStream is = mConn.getInputStream();
                                int len;
                                byte[] buf = new byte[1024];
                                // Reads the body in 1024-byte chunks until read returns -1, then
                                // decodes all collected bytes as UTF-8 at once, so multi-byte
                                // characters split across chunks stay intact.
                                while ((len = is.read(buf, 0, buf.length)) != -1) {
                                    bos.write(buf, 0, len);
                                }
                                is.close();
                                mConn.disconnect();
                                String format = bos.toString("UTF-8");
                                Logger.debug("CysaRel", "run: " + format);
                                CysaRelEventHandler.getInstance().putPlayPreloadingListener("test", callback);
                                adData = new AdData();
                                // optString does not throw for absent keys, so a response missing
                                // a field still yields an AdData; malformed JSON throws and is
                                // reported through the catch block.
                                JSONObject jsonObject = new JSONObject(format);
                                adData.setAdPageUrl(jsonObject.optString("video_page_url"));
                                adData.setEndCardUrl(jsonObject.optString("landing_page_url"));
                                adData.setClickTargetUrl(jsonObject.optString("target_url"));
                                Logger.debug("CysaRel", "run: " + adData.getAdPageUrl());
                            } else {
                                // Any status other than 200 is reported as ads id error with code
                                // -1, and no AdItem is created.
                                mConn.disconnect();
                                callback.onLoadFailed(-1, "ads id error.");
                                return;
                            }
                        }

                        // This fixed tag is the one presentPlayableAd launches, which is what ties
                        // the two test methods together.
                        AdItem ad = new AdItem("test_2uid_test");

                        ad.setInfo(adData);

                        AdManager.getInstance().addAd(ad);

                        CysaRelEventHandler.getInstance().sendPreloadEvent(ad.getTag(), StatusCode.PRELOAD_BATE_TEST);

                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onLoadFailed(-1, e.toString());
                    }
                }
            });
        } else {
            callback.onLoadFailed(-1, "not initial context");
        }
    }

    /**
     * 仅供测试使用
     */
    @Deprecated
    public void presentPlayableAd(PlayLoadingListener loadingListener) {
        // Pairs with the test requestCysaRel: the listener key test and the ad tag test_2uid_test
        // match the values that method uses.
        CysaRelEventHandler.getInstance().putPlayLoadingListener("test", loadingListener);
        PlayableADActivity.launch(context, "test_2uid_test");
    }
}
