/*
 * Shows a playable ad full-screen in a WebView and reports its progress to tracking URLs and to
 * the SDK's event handler, looking the ad up by the id passed in the launch intent. onCreate
 * builds a black frame holding a hidden WebView, a spinner and a close button, then loads the
 * local or remote ad page. When that page finishes loading, the WebView is shown, the page's
 * startAd script runs and the close countdown starts. Page scripts call back through JsBridge for
 * video start and end, end cards, install clicks, replays and close. The endCardLoaded and
 * animatedEndCardShown flags decide which tracking URLs and landing style each close or click
 * reports.
 */
package com.cysarel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cysarel.CysaRelEventHandler;
import com.cysarel.manager.AdManager;
import com.cysarel.model.AdData;
import com.cysarel.constants.StatusCode;
import com.cysarel.util.AdPreferences;
import com.cysarel.util.CacheManager;
import com.cysarel.util.DeviceUtils;
import com.cysarel.util.Logger;
import com.cysarel.util.TaskExecutor;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry is through launch(), which passes the ad id as the "extra_parc" extra that onCreate reads
 * back.
 */
public class PlayableADActivity extends Activity {


    /**
     * Created in initWebView before the intent is read, so lifecycle and key callbacks can use it
     * even when onCreate finishes early.
     */
    WebView webView;

    /**
     * Display density used to turn dp sizes into pixels; at density 2.0 the 25dp spinner becomes
     * 50px.
     */
    float density;
    /**
     * Angle reported by the page's getOrientation(); -90 selects the reverse-landscape close
     * button layout.
     */
    private int angle;
    /**
     * Last orientation string parsed from the page; it keeps its previous value when parsing
     * fails.
     */
    private String orientation;
    View loadingView;
    CloseButton closeButton;
    /**
     * Set when the rigid end card URL finishes loading and cleared by replay; closes and clicks
     * then report the "rigid" landing style.
     */
    boolean endCardLoaded;
    /**
     * Set when the page reports an animated end card and cleared by replay; it is checked after
     * endCardLoaded, so a rigid end card takes precedence.
     */
    boolean animatedEndCardShown;
    /**
     * Set from the last load error's description; while true, key presses fall through to default
     * handling.
     */
    private boolean accessDenied;

    CloseDialog dialog;
    /**
     * 0 portrait, 1 landscape, 2 reverse landscape, as set by applyOrientation and passed to the
     * close dialog.
     */
    int orientationType = 0;
    /**
     * Static, so it is shared by every instance: true between onResume and onPause. launch()
     * refuses to start while it is true, and dialog dismissal resumes media only when it is true.
     */
    private static boolean resumed = false;

    /**
     * Substituted for the replay_num macro in every report; it starts at 0 and grows by one per
     * replay.
     */
    private int replayCount;
    AdData adData;
    /**
     * Key into AdManager and the id sent with every present event.
     */
    String parcId;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the init methods, which size their views from it.
        density = getResources().getDisplayMetrics().density;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Logger.debug("PlayableADActivity", "web contents debugging enable");
            // Remote debugging of page contents follows the logger's debug switch.
            WebView.setWebContentsDebuggingEnabled(Logger.debugEnabled);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout contentView = new FrameLayout(this);
        contentView.setBackgroundColor(Color.BLACK);
        contentView.setLayoutParams(layoutParams);

        // Views are added in this order, so the WebView sits at the bottom, the spinner above it
        // and the close button on top.
        initWebView(contentView);
        initLoadingView(contentView);
        initCloseButton(contentView);
        initDialog();

        setContentView(contentView, layoutParams);

