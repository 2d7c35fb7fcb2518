/*
 * Runnable walkthrough of the app's side of the SDK that prints each step to stdout. It starts an
 * AdServerStub, initialises CysaRel, requests a unit that fills and one that does not, and waits
 * for both preload callbacks. It then presents the loaded unit, builds the started
 * PlayableADActivity and plays the page's bridge calls in order. Last it prints the activity's
 * finishing state and the tracker hits the stub received.
 */
package com.cysarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cysarel.CysaRel;
import com.cysarel.PlayLoadingListener;
import com.cysarel.PlayPreloadingListener;
import com.cysarel.activity.PlayableADActivity;
import com.cysarel.stubs.AdServerStub;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's part: init, request two units, present the loaded one, play the page's calls to close. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final List<String> callbacks = new ArrayList<>();

    @Test
    public void run() throws Exception {
        AdServerStub stub = AdServerStub.start();
        // The SDK host property is pointed at the stub before init runs.
        System.setProperty("cysarel.host", stub.baseUrl());
        Application app = RuntimeEnvironment.getApplication();

        CysaRel.init(app, "example_app");
        CysaRel.getInstance().requestCysaRel("example_unit", preloading("example_unit"));
        CysaRel.getInstance().requestCysaRel("nofill_unit", preloading("nofill_unit"));
        // Waits for two callbacks, one per requested unit whether it loaded or failed, for at most
        // 200 rounds of 25 ms. Unlike the test base it returns silently on timeout.
        waitFor(2);

        CysaRel.getInstance().presentPlayableAD("example_unit", new PlayLoadingListener() {
            public void onVideoStart() {
                print("example_unit onVideoStart");
            }

            public void onVideoFinished() {
                print("example_unit onVideoFinished");
            }

            public void cysaRelIncentive() {
                print("example_unit cysaRelIncentive");
            }

            public void onAdsError(int errorCode, String message) {
                print("example_unit onAdsError " + errorCode + " " + message);
            }
        });
        ActivityController<PlayableADActivity> controller =
                Robolectric.buildActivity(PlayableADActivity.class, shadowOf(app).getNextStartedActivity()).create();
        Activity activity = controller.get();
        // The WebView is taken as the first child of the first child of the content view, so this
        // depends on the activity's view layout.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        System.out.println("ad screen loads " + page);
        controller.start().postCreate(null).resume().visible();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);

        Object bridge = shadowOf(webView).getJavascriptInterface("CysaRel");
        // mediationStart, mediationEnd and closeWebView are called in that order, idling the main
        // looper after each call so posted work runs.
        for (String call : new String[]{"mediationStart", "mediationEnd", "closeWebView"}) {
            System.out.println("page calls CysaRel." + call + "()");
            Method m = bridge.getClass().getMethod(call);
            m.setAccessible(true);
            m.invoke(bridge);
            shadowOf(Looper.getMainLooper()).idle();
            // After mediationEnd the screen has loaded its end card; that URL is printed and
            // reported as finished before the close call.
            if (call.equals("mediationEnd")) {
                System.out.println("ad screen loads " + shadowOf(webView).getLastLoadedUrl());
                shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            }
        }
        // Five callbacks total: the two preload results plus start, finish and reward, again
        // bounded by the 5-second loop.
        waitFor(5);
        System.out.println("ad screen finishing: " + activity.isFinishing());
        // Polls up to 100 times at 50 ms until the stub has at least four tracker hits, because
        // they can arrive after the callbacks.
        for (int i = 0; i < 100 && stub.trackerHits().size() < 4; i++) {
            Thread.sleep(50);
        }
        for (String hit : stub.trackerHits()) {
            System.out.println("tracker hit: " + hit);
        }
        stub.stop();
    }

    private PlayPreloadingListener preloading(final String unit) {
        return new PlayPreloadingListener() {
            public void onLoadFinished() {
                print(unit + " onLoadFinished");
            }

            public void onLoadFailed(int errorCode, String message) {
                print(unit + " onLoadFailed " + errorCode + " " + message);
            }
        };
    }

    private void print(String callback) {
        System.out.println("callback: " + callback);
        callbacks.add(callback);
    }

    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 200 && callbacks.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
