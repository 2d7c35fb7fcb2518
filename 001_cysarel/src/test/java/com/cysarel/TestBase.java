/*
 * Shared JUnit base for the SDK's Robolectric tests: before each test it starts an AdServerStub,
 * sets the cysarel.host system property to the stub's base URL, clears the static instance fields
 * of CysaRel and CysaRelEventHandler and calls CysaRel.init on the test's Application, and after
 * the test it stops the stub. Rec listeners turn each SDK callback into a string such as "u_play
 * loaded" in the shared events list. The waitFor helpers poll that list or the stub's tracker hits
 * while draining the main looper, so a test requests or presents a unit and then waits for the
 * text it expects.
 */
package com.cysarel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cysarel.stubs.AdServerStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Stand-in, host setting, a fresh CysaRel on this test's Application, recording listeners. */
public abstract class TestBase {
    protected AdServerStub stub;
    protected Application app;
    /**
     * Synchronized wrapper, so each single add from a callback and each read from the waiting test
     * thread goes through one lock; entries keep the order the callbacks ran in.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUpBase() throws Exception {
        stub = AdServerStub.start();
        System.setProperty("cysarel.host", stub.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // a fresh SDK per test: CysaRel keeps its first Context, and Robolectric makes a new Application per test
        for (Class<?> singleton : new Class<?>[]{CysaRel.class, CysaRelEventHandler.class}) {
            // getDeclaredField throws if either class has no field named instance, which fails
            // setup before init runs.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CysaRel.init(app, "app1");
    }

    @After
    public void tearDownBase() {
        stub.stop();
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 20 ms sleep, about 10 seconds plus idle time. Each round first
        // runs the tasks queued on the main looper, so callbacks posted there land before the
        // condition is checked. The failure message lists the events and tracker hits seen so far.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out; events " + events + ", hits " + stub.trackerHits());
    }

    protected void waitForEvent(final String event) throws Exception {
        waitFor(() -> events.contains(event));
    }

    protected void waitForHit(final String part) throws Exception {
        // Substring match against each recorded hit, so a prefix such as "video_end?unit=u_play&"
        // matches whatever parameters follow it.
        waitFor(() -> stub.trackerHits().stream().anyMatch(h -> h.contains(part)));
    }

    protected void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // true installs a connected Wi-Fi NetworkInfo as the active network; false sets it to
        // null, so the ConnectivityManager has no active network.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected static CysaRel sdk() {
        return CysaRel.getInstance();
    }

    protected void request(String unit) {
        sdk().requestCysaRel(unit, new Rec(unit));
    }

    protected void present(String unit) {
        sdk().presentPlayableAD(unit, new Rec(unit));
    }

    protected void load(String unit) throws Exception {
        request(unit);
        waitForEvent(unit + " loaded");
    }

    /**
     * One recorder serves single-unit and multi-unit listeners alike; each callback appends its
     * name plus a suffix, for example "u_close failed 5002" or "u_close loaded <adId>", so tests
     * can compare whole event sequences.
     */
    public class Rec implements PlayPreloadingListener, PlayLoadingListener, MultiPlayPreloadingListener {
        final String name;

        public Rec(String name) {
            this.name = name;
        }

        public void onLoadFinished() {
            events.add(name + " loaded");
        }

        public void onLoadFailed(int code, String message) {
            events.add(name + " failed " + code);
        }

        public void onVideoStart() {
            events.add(name + " start");
        }

        public void onVideoFinished() {
            events.add(name + " finished");
        }

        public void cysaRelIncentive() {
            events.add(name + " incentive");
        }

        public void onAdsError(int code, String message) {
            events.add(name + " error " + code);
        }

        public void onLoadFinished(String adId) {
            events.add(name + " loaded " + adId);
        }

        public void onLoadFailed(String adId, int code, String message) {
            events.add(name + " failed " + adId + " " + code);
        }
    }
}
