/*
 * Drives PlayableADActivity through the WebView shadow and the page bridge. The tests cover
 * playback, the landing page and install, closing with and without a reward, APK download, SSL
 * errors, and pause and resume. Each test loads and opens a unit through Base and then plays the
 * WebView's part by hand. It checks views, the URLs that were loaded, listener events and tracker
 * hits.
 */
package com.cysarel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysarel.Base;
import com.cysarel.network.AppStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class AdScreenTest extends Base {

    /** Loads and opens the unit, then finishes its page load as the WebView would. */
    private PlayableADActivity start(String u, String orientation) throws Exception {
        load(u);
        PlayableADActivity a = open(u);
        // The screen must first load the locally cached video page.
        assertEquals("file://" + a.adData.getVideoFilePath(), firstUrl);
        awaitHit("video_start?unit=" + u);
        ShadowWebView w = shadowOf(a.webView);
        // Finishes the page load by hand, then answers the JavaScript the activity evaluated with
        // the page's orientation.
        w.getWebViewClient().onPageFinished(a.webView, "file://" + a.adData.getVideoFilePath());
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"orientation\":\"" + orientation + "\"}");
        return a;
    }

    private static View find(View v, String text) {
        // Depth-first search for the first TextView whose text equals the given string exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void playsThroughLandingToInstallAndClose() throws Exception {
        PlayableADActivity a = start("s1", "LANDSCAPE");
        ShadowWebView w = shadowOf(a.webView);
        assertEquals(View.GONE, a.loadingView.getVisibility());
        // A LANDSCAPE page puts the close button at bottom right. PORTRAIT puts it at top right,
        // as forcedClosesGiveNoReward checks.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) a.closeButton.getLayoutParams()).gravity);
        // startAd runs 500 ms after the page finishes.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("javascript:startAd()", w.getLastLoadedUrl());
        // Back is consumed during play and does not finish the screen.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
        Object page = bridge(a);
        js(page, "mediationStart");
        // The end of the video switches to the landing page and hides the close button.
        js(page, "mediationEnd");
        awaitEvent("s1:end");
        assertEquals("file://" + a.adData.getLandingPageLocalPath(), w.getLastLoadedUrl());
        assertEquals(View.GONE, a.closeButton.getVisibility());
        // The trajectory events become x,y,t:1.0,2.0,3.0: on the behavior_trajectory tracker.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"events\":[{\"center\":{\"x\":1,\"y\":2},\"videoTime\":3}]}");
        js(page, "goInstallApp");
        // Install opens the store link for the ad's package.
        assertEquals("market://details?id=com.example.game", shadowOf(a).getNextStartedActivity().getDataString());
        js(page, "MediapageClose");
        awaitEvent("s1:closed");
        assertTrue(events.contains("s1:start") && events.contains("s1:install") && events.contains("s1:reward"));
        for (String t : new String[]{"video_end", "landing_presented", "click", "redirect", "landing_dismissed"}) awaitHit(t + "?unit=s1");
        awaitHit("behavior_trajectory?unit=s1&engine_events=x,y,t:1.0,2.0,3.0:");
        assertTrue(a.isFinishing());
    }

    @Test
    public void forcedClosesGiveNoReward() throws Exception {
        PlayableADActivity a = start("f1", "PORTRAIT");
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) a.closeButton.getLayoutParams()).gravity);
        // The click is not handled before the countdown ends. After 5 s it is handled.
        assertFalse(a.closeButton.performClick());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(a.closeButton.performClick());
        // A "null" trajectory is sent as -1,-1,-1.
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        awaitEvent("f1:closed");
        awaitHit("force_close?unit=f1");
        awaitHit("behavior_trajectory?unit=f1&engine_events=x,y,t:-1,-1,-1:");
        // an ad without countdown asks first
        load("f2");
        a = open("f2");
        // With no countdown, the close button shows an exit dialog and pauses the music. Choosing
        // "Close" ends the ad without a reward.
        a.adData.setShowCloseButtonCountdown(0);
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, "file://" + a.adData.getVideoFilePath());
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("bad");
        a.closeButton.performClick();
        assertTrue(a.exitDialog.isShowing());
        assertEquals("javascript:$('#bgMusicPlayer').get(0).pause()", shadowOf(a.webView).getLastLoadedUrl());
        find(a.exitDialog.getWindow().getDecorView(), "Close").performClick();
        awaitEvent("f2:closed");
        assertFalse(events.contains("f1:reward") || events.contains("f2:reward"));
    }

    @Test
    public void apkDownloadAndStorageCheck() throws Exception {
        PlayableADActivity a = start("apk1", "");
        // Install for this ad queues a DownloadManager request and sends download_start.
        js(bridge(a), "goInstallApp");
        android.app.DownloadManager dm = (android.app.DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        awaitHit("download_start?unit=apk1");
        // A file path makes storage unusable, so a second install fails with 4001 and queues no
        // new request.
        AppStorage.getInstance(File.createTempFile("nodir", "").getPath()).initialize();
        js(bridge(a), "goInstallApp");
        awaitEvent("apk1:error:4001");
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void sslErrorTellsAndCancelsAndPauseResume() throws Exception {
        PlayableADActivity a = start("ssl", "");
        final StringBuilder answers = new StringBuilder();
        // The SSL error shows a dialog. The positive button does not proceed, and the negative
        // button cancels.
        shadowOf(a.webView).getWebViewClient().onReceivedSslError(a.webView, new SslErrorHandler() {
            public void proceed() { answers.append("proceed "); }
            public void cancel() { answers.append("cancel "); }
        }, new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, "https://x"));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", answers.toString());
        assertEquals("The certificate has expired.", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel ", answers.toString());
        // Pausing the screen pauses the page's background music, and resuming plays it again.
        screens.get(0).pause();
        assertEquals("javascript:$('#bgMusicPlayer').get(0).pause()", shadowOf(a.webView).getLastLoadedUrl());
        screens.get(0).resume();
        assertEquals("javascript:$('#bgMusicPlayer').get(0).play()", shadowOf(a.webView).getLastLoadedUrl());
    }
}
