/*
 * Runs the full caller flow as one Robolectric test and prints each step. It starts an
 * AdServerStub server, fetches the ad JSON it serves, maps it into a Campaign, stores it under the
 * unit id and registers a listener that prints each status. It then launches PlayableADActivity,
 * simulates the page load finishing, advances the main looper and calls the CysaRel bridge methods
 * in order. Finally it waits for tracker requests to reach the server, prints them and stops the
 * server.
 */
package com.cysarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cysarel.StatusReporter;
import com.cysarel.activity.PlayableADActivity;
import com.cysarel.constants.StatusCode;
import com.cysarel.manager.CampaignManager;
import com.cysarel.model.Campaign;
import com.cysarel.stubs.AdServerStub;
import com.cysarel.utils.StorageHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The caller's part: hand the ad screen a campaign from the stand-in's ad, take its statuses. */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    AdServerStub stub = AdServerStub.start();
    System.setProperty("cysarel.host", stub.baseUrl());
    Application app = RuntimeEnvironment.getApplication();
    // Sets up StorageHelper with a context so later calls that pass null get its storage path.
    StorageHelper.getInstance(app);

    String id = "example_unit";
    Campaign campaign = campaignFrom(stub.baseUrl() + "/v1/android/ads?ad_unit_id=" + id);
    // Must be stored under the same id later passed to start().
    CampaignManager.getInstance().putCampaign(id, campaign);
    StatusReporter.getInstance().setStatusListener(new StatusReporter.StatusListener() {
      @Override
      public void onStatus(String campaignId, StatusCode code) {
        // code.code is the numeric value and code's toString gives the message, not the constant
        // name.
        System.out.println("status: " + campaignId + " " + code.name() + " (" + code.code + ", " + code + ")");
      }
    });

    PlayableADActivity.start(app, id);
    // setup() runs create, start, postCreate, resume and visible; the launch intent is taken off
    // the started-activity queue here.
    Activity activity = Robolectric.buildActivity(PlayableADActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    // Assumes the WebView is the first child of the activity's root view.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    WebView webView = (WebView) root.getChildAt(0);
    System.out.println("page loaded: " + campaign.getPlayableUrl());
    // Robolectric's WebView loads nothing itself, so the finished load is simulated.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, campaign.getPlayableUrl());
    // Advances the paused main looper by 6 s so the delayed tasks due by then run; the last loaded
    // URL shows the latest JavaScript call.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    System.out.println("last JS call: " + shadowOf(webView).getLastLoadedUrl());

    Object bridge = shadowOf(webView).getJavascriptInterface("CysaRel");
    for (String call : new String[]{"mediationStart", "mediationEnd", "goInstallApp", "closeWebView"}) {
      System.out.println("page calls CysaRel." + call + "()");
      Method m = bridge.getClass().getMethod(call);
      m.setAccessible(true);
      m.invoke(bridge);
      // Runs what each bridge call posted before the next call is made.
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
    System.out.println("finishing: " + activity.isFinishing());

    // Polls up to 5 s (100 × 50 ms) until six hits are recorded, then prints whatever has arrived.
    for (int i = 0; i < 100 && stub.trackerHits().size() < 6; i++) {
      Thread.sleep(50);
    }
    for (String hit : stub.trackerHits()) {
      System.out.println("tracker hit: " + hit);
    }
    stub.stop();
  }

  /** Builds the campaign from the ad JSON the stand-in serves. */
  private static Campaign campaignFrom(String adUrl) throws Exception {
    // With the \A delimiter, Scanner returns the whole body as one token; an empty body makes
    // next() throw.
    InputStream in = new URL(adUrl).openStream();
    JSONObject ad = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    in.close();
    // getJSONObject, getString and getInt throw JSONException for a missing key, so the ad must
    // carry every field read here.
    JSONObject video = ad.getJSONObject("video");
    JSONObject landing = ad.getJSONObject("landing_page");
    JSONObject action = landing.getJSONObject("click_to_action");
    Campaign c = new Campaign();
    c.setPlayableUrl(video.getString("url"));
    c.setEndPageUrl(landing.getString("url"));
    c.setClickUrl(action.getString("target_url"));
    c.setAppName(action.getString("app_name"));
    // Only the action value builtin_system turns direct download on.
    c.setDirectDownload("builtin_system".equals(action.getString("action")));
    c.setForceCloseDelay(video.getInt("force_close_button"));
    c.setCloseButtonDelay(video.getInt("show_close_button_countdown"));
    c.setInstallButtonDelay(video.getInt("show_install_button_countdown"));
    // The action's url goes to the redirect list and tracker.force_close to the close list, one
    // entry each.
    c.addRedirectTracker(action.getString("url"));
    c.addCloseTracker(ad.getJSONObject("tracker").getString("force_close"));
    // The other tracker lists are copied in array order; an empty array adds nothing.
    for (String t : list(video, "video_start_playing_trackers")) c.addShowTracker(t);
    for (String t : list(video, "click_trackers")) c.addClickTracker(t);
    for (String t : list(video, "video_ended_playing_trackers")) c.addVideoFinishTracker(t);
    for (String t : list(landing, "landing_page_presented_trackers")) c.addEndPageShowTracker(t);
    for (String t : list(landing, "landing_page_dismissed_trackers")) c.addEndPageCloseTracker(t);
    for (String t : list(landing, "download_start_trackers")) c.addDownloadStartTracker(t);
    return c;
  }

  /**
   * Copies a JSON array of strings into a new list; a missing key throws JSONException.
   */
  private static List<String> list(JSONObject o, String key) throws Exception {
    List<String> l = new ArrayList<>();
    JSONArray a = o.getJSONArray(key);
    for (int i = 0; i < a.length(); i++) {
      l.add(a.getString(i));
    }
    return l;
  }
}
