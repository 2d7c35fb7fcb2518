/*
 * Robolectric base for the SDK tests. It starts the AdServerStub server once per JVM and points
 * the SDK host at it through the cysarel.host property. Before each test it destroys any CysaRel
 * and initialises a new one with auto-load off. Listeners built here record callbacks as
 * "unit:event" strings in events. Helpers poll the main looper until a condition holds, count
 * tracker hits, load and open ads, and call the page bridge by reflection.
 */
package com.cysarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.stubs.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared setup: one stand-in per JVM, a fresh CysaRel per test, listeners that record events. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    protected static AdServerStub stub;
    /**
     * Synchronized so that callbacks can add entries while await polls the list.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    protected final List<ActivityController<?>> screens = new ArrayList<>();
    protected Application app;
    protected CysaRel sdk;
    /** The page the last opened screen loaded first. */
    protected String firstUrl;

    @Before
    public void startSdk() throws Exception {
        // stub is static, so the server and the host property are set up only once and reused by
        // later tests.
        if (stub == null) {
            stub = AdServerStub.start();
            System.setProperty("cysarel.host", stub.baseUrl());
        }
        // Destroys the previous test's instance so that init builds a fresh one.
        if (CysaRel.getInstance() != null) CysaRel.getInstance().destroy();
        app = RuntimeEnvironment.getApplication();
        sdk = CysaRel.init(app, "app");
        // With auto-load off, a failed load does not trigger extra requests that would disturb
        // request counts.
        sdk.setAutoLoadAd(false);
    }

    @After
    public void leaveScreens() {
        for (ActivityController<?> c : screens) c.pause();
    }

    protected PlayPreloadingListener pre(final String u) {
        return new PlayPreloadingListener() {
            public void onLoadFinished() { events.add(u + ":loaded"); }
            // Recorded as "unit:failed:code", for example "nofill_1:failed:2005".
            public void onLoadFailed(int code, String msg) { events.add(u + ":failed:" + code); }
        };
    }

    protected PlayLoadingListener show(final String u) {
        return new PlayLoadingListener() {
            public void onVideoStart() { events.add(u + ":start"); }
            public void onVideoFinished() { events.add(u + ":end"); }
            public void cysaRelIncentive() { events.add(u + ":reward"); }
            public void onAdsError(int code, String msg) { events.add(u + ":error:" + code); }
            public void onLandingPageInstallBtnClicked() { events.add(u + ":install"); }
            public void onAdClosed() { events.add(u + ":closed"); }
        };
    }

    /** Runs the main looper until the condition holds, at most 20 s. */
    protected void await(Callable<Boolean> done) throws Exception {
        // Runs pending main-looper work before each check. 1000 rounds of 20 ms give the 20 s
        // limit.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out; events " + events);
    }

    protected void awaitEvent(final String e) throws Exception {
        await(new Callable<Boolean>() { public Boolean call() { return events.contains(e); } });
    }

    protected void awaitHit(final String part) throws Exception {
        await(new Callable<Boolean>() { public Boolean call() { return hits(part) > 0; } });
    }

    protected int hits(String part) {
        int n = 0;
        // Counts every tracker hit whose URL contains the given part.
        for (String h : stub.trackerHits()) if (h.contains(part)) n++;
        return n;
    }

    protected void load(String u) throws Exception {
        sdk.requestCysaRel(u, pre(u));
        awaitEvent(u + ":loaded");
    }

    /** Presents the unit and opens the screen that the SDK started. */
    protected PlayableADActivity open(String u) {
        // Screens from an earlier open are paused and forgotten, so only the new one stays in
        // screens.
        leaveScreens();
        screens.clear();
        sdk.presentPlayableAD(u, show(u));
        // Takes the Intent the SDK started for this presentation.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<PlayableADActivity> c = Robolectric.buildActivity(PlayableADActivity.class, intent).create();
        // Read right after create, before start, so it is the page the activity loaded first.
        firstUrl = shadowOf(webView(c.get())).getLastLoadedUrl();
        c.start().resume().visible();
        screens.add(c);
        return c.get();
    }

    protected static WebView webView(Activity a) {
        // Assumes the WebView is the first child of the first child of the content view.
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    protected static Object bridge(Activity a) {
        return shadowOf(webView(a)).getJavascriptInterface("CysaRel");
    }

    /** Calls the page's JavaScript bridge as the ad page would. */
    protected static void js(Object bridge, String name) throws Exception {
        // getMethod finds only public, no-argument methods. setAccessible lets the call succeed
        // even when the bridge class itself is not public.
        Method m = bridge.getClass().getMethod(name);
        m.setAccessible(true);
        m.invoke(bridge);
    }
}
