/*
 * Drives a PlayableADActivity built from the intent that presentPlayableAD starts, acting as the
 * ad page by calling the CysaRel JavaScript interface and firing WebViewClient callbacks by hand.
 * Each test checks listener events, tracker hits on the stub, the URLs the WebView loads and the
 * cache cleanup that follows.
 */
package com.cysarel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.cysarel.AdTestBase;
import com.cysarel.CysaRel;
import com.cysarel.cache.AdCache;
import com.cysarel.utils.CacheManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class PlayableADActivityTest extends AdTestBase {
    private ActivityController<PlayableADActivity> controller;
    private PlayableADActivity activity;
    private ShadowWebView web;
    private Object bridge;
    private String firstUrl;

    /**
     * Loads and presents the unit, then builds the activity from the captured intent; the first
     * loaded URL is read after create but before resume, because resume loads the music play
     * script and would replace it, and the bridge is fetched once the activity is visible.
     */
    private void open(String unitId) throws Exception {
        load(unitId);
        CysaRel.getInstance().presentPlayableAD(unitId, new Recorder(unitId));
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(PlayableADActivity.class, intent).create();
        activity = controller.get();
        web = shadowOf(activity.webView);
        firstUrl = web.getLastLoadedUrl();
        controller.start().resume().visible();
        bridge = web.getJavascriptInterface("CysaRel");
    }

    private void pageFinished() {
        // Simulates the ad page finishing and advances the main looper 500 ms so posted work runs,
        // such as the startAd call checked afterwards.
        web.getWebViewClient().onPageFinished(activity.webView, firstUrl);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsThroughToClose() throws Exception {
        CysaRel.getInstance().setMultiLoadingListener(new Recorder("multi"));
        open("unitPlay");
        assertEquals("file://" + activity.adConfig.getVideoPath(), firstUrl);
        pageFinished();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals("javascript:startAd()", web.getLastLoadedUrl());

        // The page's start call must reach both listeners and hit the video_start tracker.
        call(bridge, "mediationStart");
        waitFor("unitPlay start");
        waitFor("multi unitPlay start");
        waitForHit("/track/video_start?unit=unitPlay");

        // The end call switches the WebView to the cached end page and fires the presented and
        // video_end trackers.
        call(bridge, "mediationEnd");
        waitFor("unitPlay end");
        assertEquals("file://" + activity.adConfig.getLocalUrl(), web.getLastLoadedUrl());
        waitForHit("/track/landing_presented?unit=unitPlay");
        waitForHit("/track/video_end?unit=unitPlay");

        // The folder path is taken before closing, since close removes the record and the folder.
        File cache = new File(CacheManager.getInstance().getCacheDir(), activity.parcId);
        call(bridge, "MediapageClose");
        waitFor("unitPlay incentive");
        waitFor("multi unitPlay incentive");
        assertTrue(activity.isFinishing());
        waitForHit("/track/landing_dismissed?unit=unitPlay");
        assertNull(AdCache.getInstance().getRecord(activity.parcId));
        assertFalse(cache.exists());
    }

    @Test
    public void installOpensTheMarketOrTheAppStoreUrlBelowAndroid7() throws Exception {
        open("apkClick");
        // A click opens the market URL with ACTION_VIEW and hits the click tracker.
        call(bridge, "MediapageClick");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(activity.adConfig.getMarketUrl(), market.getDataString());
        waitForHit("/track/click?unit=apkClick");
        int sdk = Build.VERSION.SDK_INT;
        // Faking SDK 23, below Android 7, makes goInstallApp load the app store URL inside the
        // WebView instead of starting an activity; the finally block restores the real level so
        // later tests see it unchanged.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            call(bridge, "goInstallApp");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(web.getLastLoadedUrl().endsWith("/static/apkClick/app.apk"));
        waitForHit("/track/download_start?unit=apkClick");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadGoesToDownloadsAndIsTracked() throws Exception {
        open("apkDownload");
        String apk = activity.adConfig.getAppStoreUrl();
        // Simulates the WebView handing an APK to the download listener, which must enqueue one
        // DownloadManager request into the public Downloads folder.
        web.getDownloadListener().onDownloadStart(apk, "ua", null, "application/vnd.android.package-archive", 3);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(apk, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith(Environment.DIRECTORY_DOWNLOADS + "/example_game.apk"));
        waitForHit("/track/redirect?unit=apkDownload");

        // With storage unmounted the second download is refused with 4001 and no request is added.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        web.getDownloadListener().onDownloadStart(apk, "ua", null, "application/vnd.android.package-archive", 3);
        waitFor("apkDownload error 4001");
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void backKeyAndMusic() throws Exception {
        open("unitBack");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // canGoBack is true, yet back before the page has finished must not navigate the WebView.
        web.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, web.getGoBackInvocations());
        pageFinished();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        // On the end page back is still consumed but neither goes back nor finishes the activity.
        call(bridge, "mediationEnd");
        ShadowLooper.idleMainLooper();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Pause and resume pause and play the page's background music through JavaScript.
        controller.pause();
        assertEquals("javascript:$('#bgMusicPlayer').get(0).pause()", web.getLastLoadedUrl());
        controller.resume();
        assertEquals("javascript:$('#bgMusicPlayer').get(0).play()", web.getLastLoadedUrl());
    }
}
