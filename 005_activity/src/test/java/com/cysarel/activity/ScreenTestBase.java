/*
 * Shared Robolectric setup for the activity tests: one AdServerStub server per test class, started
 * before its tests and stopped after them, plus a fresh status list per test that the
 * StatusReporter listener fills as "id:NAME". Subclasses call store() to register a campaign and
 * create() or open() to launch PlayableADActivity from the intent its start() sends. They drive
 * and observe it with idle(), js() and lastUrl(), and check tracker requests the server recorded
 * with awaitHits() and hit().
 */
package com.cysarel.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysarel.StatusReporter;
import com.cysarel.constants.StatusCode;
import com.cysarel.manager.CampaignManager;
import com.cysarel.model.Campaign;
import com.cysarel.stubs.AdServerStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
  static AdServerStub stub;
  final List<String> statuses = new ArrayList<>();
  Application app;
  ActivityController<PlayableADActivity> controller;
  PlayableADActivity activity;

  @BeforeClass
  public static void startStub() throws Exception {
    stub = AdServerStub.start();
  }

  @AfterClass
  public static void stopStub() {
    stub.stop();
  }

  @Before
  public void listen() {
    app = RuntimeEnvironment.getApplication();
    // The listener is replaced before each test so statuses land in this instance's list; they
    // arrive only when the main looper runs the post.
    StatusReporter.getInstance().setStatusListener(new StatusReporter.StatusListener() {
      @Override
      public void onStatus(String campaignId, StatusCode code) {
        statuses.add(campaignId + ":" + code.name());
      }
    });
  }

  /** A stored campaign whose pages and trackers (named "event?unit=id") point at the stand-in. */
  Campaign store(String id) {
    // Example: for id s1 the playable page is <base>/static/s1/video.html and the show tracker is
    // <base>/track/show?unit=s1, the same string hit() rebuilds.
    String page = stub.baseUrl() + "/static/" + id, track = stub.baseUrl() + "/track/";
    Campaign c = new Campaign();
    c.setPlayableUrl(page + "/video.html");
    c.setEndPageUrl(page + "/landing.html");
    c.setClickUrl("https://play.google.com/store/apps/details?id=com.example.game");
    c.setAppName("Example Game");
    // The 1 s force-close delay is the default; close and install delays stay 0 unless a test sets
    // them.
    c.setForceCloseDelay(1);
    c.addShowTracker(track + "show?unit=" + id);
    c.addCloseTracker(track + "close?unit=" + id);
    c.addClickTracker(track + "click?unit=" + id);
    c.addRedirectTracker(track + "redirect?unit=" + id);
    c.addDownloadStartTracker(track + "download_start?unit=" + id);
    c.addVideoFinishTracker(track + "video_end?unit=" + id);
    c.addEndPageShowTracker(track + "end_show?unit=" + id);
    c.addEndPageCloseTracker(track + "end_close?unit=" + id);
    CampaignManager.getInstance().putCampaign(id, c);
    return c;
  }

  /** Starts the screen as the caller does and lets Robolectric create it. */
  PlayableADActivity create(String id) {
    PlayableADActivity.start(app, id);
    // Builds from the Intent that start() recorded on the application, so its extras reach the
    // activity; only onCreate runs, leaving start, resume and visibility to open() or the test.
    controller = Robolectric.buildActivity(PlayableADActivity.class, shadowOf(app).getNextStartedActivity()).create();
    return activity = controller.get();
  }

  PlayableADActivity open(String id) {
    create(id);
    controller.start().postCreate(null).resume().visible();
    return activity;
  }

  void idle(long millis) {
    // The main looper is paused under Robolectric, so posted and delayed tasks run only here;
    // idle(0) runs just what is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  String lastUrl() {
    return shadowOf(activity.webView).getLastLoadedUrl();
  }

  void js(String method) throws Exception {
    // getMethod finds only public no-argument methods on the object registered as CysaRel;
    // setAccessible lets the call go through even when the bridge class itself is not public.
    Object bridge = shadowOf(activity.webView).getJavascriptInterface("CysaRel");
    Method m = bridge.getClass().getMethod(method);
    m.setAccessible(true);
    m.invoke(bridge);
    // Runs work the bridge call posted to the main looper, such as status callbacks.
    idle(0);
  }

  /** Waits (bounded) until each event's tracker for the unit has reached the stand-in. */
  void awaitHits(String unit, String... events) throws InterruptedException {
    // Tracker requests come from TrackingManager's background threads, so this polls up to 100
    // times at 50 ms, about 5 s; on failure the message lists every recorded hit.
    for (int i = 0; i < 100 && !hit(unit, events); i++) {
      Thread.sleep(50);
    }
    assertTrue(stub.trackerHits().toString(), hit(unit, events));
  }

  boolean hit(String unit, String... events) {
    List<String> hits = stub.trackerHits();
    for (String e : events) {
      // Exact string match against the recorded URLs; with no events given it returns true.
      if (!hits.contains(stub.baseUrl() + "/track/" + e + "?unit=" + unit)) {
        return false;
      }
    }
    return true;
  }

  static boolean click(View v, String text) {
    // Depth-first search: the first TextView whose text equals the label is clicked and its
    // performClick result, true when a listener ran, is returned; false if nothing matches.
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
      return v.performClick();
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        if (click(((ViewGroup) v).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }
}
