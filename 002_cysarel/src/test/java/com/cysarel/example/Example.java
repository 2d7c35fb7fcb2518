/*
 * Drives the SDK from start to close against an AdServerStub started inside the test, recording
 * each callback as a string in one list. The test points the SDK at the stub, requests one unit
 * that should load and one that should fail, then presents the loaded one. The ad screen is built
 * from the intent the SDK started, and the test calls the page's JavaScript bridge in page order,
 * waiting for the matching callback after each step. Finally it prints the tracker hits the stub
 * received and shuts down.
 */
package com.cysarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cysarel.CysaRel;
import com.cysarel.PlayLoadingListener;
import com.cysarel.PlayPreloadingListener;
import com.cysarel.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's part: init, request two units, present the loaded one, play the page through to close. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * A copy-on-write list, so the test thread can scan it in waitFor while callbacks add to it.
     */
    private final List<String> said = new CopyOnWriteArrayList<>();

    private void say(String s) {
        System.out.println("callback " + s);
        said.add(s);
    }

    /**
     * Idles the paused main looper each round so callbacks posted to the main thread run, for up
     * to 1000 rounds of 20 ms (about 20 s). A timeout does not fail here; it only shows up in
     * later steps.
     */
    private void waitFor(String s) throws InterruptedException {
        for (int i = 0; i < 1000 && !said.contains(s); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The unit id prefix keeps the two requests' callbacks apart, e.g. "nofill_unit onLoadFailed
     * 2005 no ad".
     */
    private PlayPreloadingListener preload(final String unit) {
        return new PlayPreloadingListener() {
            public void onLoadFinished() { say(unit + " onLoadFinished"); }
            public void onLoadFailed(int code, String msg) { say(unit + " onLoadFailed " + code + " " + msg); }
        };
    }

    /**
     * Acts as the page's script calling a bridge method by name. getMethod finds only public
     * methods with no parameters, and setAccessible lets the call go through when the bridge's
     * class itself is not public.
     */
    private static void page(Object bridge, String call) throws Exception {
        System.out.println("page calls CysaRel." + call + "()");
        Method m = bridge.getClass().getMethod(call);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start();
        // The host is set before any request, because AdRequestTask reads this property on each
        // request.
        System.setProperty("cysarel.host", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();

        CysaRel sdk = CysaRel.init(app, "example-app");
        sdk.requestCysaRel("demo_unit", preload("demo_unit"));
        sdk.requestCysaRel("nofill_unit", preload("nofill_unit"));
        waitFor("demo_unit onLoadFinished");
        waitFor("nofill_unit onLoadFailed 2005 no ad");

        sdk.presentPlayableAD("demo_unit", new PlayLoadingListener() {
            public void onVideoStart() { say("onVideoStart"); }
            public void onVideoFinished() { say("onVideoFinished"); }
            public void cysaRelIncentive() { say("cysaRelIncentive"); }
            public void onAdsError(int code, String msg) { say("onAdsError " + code + " " + msg); }
            public void onLandingPageInstallBtnClicked() { say("onLandingPageInstallBtnClicked"); }
            public void onAdClosed() { say("onAdClosed"); }
        });
        // Robolectric only records started activities, so the test takes the intent and builds and
        // resumes the ad screen itself with setup().
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        System.out.println("ad screen opened: " + started.getComponent().getShortClassName());
        // Relies on the WebView being the first child of the content view's first child.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The object the ad screen registered under the name "CysaRel" with
        // addJavascriptInterface.
        Object bridge = shadowOf(web).getJavascriptInterface("CysaRel");

        page(bridge, "mediationStart");
        waitFor("onVideoStart");
        page(bridge, "mediationEnd");
        waitFor("onVideoFinished");
        page(bridge, "goInstallApp");
        waitFor("onLandingPageInstallBtnClicked");
        page(bridge, "closeWebView");
        waitFor("onAdClosed");
        screen.pause().stop().destroy();

        // Tracker requests run on the background pool, so this pause lets them reach the stub
        // before the hits are printed.
        Thread.sleep(1000);
        for (String hit : server.trackerHits()) System.out.println("tracker " + hit);
        sdk.destroy();
        server.stop();
    }
}
