/*
 * Robolectric tests of the ad screen and the SDK's broadcast receiver. They check the timed
 * JavaScript calls the screen sends to the local ad page, and the events and tracker hits that the
 * page's bridge calls cause. They also check store and APK install clicks, how download
 * completions are handled and the app launch after a package is added. Each test presents a loaded
 * unit through SdkTestBase and drives the WebView through its Robolectric shadow. It then checks
 * the recorded events and the stub's tracker log.
 */
package com.cysarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.cysarel.PlayableReceiver;
import com.cysarel.SdkTestBase;
import com.cysarel.utils.DownloadSession;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class PlayableADActivityTest extends SdkTestBase {

    /**
     * Moves the main looper's clock forward by ms and runs every task due in that span; the
     * screen's delayed JavaScript calls fire this way.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void adScreenPlaysLocalPageThroughEndPageToClose() throws Exception {
        sdk.setMultiLoadingListener(rec);
        ActivityController<PlayableADActivity> controller = present("u_screen").create();
        PlayableADActivity activity = controller.get();
        WebView webView = webView(activity);
        String page = "file://" + activity.adConfig.getLocalPath();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        controller.start().resume().visible();
        // After resume the WebView stays hidden; it becomes visible only once the page reports
        // finished.
        assertEquals(View.INVISIBLE, webView.getVisibility());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Timed from onPageFinished: startAd 500 ms later, showInstallButton 2500 ms after that
        // and showCloseButton 2000 ms after that, at 500, 3000 and 5000 ms in all.
        idleFor(500);
        assertEquals("javascript:startAd()", shadowOf(webView).getLastLoadedUrl());
        idleFor(2500);
        assertEquals("javascript:showInstallButton()", shadowOf(webView).getLastLoadedUrl());
        idleFor(2000);
        assertEquals("javascript:showCloseButton()", shadowOf(webView).getLastLoadedUrl());

        js(activity, "mediationStart");
        await("start");
        await("multi:start:u_screen");
        sdk.setMultiLoadingListener(null);
        awaitHit("/track/video_start?unit=u_screen");
        js(activity, "mediationEnd");
        await("end");
        // mediationEnd replaces the page with the config's local end page and fires the video_end
        // and landing_presented trackers.
        assertEquals("file://" + activity.adConfig.getEndLocalPath(), webView.getUrl());
        awaitHit("/track/video_end?unit=u_screen");
        awaitHit("/track/landing_presented?unit=u_screen");
        // the end page keeps the back key
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        // Closing from the end page reports onAdClosed, hits landing_dismissed and finishes the
        // activity.
        js(activity, "MediapageClose");
        await("closed");
        awaitHit("/track/landing_dismissed?unit=u_screen");
        // the config has a close delay: no reward
        assertFalse(events.contains("incentive"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installClickOpensMarketAndCloseWithoutDelayRewards() throws Exception {
        PlayableADActivity activity = open("u_click");
        shadowOf(app).clearNextStartedActivities();
        js(activity, "goInstallApp");
        await("install");
        // For this unit the install click opens a market: URI for the game's package and fires the
        // download_start and redirect trackers.
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        awaitHit("/track/download_start?unit=u_click");
        awaitHit("/track/redirect?unit=u_click");
        js(activity, "MediapageClick");
        awaitHit("/track/click?unit=u_click");

        // A zero close delay makes closeWebView grant the reward, recorded right before "closed".
        activity.adConfig.setCloseDelay(0);
        js(activity, "closeWebView");
        await("closed");
        assertEquals(events.indexOf("closed") - 1, events.indexOf("incentive"));
    }

    /**
     * Shadow that reports every finished download as an APK. It gives a content URI only for ids
     * that have a request, so an unknown id yields null, as a failed download would.
     */
    @Implements(DownloadManager.class)
    public static class ApkDownloads extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return "application/vnd.android.package-archive";
        }

        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            return getRequest(id) == null ? null : Uri.parse("content://downloads/" + id);
        }
    }

    @Test
    @Config(shadows = ApkDownloads.class)
    public void apkAdDownloadsIntoDownloadsAndReceiverOpensOnlyThatDownload() throws Exception {
        PlayableADActivity activity = open("apk_unit");
        WebView webView = webView(activity);
        String apk = activity.adConfig.getMarketUrl();
        int sdkInt = Build.VERSION.SDK_INT;
        // With SDK_INT forced to M, the install click loads the APK URL into the WebView, as
        // checked below; finally restores the real value for the rest of the run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            js(activity, "goInstallApp");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        }
        assertEquals(apk, shadowOf(webView).getLastLoadedUrl());

        // The WebView hands the APK URL to its download listener, which must enqueue a
        // DownloadManager request for that URL saved to a file ending "example_game.apk".
        shadowOf(webView).getDownloadListener().onDownloadStart(apk, "ua", null, "application/vnd.android.package-archive", 3);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        DownloadManager.Request request = sdm.getRequest(sdm.getRequestCount() - 1);
        assertEquals(apk, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("example_game.apk"));
        long id = DownloadSession.getInstance(app).getDownloadId();

        shadowOf(app).clearNextStartedActivities();
        // A completion for another id opens nothing; only the id kept in DownloadSession opens a
        // view intent with the APK type and the download's content URI.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals(Uri.parse("content://downloads/" + id), view.getData());
        // a failed download has no file
        DownloadSession.getInstance(app).addDownloadId(id + 5);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the cache directory blocked, starting another download makes the listener get
        // onAdsError 4001.
        blockCacheDir();
        shadowOf(webView).getDownloadListener().onDownloadStart(apk, "ua", null, null, 3);
        await("error:4001");
    }

    @Test
    public void packageAddedOpensThatAppsLaunchActivityButNotOnUpdate() {
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers a launcher activity for the package, so the receiver has an activity to
        // resolve and start.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        // Robolectric's sendBroadcast drops the manifest filter's data scheme: resolve, then deliver
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(added, 0).get(0);
        // Checks that the manifest routes package-added broadcasts to PlayableReceiver before the
        // test calls it directly.
        assertEquals(PlayableReceiver.class.getName(), receiver.activityInfo.name);
        new PlayableReceiver().onReceive(app, added);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // an update of an installed app opens nothing
        new PlayableReceiver().onReceive(app, added.putExtra(Intent.EXTRA_REPLACING, true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
