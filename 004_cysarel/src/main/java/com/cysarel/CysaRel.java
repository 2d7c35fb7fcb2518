/*
 * Acts as the SDK's entry point. init creates a process-wide singleton that keeps the application
 * context, the app id and a per-unit cache target. requestCysaRel registers the caller's preload
 * listener with PlayableEventDispatcher and checks the context and the network. It then queues one
 * background load on TaskExecutor for each missing cache slot; each load builds request
 * parameters, marks its AdCache entry as type 16 and hands off to AdLoadTask. presentPlayableAD
 * and canPresentAd read loaded entries from AdCache, and results come back as StatusCode events
 * through the dispatcher. init must run first, because getInstance returns null until then.
 */
package com.cysarel;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.cache.AdCache;
import com.cysarel.constants.StatusCode;
import com.cysarel.utils.RequestBuilder;
import com.cysarel.utils.SdkInitializer;
import com.cysarel.utils.TaskExecutor;
import com.cysarel.utils.DeviceInfo;
import com.cysarel.utils.Logger;
import com.cysarel.utils.task.AdLoadTask;
import com.cysarel.model.AdConfig;
import com.cysarel.model.AdEntry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

/**
 * SDK对外暴露的类, 约束了SDK主要的功能调用方法
 */
public class CysaRel {

    /**
     * Set by the first init call and reused afterwards, so it stays null until init has run.
     */
    private static CysaRel instance;

    /**
     * Overwritten on every init call, so a later init with a different id changes the id used by
     * later loads but keeps the first context.
     */
    private String appId;
    private Context appContext;
    /**
     * Target number of cached entries per unit id, default 1. requestCysaRel starts one load for
     * each entry the cache is short of this number.
     */
    private int cacheCountPerUnit = 1;

    /**
     * 获取SDK单例对象
     *
     * @return SDK对象
     */
    public static CysaRel getInstance() {
        // Does not create the instance. The dispatcher's auto-reload also calls this, so it too
        // expects init to have run.
        return instance;
    }


    /**
     * 初始化SDK，所有SDK的方法必须在调用该方法之后才能正常使用
     *
     * @param context 上下文
     * @param appId   app标识
     * @return SDK对象
     */
    public static synchronized CysaRel init(Context context, String appId) {
        Logger.log("CysaRel", "version: 2.0.2");
        // The constructor runs only on the first call, so the context and the SdkInitializer setup
        // come from that call. Later calls only refresh appId.
        if (instance == null) {
            instance = new CysaRel(context, appId);
        }

        instance.appId = appId;
        return instance;
    }

    /**
     * 内部使用构造函数
     */
    private CysaRel(final Context context, String appId) {
        // Keeps the application context instead of the one passed in, so the singleton does not
        // hold on to an Activity given by the caller.
        appContext = context.getApplicationContext();
        this.appId = appId;
        // Runs the shared SDK setup once, as part of the first init.
        SdkInitializer.getInstance().init();
    }

