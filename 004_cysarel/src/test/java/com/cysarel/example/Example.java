/*
 * Walk-through of the app-side calls against AdServerStub. It inits the SDK, requests one unit
 * that loads and one that fails, checks canPresentAd and presents the loaded unit. It then plays
 * the screen and the page's bridge calls in order up to close, printing each callback and the
 * tracker hits. It asserts nothing; waitFor only gives each step time for its callback.
 */
package com.cysarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's part: init, request two units, present the loaded one, play the page's JS calls to close. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Callback names in arrival order; waitFor counts the size of this list.
     */
    private final List<String> done = new ArrayList<>();

    private PlayPreloadingListener preloading(final String unit) {
        return new PlayPreloadingListener() {
            public void onLoadFinished() { print(unit + " onLoadFinished"); }
            public void onLoadFailed(int code, String msg) { print(unit + " onLoadFailed " + code + " " + msg); }
        };
    }

    private final PlayLoadingListener loading = new PlayLoadingListener() {
        public void onVideoStart() { print("onVideoStart"); }
        public void onVideoFinished() { print("onVideoFinished"); }
        public void cysaRelIncentive() { print("cysaRelIncentive"); }
        public void onAdsError(int code, String msg) { print("onAdsError " + code + " " + msg); }
        public void onLandingPageInstallBtnClicked() { print("onLandingPageInstallBtnClicked"); }
        public void onAdClosed() { print("onAdClosed"); }
    };

    private void print(String event) {
        System.out.println("callback: " + event);
        done.add(event);
    }

    private void waitFor(int callbacks) throws InterruptedException {
        // The same polling as SdkTestBase.waitUntil, up to 500 rounds of 20 ms, except that it
        // returns quietly on timeout instead of failing.
        for (int i = 0; i < 500 && done.size() < callbacks; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        AdServerStub stub = AdServerStub.start();
        System.setProperty("cysarel.host", stub.baseUrl());
        Application app = RuntimeEnvironment.getApplication();

        CysaRel sdk = CysaRel.init(app, "example-app");
        sdk.setAutoLoadAd(false);
        sdk.requestCysaRel("unit1", preloading("unit1"));
        sdk.requestCysaRel("nofill1", preloading("nofill1"));
        // Two preload callbacks are expected, one per unit, whether it finished or failed.
        waitFor(2);

        System.out.println("canPresentAd(unit1): " + sdk.canPresentAd("unit1"));
        sdk.presentPlayableAD("unit1", loading);
        ActivityController<PlayableADActivity> controller = Robolectric.buildActivity(PlayableADActivity.class,
                shadowOf(app).getNextStartedActivity()).create();
        PlayableADActivity activity = controller.get();
        // The content frame's first child is the screen's layout, and that layout's first child is
        // the WebView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) layout.getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        System.out.println("ad page: " + page);
        controller.start().resume().visible();
        // the WebView reports the page loaded; the screen then starts the ad
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // One second passes the 500 ms startAd call but not the 3000 ms install-button call, so
        // the printed URL is the startAd call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("screen calls: " + shadowOf(webView).getLastLoadedUrl());

        // the page's JavaScript calls, as the ad page makes them
        Object bridge = shadowOf(webView).getJavascriptInterface("CysaRel");
        // Each bridge call is followed by a wait for at least one new callback before the next
        // call runs.
        for (String call : new String[]{"mediationStart", "mediationEnd", "goInstallApp", "closeWebView"}) {
            System.out.println("page calls CysaRel." + call + "()");
            Method method = bridge.getClass().getMethod(call);
            method.setAccessible(true);
            method.invoke(bridge);
            waitFor(done.size() + 1);
        }
        // Tracker reports run on TaskExecutor threads, so a short sleep lets them reach the stub
        // before its hits are printed.
        Thread.sleep(500);
        for (String hit : stub.trackerHits()) {
            System.out.println("tracker hit: " + hit);
        }
        System.out.println("finishing: " + activity.isFinishing());
        stub.stop();
    }
}
