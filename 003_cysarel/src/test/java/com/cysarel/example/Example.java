/*
 * Runs against the stub ad server with the main looper pumped by hand, so every SDK callback and
 * page event is printed as it happens; the stub's tracker hits are listed at the end before it is
 * stopped.
 */
package com.cysarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cysarel.CysaRel;
import com.cysarel.PlayLoadingListener;
import com.cysarel.PlayPreloadingListener;
import com.cysarel.activity.PlayableADActivity;
import com.cysarel.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/** The app's part: init, request two units, present the loaded one, play its page to close. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts finished requests of either outcome; the wait loop stops once both units have
     * reported.
     */
    private int done;

    private PlayPreloadingListener preloading(final String unitId) {
        return new PlayPreloadingListener() {
            public void onLoadFinished() { System.out.println(unitId + ": onLoadFinished"); done++; }
            public void onLoadFailed(int code, String message) { System.out.println(unitId + ": onLoadFailed " + code + " " + message); done++; }
        };
    }

    /**
     * Calls a no-argument bridge method by reflection as the page's script would, then idles the
     * main looper so UI work it posted runs; setAccessible allows the call when the bridge's class
     * is not public.
     */
    private static void js(Object bridge, String name) throws Exception {
        System.out.println("page calls CysaRel." + name + "()");
        Method method = bridge.getClass().getMethod(name);
        method.setAccessible(true);
        method.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        AdServerStub stub = AdServerStub.start();
        // Set before init, pointing the cysarel.host property at the stub.
        System.setProperty("cysarel.host", stub.baseUrl());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        Application app = RuntimeEnvironment.getApplication();

        CysaRel cysaRel = CysaRel.init(app, "example-app-key");
        cysaRel.requestCysaRel("game_unit", preloading("game_unit"));
        cysaRel.requestCysaRel("nofill_unit", preloading("nofill_unit"));
        // Polls up to 500 times 20 ms, about ten seconds, idling the main looper so load callbacks
        // are delivered.
        for (int i = 0; i < 500 && done < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("canPresentAd(game_unit) = " + cysaRel.canPresentAd("game_unit"));

        cysaRel.presentPlayableAD("game_unit", new PlayLoadingListener() {
            public void onVideoStart() { System.out.println("game_unit: onVideoStart"); }
            public void onVideoFinished() { System.out.println("game_unit: onVideoFinished"); }
            public void cysaRelIncentive() { System.out.println("game_unit: cysaRelIncentive"); }
            public void onAdsError(int code, String message) { System.out.println("game_unit: onAdsError " + code + " " + message); }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<PlayableADActivity> controller = Robolectric.buildActivity(PlayableADActivity.class, intent).create();
        PlayableADActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Read before resume, which loads the music script and would replace this URL.
        String page = shadowOf(webView).getLastLoadedUrl();
        System.out.println("ad screen opened " + page);
        controller.start().resume().visible();
        // Reports the page as finished and lets 500 ms of main-looper time pass so the start
        // script gets loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        System.out.println("ad screen loads " + shadowOf(webView).getLastLoadedUrl());

        Object bridge = shadowOf(webView).getJavascriptInterface("CysaRel");
        js(bridge, "mediationStart");
        js(bridge, "mediationEnd");
        System.out.println("ad screen loads " + shadowOf(webView).getLastLoadedUrl());
        js(bridge, "MediapageClose");
        System.out.println("activity finishing: " + activity.isFinishing());

        // Tracker requests may still be in flight, so the stub's log is read after a pause.
        Thread.sleep(1000);
        for (String hit : stub.trackerHits()) {
            System.out.println("tracker hit: " + hit);
        }
        stub.stop();
    }
}