    /**
     * 请求playable广告
     *
     * @param unitId           广告单元标识
     * @param playPreloadingListener 广告加载监听器
     */
    public void requestCysaRel(final String unitId, @Nullable PlayPreloadingListener playPreloadingListener) {

        // 处理回调监听者
        if (playPreloadingListener != null) {
            // Stored by unit id, and a second registration for the same unit replaces the first
            // listener. The dispatcher later finds it through the base id it extracts from each
            // slot key.
            PlayableEventDispatcher.getInstance().registerPreloadingListener(unitId, playPreloadingListener);
        } else {
            Log.e("CysaRel", "PlayPreloadingListener is null. You will receive nothing unless you set the MultiPreloadingListener.");
        }

        // 检查上下文是否有效
        if (appContext == null) {
            // Events carry a slot key built by AdEntry.appendUid rather than the plain unit id,
            // because the dispatcher resolves listeners by extracting the base id back out of the
            // key.
            PlayableEventDispatcher.getInstance().sendPreloadEvent(AdEntry.appendUid(unitId), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        // 是否连接网络
        if (!DeviceInfo.isNetworkAvailable(appContext)) {
            Logger.log("CysaRel", "没有网络连接");
            // NETWORK_ERROR goes through the dispatcher's failure path and is not PRELOAD_FILLED.
            // So when auto load is on, this failure schedules a new request 5 s later.
            PlayableEventDispatcher.getInstance().sendPreloadEvent(AdEntry.appendUid(unitId), StatusCode.NETWORK_ERROR);
            return;
        }

        // Example: with cacheCountPerUnit 3 and one entry counted by AdCache, needLoadCount is 2,
        // so two loads start, each under a fresh slot key. With 1 and 1 it is 0 and nothing loads.
        int needLoadCount = cacheCountPerUnit - AdCache.getInstance().countEntries(unitId);
        if (needLoadCount > 0) {
            for (int i = 0; i < needLoadCount; ++i) {
                startAdLoad(AdEntry.appendUid(unitId));
            }
        } else {
            // No handler case matches PRELOAD_FILLED, so the dispatcher reports it to the listener
            // as onLoadFailed. Its code is excluded from the 5 s auto retry.
            PlayableEventDispatcher.getInstance().sendPreloadEvent(AdEntry.appendUid(unitId), StatusCode.PRELOAD_FILLED);
        }
    }

    /**
     * Runs on TaskExecutor, so parameter building and the load happen off the caller's thread.
     * extractBaseId recovers the unit id from the slot key for the request.
     */
    private void startAdLoad(final String uniqueSlot) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String paramString = RequestBuilder.buildParams(appContext, appId, AdEntry.extractBaseId(uniqueSlot));
                // A null parameter string fails the slot with REQUEST_ERROR before any cache entry
                // is created.
                if (paramString == null) {
                    Logger.log("CysaRel", "request param is null");
                    PlayableEventDispatcher.getInstance().sendPreloadEvent(uniqueSlot, StatusCode.REQUEST_ERROR);
                    return;
                }

                // Reuses an existing entry for this slot key. Type 16 is set below before each
                // load starts, so an entry already at 16 means a load for this slot is running;
                // the second load is skipped without sending any event.
                AdEntry adEntry = AdCache.getInstance().findEntry(uniqueSlot);
                if (adEntry == null) {
                    adEntry = new AdEntry(uniqueSlot);
                    AdCache.getInstance().addEntry(adEntry);
                } else {
                    if (adEntry.getType() == 16) {
                        Logger.log("CysaRel", "ad is loading, wait some seconds please.");
                        return;
                    }
                }

                adEntry.setType(16);
                AdLoadTask adLoadTask = new AdLoadTask(appContext, uniqueSlot);
                adLoadTask.execute(paramString);
            }
        });
    }

    /**
     * 播放广告
     *
     * @param unitId            广告单元标识
     * @param playLoadingListener 广告状态回调
     */
    public void presentPlayableAD(String unitId, @Nullable PlayLoadingListener playLoadingListener) {
        // Registration by unit id works as for preloading: a later listener for the same unit
        // replaces the earlier one in the dispatcher's loading map.
        if (playLoadingListener != null) {
            PlayableEventDispatcher.getInstance().registerLoadingListener(unitId, playLoadingListener);
        } else {
            Log.e("CysaRel", "PlayLoadingListener is null. You will receive nothing unless you set the MultiLoadingListener.");
        }

        if (appContext == null) {
            PlayableEventDispatcher.getInstance().sendLoadingEvent(AdEntry.appendUid(unitId), StatusCode.CONTEXT_UNINITIALIZED);
            return;
        }

        // findLoadedEntry takes the plain unit id, while findEntry takes a slot key. A null result
        // is reported as PRESENT_ERROR_NOT_PRELOADED.
        AdEntry adEntry = AdCache.getInstance().findLoadedEntry(unitId);

        if (adEntry == null) {
            // Uses a freshly appended slot key, because no entry exists to supply one. The
            // dispatcher routes this code to onAdsError.
            PlayableEventDispatcher.getInstance().sendLoadingEvent(AdEntry.appendUid(unitId), StatusCode.PRESENT_ERROR_NOT_PRELOADED);

        } else {
            // 是否连接网络
            if (!DeviceInfo.isNetworkAvailable(appContext)) {
                // Uses the entry's own slot key, so listeners see the key of the ad that could not
                // be shown.
                PlayableEventDispatcher.getInstance().sendLoadingEvent(adEntry.getSlotKey(), StatusCode.NETWORK_ERROR);
                return;
            }

            // 启动Activity，展示Ad
            PlayableADActivity.launch(appContext, adEntry.getSlotKey());
        }
    }

    /**
     * Checks, without changing anything, that a loaded entry for the unit has a config, a type
     * other than 32 and both local paths set. The config null check comes first, so getType is
     * only called on a non-null entry.
     */
    public boolean canPresentAd(String unitId) {
        AdEntry adEntry = AdCache.getInstance().findLoadedEntry(unitId);
        AdConfig adConfig = adEntry != null ? adEntry.getConfig() : null;

        return adConfig != null
                && adEntry.getType() != 32
                && !TextUtils.isEmpty(adConfig.getLocalPath())
                && !TextUtils.isEmpty(adConfig.getEndLocalPath());
    }

    /**
     * 注册广告服务器请求监听者
     * <p>
     * 通过注册这个监听者，能结合unitId知道正在请求哪个广告
     *
     * @param multiPreloadingListener 单例，广告状态回调
     */
    public void setMultiPreloadingListener(MultiPlayPreloadingListener multiPreloadingListener) {
        // The dispatcher holds a single multi listener, so each call replaces the previous one. It
        // receives base unit ids, not slot keys.
        PlayableEventDispatcher.getInstance().setMultiPreloadingListener(multiPreloadingListener);
    }

    /**
     * 注册广告播放监听器
     * <p>
     * 通过注册这个监听者，能收到广告播放的回调，这些回调不与单个广告绑定
     *
     * @param multiLoadingListener 单例，广告状态回调
     */
    public void setMultiLoadingListener(MultiPlayLoadingListener multiLoadingListener) {
        // Replaces the single multi loading listener held by the dispatcher; it is called
        // alongside the per-unit listeners.
        PlayableEventDispatcher.getInstance().setMultiLoadingListener(multiLoadingListener);
    }

    /**
     * 设置缓存广告的个数
     *
     * @param cacheCountPerUnit 单个unitId可被缓存的广告数
     */
    public void setCacheCountPerUnitId(int cacheCountPerUnit) {
        // Read on the next requestCysaRel; entries already cached are not trimmed.
        this.cacheCountPerUnit = cacheCountPerUnit;
    }

    /**
     * 设置自动广告拉取，默认情况是开启的
     * 开启情况下，当广告展示完成之后，SDK会重新拉取广告
     *
     * @param auto 是否开启
     */
    public void setAutoLoadAd(boolean auto) {
        // Controls both auto-reload paths in the dispatcher: the retry 5 s after a failed preload,
        // and the new request after a loaded ad is closed.
        PlayableEventDispatcher.getInstance().setAutoLoad(auto);
    }

    /**
     * Does nothing; kept so existing callers still compile.
     */
    @Deprecated
    public void onDestroy() {

    }

    /**
     * 请求预览广告
     */
    @Deprecated
    public void requestCysaRel(final PlayPreloadingListener lis, final String uId) {

        // Preview path. An http or https uId is used directly as the ad URL; any other uId is
        // appended to the previewer path and fetched. Either way the config is cached under a
        // fixed slot key, and a PRELOAD_BATE_TEST event makes the dispatcher start the payload
        // task on it.
        final PlayableEventDispatcher dispatcher = PlayableEventDispatcher.getInstance();
        //先不检测其他
        if (appContext != null) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdConfig adConfig;
                        // A full URL skips the network request, and the config is built by hand
                        // with a fixed end page and an empty tracking URL.
                        if (uId.startsWith("https://")||uId.startsWith("http://")) {
                            adConfig= new AdConfig();
                            adConfig.setUrl(uId);
                            // The host comes from the cysarel.host system property when it is set,
                            // and from the built-in default otherwise.
                            adConfig.setEndUrl(System.getProperty("cysarel.host", "https://cloud.adserver.example") + "/static/2017/09/12/59b763f4ad1fd.html");
                            adConfig.setTrackingUrl("");
                            dispatcher.registerPreloadingListener("test", lis);
                        } else {
                            String baseUrl = System.getProperty("cysarel.host", "https://engine.adserver.example") + "/previewer/android/ad/";
                            String url = baseUrl + uId;
                            URL realUrl = new URL(url);
                            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
                            //使用get请求
                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("user_agent",DeviceInfo.getUserAgent(appContext));

                            //设置超时时间
                            conn.setReadTimeout(8000);
                            // Both timeouts are 8000 ms, so a stalled server fails in about 8 s
                            // per phase. The timeout exception lands in the generic catch and is
                            // reported as UNKNOWN.
                            conn.setConnectTimeout(8000);
                            //连接服务器
                            conn.connect();

                            // Only HTTP 200 is parsed. Any other status disconnects and fails the
                            // listener with code -1, and nothing is cached.
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                InputStream is = conn.getInputStream();
                                // Reads the body in 1024-byte chunks until read returns -1,
                                // holding all of it in memory before decoding it as UTF-8.
                                int len = 0;
                                byte[] buffer = new byte[1024];

                                //只要输入流中有数据，就一直读取
                                while ((len = is.read(buffer, 0, 1024)) != -1) {
                                    //将读取的数据放到输出流中
                                    bos.write(buffer, 0, len);
                                }
                                is.close();
                                conn.disconnect();

                                String res = bos.toString("UTF-8");
                                Logger.log("CysaRel", "run: "+res);

                                dispatcher.registerPreloadingListener("test", lis);
                                // Missing JSON fields become empty strings through optString
                                // instead of throwing. A body that is not a JSON object throws and
                                // is reported as UNKNOWN.
                                JSONObject json = new JSONObject(res);
                                adConfig = new AdConfig();
                                adConfig.setUrl(json.optString("video_page_url"));
                                adConfig.setEndUrl(json.optString("landing_page_url"));
                                adConfig.setMarketUrl(json.optString("target_url"));
                                Logger.log("CysaRel", "run: "+adConfig.getUrl());
                            }else{
                                conn.disconnect();
                                lis.onLoadFailed(-1,"ads id error.");
                                return;
                            }
                        }
                        // Every preview uses this same fixed slot key, so the cache holds at most
                        // one preview entry at a time.
                        AdEntry adEntry = new AdEntry("test_2uid_test");
                        adEntry.setConfig(adConfig);
                        // Replaces the entry of an earlier preview.
                        AdCache.getInstance().removeEntry(adEntry.getSlotKey());
                        AdCache.getInstance().addEntry(adEntry);
                        // PRELOAD_BATE_TEST skips the ad JSON parsing step: the dispatcher starts
                        // PayloadTask directly on this cached entry.
                        dispatcher.sendPreloadEvent(adEntry.getSlotKey(), StatusCode.PRELOAD_BATE_TEST);
                    } catch (UnknownHostException e) {
                        // Only an unresolvable host maps to NETWORK_ERROR. Every other exception,
                        // including timeouts and JSON errors, maps to UNKNOWN below.
                        e.printStackTrace();
                        if (lis != null)
                            lis.onLoadFailed(StatusCode.NETWORK_ERROR.code, "network error");
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (lis != null)
                            lis.onLoadFailed(StatusCode.UNKNOWN.code, "UNKNOWN state");
                    }
                }
            });
        } else {
            // Without a context, the failure is reported at once on the calling thread rather than
            // through the dispatcher.
            lis.onLoadFailed(-1, "not initial context");
        }
    }


    @Deprecated
    public void presentPlayableAd(PlayLoadingListener playLoadingListener) {
        // Registered under the same tag, test, that the preview request uses for its preload
        // listener.
        PlayableEventDispatcher.getInstance().registerLoadingListener("test", playLoadingListener);
        // Relies on the entry cached under "test_2uid_test" by the deprecated requestCysaRel.
        PlayableADActivity.launch(appContext, "test_2uid_test");
    }
}