        Intent intent = getIntent();
        this.parcId = intent.getStringExtra("extra_parc");
        AdData adData = AdManager.getInstance().getAdData(parcId);
        // With no ad data the activity finishes, reports UNKNOWN and returns before any page load,
        // so the adData field stays null.
        if (adData == null) {
            finish();
            CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.UNKNOWN);
            return;
        }

        this.adData = adData;

        // A local copy of the ad page is preferred; an empty local path falls back to the remote
        // URL.
        if (TextUtils.isEmpty(adData.getLocalAdPagePath())) {
            webView.loadUrl(adData.getAdPageUrl());
        } else {
            webView.loadUrl("file://" + adData.getLocalAdPagePath());
        }

        // Play tracking for the first run is reported here, with replay_num 0.
        reportUrls(adData.getPlayTrackingUrls());
    }

    private void initWebView(ViewGroup contentView) {
        webView = new WebView(this);
        // Kept invisible while the spinner shows, until onPageFinished recognises the ad page.
        webView.setVisibility(View.INVISIBLE);

        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the JsBridge methods to the page's scripts under this global name.
        webView.addJavascriptInterface(new JsBridge(), "CysaRel");
        webView.setWebViewClient(new AdWebViewClient());
        webView.setWebChromeClient(new DebugChromeClient());

        contentView.addView(webView);

        // Stores the WebView's default user agent string in the SDK preferences.
        AdPreferences.getInstance(this).saveUserAgent(webView.getSettings().getUserAgentString());
    }

    private void initLoadingView(ViewGroup contentView) {
        loadingView = new ProgressBar(this);

        int loadingViewWidth = (int) (density * 25);
        int loadingViewHeight = (int) (density * 25);
        FrameLayout.LayoutParams loadingViewParams = new FrameLayout.LayoutParams(loadingViewWidth, loadingViewHeight);
        loadingViewParams.gravity = Gravity.CENTER;

        contentView.addView(loadingView, loadingViewParams);
    }

    private void initCloseButton(ViewGroup contentView) {
        closeButton = new CloseButton(this);
        // Starts hidden; updateCloseCount and applyOrientation later set its count and layout and
        // start its countdown.
        closeButton.setVisibility(View.GONE);

        int padding = (int) (3 * density);
        closeButton.setPadding(padding, padding, padding, padding);
        // 30dp square with 3dp padding and a 10dp margin; at density 2.0 that is 60px, 6px and
        // 20px.
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams((int) (30 * density), (int) (30 * density));
        int margin = (int) (10 * density);
        closeParams.setMargins(margin, margin, margin, margin);
        closeButton.setLayoutParams(closeParams);
        closeButton.setCloseClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On a rigid end card, close tracking is reported with "rigid" and the activity
                // finishes.
                if (endCardLoaded) {
                    CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.PRESENT_SUCCESSFUL);
                    reportLandingStyle(adData.getCloseTrackingUrls(), "rigid");
                    finish();


                } else if (animatedEndCardShown) {
                    CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.PRESENT_SUCCESSFUL);
                    reportLandingStyle(adData.getCloseTrackingUrls(), "animated");

                    finish();
                } else {
                    // During play, the ad either closes at once or shows the confirm dialog,
                    // depending on the ad's direct-close setting.
                    if (adData.isDirectClose()) {
                        closeAd();
                    } else {
                        // The dialog gets the current orientation after it is shown, and media
                        // stays paused until the dismiss listener resumes it.
                        dialog.show();
                        dialog.setOrientationType(orientationType);
                        pauseMedia();
                    }
                }

            }
        });

        contentView.addView(closeButton);
    }

    private void initDialog() {
        dialog = new CloseDialog(this);
        dialog.setListener(new CloseDialog.CloseDialogListener() {
            @Override
            public void onClose() {
                // Confirming ends the ad; cancelling does nothing here because the dismiss
                // listener restarts the media.
                closeAd();
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Resumes only while in the foreground; if the activity is paused, onResume
                // restarts the media instead.
                if (resumed) {
                    resumeMedia();
                }
            }
        });
    }

    /**
     * Marks the ad data's states, reports success and the close URL, and collects touch events
     * only when closing before any end card appeared.
     */
    private void closeAd() {
        adData.setState(3);
        adData.setPlayState(3);
        CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.PRESENT_SUCCESSFUL);
        TaskExecutor.getInstance().reportUrl(adData.getCloseUrl(), true);

        if (!endCardLoaded && !animatedEndCardShown) {
            collectTouchEvents();
        }

        finish();
    }

    private String getMarketUrl(String originUrl) {
        if (TextUtils.isEmpty(originUrl)) {
            Logger.error("PlayableADActivity", "parse clickTargetUrl error");
            return "";
        } else {
            return "market://details?id=" + getPackageNameFromUrl(originUrl);
        }
    }

    private String getPackageNameFromUrl(String originUrl) {
        String packageName;

        try {
            // Takes everything after the first '='. With no '=', indexOf returns -1, so the whole
            // trimmed URL is used.
            int equalsIndex = originUrl.indexOf("=");
            packageName = originUrl.substring(equalsIndex + 1).trim();
        } catch (Exception e) {
            Logger.debug("PlayableADActivity", "getPackageNameByUrl error:", e);
            packageName = "";
        }

        return packageName;
    }

    private void reportUrls(List<String> urls) {
        // Each URL is reported with replay_num set to the current replay count.
        TaskExecutor.getInstance().report(urls, AdData.macroPair("replay_num", replayCount));
    }

    private void reportLandingStyle(List<String> urls, String landingPage) {
        // Only "animated" or "rigid" are accepted; any other value throws before anything is
        // reported.
        if (!TextUtils.equals(landingPage, "animated")
                && !TextUtils.equals(landingPage, "rigid")) {

            throw new RuntimeException("landing page style not correct.");
        }

        // Adds a landing_page macro alongside replay_num.
        TaskExecutor.getInstance().report(urls,
                AdData.macroPair("replay_num", replayCount),
                AdData.macroPair("landing_page", landingPage));
    }

    private void collectTouchEvents() {
        // evaluateJavascript needs KitKat, so nothing is collected or reported on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        webView.evaluateJavascript("getEvents()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Builds "x,y,t:" followed by one "x,y,t:" triple per event; for example, one
                // event centred at (10,20) at video time 3.5 gives "x,y,t:10.0,20.0,3.5:".
                StringBuilder builder = new StringBuilder();
                builder.append("x,y,t:");

                try {
                    JSONObject jsonObject = new JSONObject(value);
                    JSONArray events = jsonObject.getJSONArray("events");
                    int length = events.length();
                    for (int i = 0; i < length; ++i) {
                        JSONObject event = events.getJSONObject(i);
                        JSONObject center = event.optJSONObject("center");
                        // A missing coordinate or time becomes -1. The boxed Double values print
                        // with a decimal point.
                        Double x = center.optDouble("x", -1);
                        Double y = center.optDouble("y", -1);
                        Double videoTime = event.optDouble("videoTime", -1);
                        builder.append(x).append(",").append(y).append(",").append(videoTime).append(":");
                    }
                } catch (Exception e) {
                    // Any parse failure, including an event without a center, appends one
                    // "-1,-1,-1:" after whatever triples were already built.
                    builder.append(-1).append(",")
                            .append(-1).append(",")
                            .append(-1).append(":");
                }

                List<String> urls = Collections.singletonList(adData.buildTouchEventsUrl(builder.toString()));
                reportUrls(urls);
            }
        });
    }

    private void handleInstallClick() {
        // Click tracking follows the same precedence as closing: rigid end card, then animated end
        // card, then the plain click URLs during play.
        if (endCardLoaded) {
            reportLandingStyle(adData.getEndCardClickUrls(), "rigid");
        } else if (animatedEndCardShown) {
            reportLandingStyle(adData.getEndCardClickUrls(), "animated");
        } else {
            reportUrls(adData.getClickUrls());
        }

        // APK ads are downloaded directly, and an empty target URL skips the download. Other ads
        // open the store page.
        if (adData.isApkDownload()) {
            String downloadApkUrl = adData.getClickTargetUrl();

            if (!TextUtils.isEmpty(downloadApkUrl)) {

                startDownload(downloadApkUrl);
            }
        } else {

            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getMarketUrl(adData.getClickTargetUrl()))));
            } catch (Exception e) {

                // Failure to start the store activity is caught and shown as a toast.
                Toast.makeText(PlayableADActivity.this,
                        "Open App Market failed", Toast.LENGTH_SHORT).show();
                Logger.debug("PlayableADActivity",
                        "open appsflyer 302 jump with location error", e);
            }
        }

        // Sent after every install click, whether the download or store launch worked or not.
        CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    private class AdWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the ad page and the end card trigger work here; other finished pages are
            // ignored.
            if (isAdPageUrl(url)) {

                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                // After 500 ms the page is given the Android version and the SDK version string,
                // then told to start the ad.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String versionString = DeviceUtils.getAndroidVersion();
                        webView.loadUrl("javascript:setAndroidVersion('" + versionString + "')");
                        webView.loadUrl("javascript:setSdkVersionNumber('2.1.1')");
                        webView.loadUrl("javascript:startAd()");
                    }
                }, 500);




                // A non-negative showCloseTime, including 0, takes precedence. Otherwise a
                // positive closeCount is used; for example, showCloseTime -1 with closeCount 5
                // calls updateCloseCount(5). With neither, no countdown starts.
                int showCloseTime = adData.getShowCloseTime();
                if (showCloseTime >= 0) {
                    updateCloseCount(showCloseTime);
                } else {
                    int configCloseCount = adData.getCloseCount();
                    if (configCloseCount > 0) {

                        updateCloseCount(configCloseCount);
                    }
                }

                int showInstallTime = adData.getShowInstallTime();
                // The install button is revealed after showInstallTime seconds; 0 or a negative
                // value never reveals it.
                if (showInstallTime > 0) {
                    new Handler().postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      webView.loadUrl("javascript:showInstallButton()");
                                                  }
                                              },
                            showInstallTime * 1000);
                }

            } else if (isEndCardUrl(url)) {

                // Finishing the rigid end card hides the close button and switches closes and
                // clicks to "rigid" reporting.
                hideCloseButton();
                endCardLoaded = true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation stays in this WebView, and returning true stops the default
            // handling.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d("PlayableADActivity", "onReceivedError: ");

            // getDescription exists only from API 23. Each later error overwrites the flag, so an
            // error without the text clears it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error.getDescription() != null) {
                String errorDescription = error.getDescription().toString();
                accessDenied = errorDescription.contains("ERR_ACCESS_DENIED");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The message is chosen by the primary SSL error, with a general text for other cases.
            // The only button cancels the load.
            final AlertDialog.Builder builder = new AlertDialog.Builder(PlayableADActivity.this);
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
                default:
            }

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private class DebugChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            super.onConsoleMessage(consoleMessage);
            // Returning true suppresses the WebView's own console logging unless debug logging is
            // on.
            return !Logger.debugEnabled;
        }
    }

    /**
     * Methods annotated for JavaScript run on a WebView background thread, so work that touches
     * the WebView is posted to its thread.
     */
    private class JsBridge {

        @JavascriptInterface
        public void mediationStart() {
            Logger.debug("PlayableADActivity", "mediationStart: ");
            CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.PRESENT_VIDEO_START);

        }

        @JavascriptInterface
        public void mediationEnd() {
            Logger.debug("PlayableADActivity", "mediationEnd: ");
            CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.PRESENT_VIDEO_FINISHED);

            // Touch events are collected before the end card replaces the current page.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    collectTouchEvents();


                    // The local end card is preferred over the remote URL.
                    String endCardPath = adData.getLocalEndCardPath();
                    if (TextUtils.isEmpty(endCardPath)) {
                        webView.loadUrl(adData.getEndCardUrl());
                    } else {
                        webView.loadUrl("file://" + endCardPath);
                    }


                    reportLandingStyle(adData.getEndCardShowUrls(), "rigid");
                }
            });

            // Reported right away on the bridge thread, possibly before the posted runnable runs.
            reportUrls(adData.getVideoFinishUrls());
        }

        @JavascriptInterface
        public void closeWebView() {
            Logger.debug("PlayableADActivity", "closeWebView: ");
            // Follows the close button's three-way reporting, but during play it reports only the
            // close URL with the replay macro, without changing ad states or collecting touch
            // events.
            CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.PRESENT_SUCCESSFUL);

            if (endCardLoaded) {
                reportLandingStyle(adData.getCloseTrackingUrls(), "rigid");

            } else if (animatedEndCardShown) {
                reportLandingStyle(adData.getCloseTrackingUrls(), "animated");
            } else {
                List<String> urls = Collections.singletonList(adData.getCloseUrl());
                reportUrls(urls);
            }

            finish();
        }

        @JavascriptInterface
        public void goInstallApp() {
            Logger.debug("PlayableADActivity", "goInstallApp: ");
            handleInstallClick();
        }

        @JavascriptInterface
        public void MediapageClose() {
            // Alias that the page can call with the same effect as closeWebView.
            closeWebView();
        }

        @JavascriptInterface
        public void MediapageClick() {
            Logger.debug("PlayableADActivity", "MediapageClick: ");
            handleInstallClick();

        }

        @JavascriptInterface
        public void animatedEndCard() {
            Logger.debug("PlayableADActivity", "animatedEndCard: ");
            CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.PRESENT_VIDEO_FINISHED);
            // Setting this flag makes later closes and clicks report "animated".
            animatedEndCardShown = true;

            webView.post(new Runnable() {
                @Override
                public void run() {
                    collectTouchEvents();
                    // Re-lays out the close button and starts its countdown with a count of 0.
                    updateCloseCount(0);
                }
            });

            reportUrls(adData.getVideoFinishUrls());
            reportLandingStyle(adData.getEndCardShowUrls(), "animated");

        }

        @JavascriptInterface
        public void replay() {
            Logger.debug("PlayableADActivity", "replay: ");

            // Clearing both flags makes later closes and clicks act as during play. Play tracking
            // is reported with the new count; for example, the first replay reports replay_num 1.
            replayCount += 1;
            endCardLoaded = false;
            animatedEndCardShown = false;
            reportUrls(adData.getPlayTrackingUrls());
        }

        @JavascriptInterface
        public void videoDidFailLoading() {
            // A video load failure reports the error URLs, sends UNKNOWN and ends the activity.
            reportUrls(adData.getVideoErrorUrls());
            CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.UNKNOWN);

            finish();
        }
    }

    private boolean isAdPageUrl(String url) {
        // Exact string match against the local file URL or the remote ad page URL.
        return !TextUtils.isEmpty(url) &&
                (TextUtils.equals(url, "file://" + adData.getLocalAdPagePath())
                        || TextUtils.equals(url, adData.getAdPageUrl()));
    }

    private boolean isEndCardUrl(String url) {
        return !TextUtils.isEmpty(url) &&
                (TextUtils.equals(url, "file://" + adData.getLocalEndCardPath())
                        || TextUtils.equals(url, adData.getEndCardUrl()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the spinner shows, or after an access-denied error, keys get default handling, so
        // Back finishes the activity.
        if (loadingView.getVisibility() == View.VISIBLE) {
            return super.onKeyDown(keyCode, event);
        }

        if (accessDenied) {
            return super.onKeyDown(keyCode, event);
        }

        // Otherwise Back moves through the WebView history, or is consumed when there is nowhere
        // to go. Other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && shouldGoBackInWebView()) {
            webView.goBack();
            return true;
        }

        return keyCode == KeyEvent.KEYCODE_BACK ? true
                : super.onKeyDown(keyCode, event);
    }

    private boolean shouldGoBackInWebView() {
        String currentUrl = webView.getUrl();
        String endCardUrl = adData.getEndCardUrl();
        // False on the end card, local or remote, so Back cannot leave it, and false when there is
        // no history.
        return !TextUtils.equals(currentUrl, "file://" + adData.getLocalEndCardPath())
                && !TextUtils.equals(currentUrl, endCardUrl)
                && webView.canGoBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Media resumes only if the close dialog is not showing; otherwise its dismiss listener
        // resumes it.
        resumed = true;
        if (!dialog.isShowing()) {
            resumeMedia();
        }
    }

    private void resumeMedia() {
        webView.loadUrl("javascript:resumeVideoAudio()");
        // Calls the page's $ function to play the element with id bgMusicPlayer.
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Media is paused whenever the activity leaves the foreground.
        pauseMedia();
    }

    private void pauseMedia() {
        webView.loadUrl("javascript:pauseVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    /**
     * 处理下载逻辑
     */
    private void startDownload(String apkUrl) {
        // Without a download directory, a storage-permission event is sent and nothing is
        // downloaded.
        if (TextUtils.isEmpty(CacheManager.getInstance().getDownloadDirectory())) {
            CysaRelEventHandler.getInstance().sendPresentEvent(parcId, StatusCode.REQUIRE_STORAGE_PERMISSION);
            return;
        }

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        // The system download shows a visible notification titled with the app name.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(adData.getAppName());

        if (downloadManager != null) {

            try {
                // The returned download id is saved in preferences before the download-start URLs
                // are reported.
                long downloadId = downloadManager.enqueue(request);
                AdPreferences.getInstance(this).saveDownloadId(downloadId);
                reportUrls(adData.getDownloadStartUrls());
            } catch (SecurityException e) {
                Log.d("PlayableADActivity", "No permission to write to external storage");
                DeviceUtils.requestStoragePermission(this);
                return;
            }
        }

        // Reached after a successful enqueue, or when no download service is returned.
        Toast.makeText(this, "downloading: " + adData.getAppName(), Toast.LENGTH_SHORT).show();
    }

    private void updateCloseCount(int count) {

        // Sets the count, then asks the page for its orientation so the button can be placed
        // before the countdown starts.
        closeButton.setCount(count);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("getOrientation()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Logger.debug("PlayableADActivity", "onReceiveValue: " + value);

                    try {
                        // Expects a JSON object with "orientation" and "angle". On a parse failure
                        // the previous orientation and angle are kept.
                        JSONObject jsonObject = new JSONObject(value);
                        orientation = jsonObject.optString("orientation", "");
                        angle = jsonObject.optInt("angle", 0);
                    } catch (Exception e) {
                        Logger.debug("PlayableADActivity", "getOrientation parse error");
                    }

                    applyOrientation(orientation);
                }
            });
        } else {
            // Before KitKat the page cannot be queried, so the portrait layout is used.
            applyOrientation("");
        }
    }

    private void applyOrientation(String orientation) {
        // "LANDSCAPE" with angle -90 gives type 2, other landscape angles give type 1, and
        // anything else, including null, gives portrait type 0.
        if ("LANDSCAPE".equals(orientation)) {
            if (angle == -90) {
                orientationType = 2;
                closeButton.layoutForReverseLandscape();
            } else {
                orientationType = 1;
                closeButton.layoutForLandscape();
            }

        } else {
            closeButton.layoutForPortrait();
            orientationType = 0;
        }

        // The countdown starts only after the layout is chosen.
        closeButton.startCountDown();
    }

    private void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }

// ------------------------------------------------------> visible methods

    public static boolean launch(Context context, String parcId) {
        // Returns false while any instance of this activity is in the foreground.
        if (resumed) {
            return false;
        }

        Intent intent = new Intent(context, PlayableADActivity.class);

        if (!(context instanceof Activity)) {
            // A non-Activity context needs a new task to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle bundle = new Bundle();
        bundle.putString("extra_parc", parcId);
        intent.putExtras(bundle);

        context.startActivity(intent);
        // True means only that the start was requested, not that the ad was shown.
        return true;
    }
}
