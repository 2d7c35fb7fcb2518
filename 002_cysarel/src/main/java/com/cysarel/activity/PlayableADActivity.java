/*
 * Full-screen activity that plays an ad page in a WebView, then loads a landing page, and reports
 * progress through dispatched events and tracker URL pings. launchAd starts it with an ad id in
 * the extras; onCreate builds the WebView, a spinner, a countdown close button and an exit dialog,
 * looks up the AdInfo and loads the local or remote ad page. When that page finishes loading,
 * AdWebViewClient calls page JavaScript to start the ad and sets up the close countdown. The page
 * calls back through AdJsBridge for start, end, install and close. The static isForeground flag
 * blocks a second launch and decides whether media resumes after the exit dialog closes.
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

import com.cysarel.EventDispatcher;
import com.cysarel.manager.AdManager;
import com.cysarel.constants.StatusCode;
import com.cysarel.network.AdPreferences;
import com.cysarel.network.AppStorage;
import com.cysarel.network.DeviceInfo;
import com.cysarel.network.Logger;
import com.cysarel.network.UrlPinger;
import com.cysarel.model.AdInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayableADActivity extends Activity {

    /**
     * Hosts the ad page first and, once the video ends, the landing page.
     */
    WebView webView;
    View loadingView;
    /**
     * Set by applyOrientation from the page's reported orientation and passed to the exit dialog
     * when it opens.
     */
    int orientationFlag = 0;//0:portrait mode 1:landscape mode
    CountdownCloseView closeButton;
    ExitDialog exitDialog;
    float density;
    /**
     * Recomputed from each error description reported on API 23+; while true, onKeyDown falls back
     * to default key handling.
     */
    private boolean accessDenied;
    AdInfo adData;
    /**
     * Ad id from the launch intent; it keys the AdManager lookup and every dispatched event.
     */
    String parcId;
    // set once the video has ended and the landing page is shown
    boolean videoFinished;

    /**
     * Static, so it is shared by all instances: true between onResume and onPause.
     */
    private static boolean isForeground = false;

    /**
     * Returns false without starting anything while an instance is in the foreground. A
     * non-Activity context needs FLAG_ACTIVITY_NEW_TASK for startActivity to succeed.
     */
    public static boolean launchAd(Context context, String parcId) {
        if (isForeground) {
            return false;
        } else {
            Intent intent = new Intent(context, PlayableADActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Bundle bundle = new Bundle();
            bundle.putString("extra_parc", parcId);
            intent.putExtras(bundle);
            context.startActivity(intent);
            return true;
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts the dp sizes below to pixels.
        density = getResources().getDisplayMetrics().density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Logger.info("PlayableADActivity", "web contents debugging enable");
            WebView.setWebContentsDebuggingEnabled(Logger.debugEnabled);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout adContainer = new FrameLayout(this);
        adContainer.setBackgroundColor(Color.BLACK);
        adContainer.setLayoutParams(layoutParams);
        // FrameLayout draws later children on top, so the spinner and close button sit above the
        // WebView added first.
        setupWebView(adContainer);
        setupLoadingView(adContainer);
        setupCloseButton(adContainer);
        setupExitDialog();
        setContentView(adContainer, layoutParams);

        parcId = getIntent().getStringExtra("extra_parc");
        adData = AdManager.getInstance().getAdInfo(parcId);
        // Without ad data the activity finishes and reports UNKNOWN; the return keeps anything
        // from being loaded or tracked.
        if (adData == null) {
            finish();
            // send event to sdk
            EventDispatcher.getInstance()
                    .sendLoadingEvent(parcId, StatusCode.UNKNOWN);
            return;
        }
        // Start trackers fire before the page has loaded.
        UrlPinger.getInstance().fireUrls(adData.getVideoStartTrackers());

        //start present
        if (TextUtils.isEmpty(adData.getVideoFilePath())) {
            webView.loadUrl(adData.getVideoUrl());
        } else {
            webView.loadUrl("file://" + adData.getVideoFilePath());
        }
    }

    private void setupWebView(ViewGroup layout) {
        webView = new WebView(this);
        // Stays hidden behind the spinner until onPageFinished sees the ad URL.
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes AdJsBridge's @JavascriptInterface methods to page scripts under this name.
        webView.addJavascriptInterface(new AdJsBridge(), "CysaRel");
        webView.setWebViewClient(new AdWebViewClient());
        webView.setWebChromeClient(new ConsoleLogChromeClient());
        layout.addView(webView);
        // Stores the WebView's default user agent, which later click pings send through
        // fireUrlWithAgent.
        AdPreferences.getInstance(this).setUserAgent(webView.getSettings().getUserAgentString());
    }

    private void setupLoadingView(ViewGroup layout) {
        loadingView = new ProgressBar(this);
        // A 25dp square, for example 50px at density 2.0.
        int size = (int)(density * 25);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
        layout.addView(loadingView, layoutParams);
    }

    private void setupCloseButton(ViewGroup layout) {

        // A 30dp square with a 10dp margin and 3dp padding, which is 90px, 30px and 9px at density
        // 3. It stays GONE until applyOrientation calls show().
        closeButton = new CountdownCloseView(this);
        closeButton.setVisibility(View.GONE);
        int padding = (int)(3 * density);
        closeButton.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(30 * density),
                (int)(30 * density));
        int margin = (int)(10 * density);
        layoutParams.setMargins(margin, margin, margin, margin);
        closeButton.setLayoutParams(layoutParams);

        closeButton.setCloseClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ads without a countdown ask for confirmation: the dialog opens and media pauses.
                // Ads with a countdown close at once.
                if (!adData.hasCountdown()) {
                    exitDialog.show();
                    exitDialog.setOrientation(orientationFlag);
                    pauseMedia();
                } else {
                    finishAd();
                }
            }
        });
        layout.addView(closeButton);
    }

    private void setupExitDialog() {
        exitDialog = new ExitDialog(PlayableADActivity.this);
        exitDialog.setExitDialogListener(new ExitDialog.ExitDialogListener() {
            @Override
            public void onExit() {
                finishAd();
            }

            @Override
            public void onCancel() {
            }
        });
        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after both exit and cancel; media resumes only when the activity is still
                // in the foreground.
                if (isForeground) {
                    resumeMedia();
                }
            }
        });
    }

    private void finishAd() {
        // Records code 3 for the force-touch and close case, then reports success, pings the
        // force-close tracker, sends touch events and finishes.
        adData.updateForceTouch(3);

        adData.updateCloseCase(3);

        // send event to sdk
        EventDispatcher.getInstance()
                .sendLoadingEvent(parcId, StatusCode.PRESENT_SUCCESSFUL);

        UrlPinger.getInstance().fireUrl(adData.getTrackerForceClose(), true);
        reportTouchEvents();
        finish();
    }

    private String buildMarketUrl(String clickTargetUrl) {
        if (TextUtils.isEmpty(clickTargetUrl)) {
            Logger.warn("PlayableADActivity","parse clickTargetUrl error");
            return "";
        }
        return "market://details?id=" + getPackageNameFromUrl(clickTargetUrl);
    }

    private String getPackageNameFromUrl(String clickTargetUrl) {
        try {
            // Keeps everything after the first '='. For "a?id=com.x&y=1" the result is
            // "com.x&y=1"; with no '=', indexOf gives -1 and the whole string is kept.
            return clickTargetUrl.substring(clickTargetUrl.indexOf("=") + 1).trim();
        } catch (Exception e) {
            Logger.error("PlayableADActivity","getPackageNameByUrl error:", e);
        }
        return "";
    }

    /**
     * Asks the page's getEvents() for a JSON object whose "events" array holds a center with x and
     * y, plus videoTime. These are joined into a string and sent with the engine-events URL. Below
     * KitKat nothing is sent.
     */
    private void reportTouchEvents() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("getEvents()",new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    StringBuilder echoStr = new StringBuilder();
                    echoStr.append("x,y,t:");
                    try {
                        JSONArray eventArr = new JSONObject(s)
                                .getJSONArray("events");
                        int len = eventArr.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject event = eventArr.getJSONObject(i);
                            JSONObject center = event.optJSONObject("center");
                            // Missing keys default to -1.
                            Double x = center.optDouble("x", -1);
                            Double y = center.optDouble("y", -1);
                            Double time = event.optDouble("videoTime", -1);
                            // One event at center (10, 20) with time 1.5 yields
                            // "x,y,t:10.0,20.0,1.5:".
                            echoStr.append(x).append(",").append(y).append(",").append(time)
                                    .append(":");
                        }
                    } catch (Exception e) {
                        // A parse failure appends "-1,-1,-1:" after any events already added.
                        echoStr.append(-1).append(",").append(-1).append(",")
                                .append(-1)
                                .append(":");
                    }

                    UrlPinger.getInstance().fireUrl(adData.buildEngineEventsUrl(echoStr.toString()), true);

                }
            });

        }
    }

    /**
     * Click trackers always fire first. Built-in ads download the target directly; other ads ping
     * the click URL with the stored user agent and open the market listing. The install-clicked
     * event is dispatched in both cases.
     */
    private void handleInstallClick() {
        // tracker click url
        UrlPinger.getInstance().fireUrls(adData.getClickTrackers());

        if (adData.isBuiltinSystem()) {
            String targetUrl = adData.getTargetUrl();
            if (!TextUtils.isEmpty(targetUrl)) {
                startDownload(targetUrl);
            }
        } else {
            UrlPinger.getInstance().fireUrlWithAgent(adData.getClickUrl(),
                    AdPreferences.getInstance(this).getUserAgent("nil"),
                    true);
            try {
                // startActivity throws when no app handles the market URL; the catch shows a toast
                // instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buildMarketUrl(adData.getTargetUrl()))));
            } catch (Exception e) {
                Toast.makeText(this, "Open App Market failed", Toast.LENGTH_SHORT).show();
                Logger.error("PlayableADActivity","open appsflyer 302 jump with location error", e);
            }
        }
        // send event to sdk
        EventDispatcher.getInstance()
                .sendLoadingEvent(parcId,
                        StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    /**
     * Stores the count, then asks the page for its orientation; the close button appears only
     * after that answer arrives. Below KitKat it defaults to portrait.
     */
    private void applyCloseCount(int count) {
        closeButton.setCount(count);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("getOrientation()",new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Logger.info("PlayableADActivity","onReceiveValue: " + s);
                    String orientation = "";
                    try {
                        // optString gives "" when the key is absent, and a parse failure also
                        // leaves "", both of which mean portrait.
                        orientation = new JSONObject(s).optString("orientation", "");
                    } catch (Exception e) {
                        Logger.info("PlayableADActivity","getOrientation parse error");
                    }
                    applyOrientation(orientation);
                }
            });
        } else {
            applyOrientation("");
        }
    }

    private void applyOrientation(String orientation) {
        // Only the exact string "LANDSCAPE" selects the landscape corner; anything else is
        // portrait.
        if ("LANDSCAPE".equals(orientation)) {
            orientationFlag = 1;
            closeButton.setLandscapeLayout();
        } else {
            closeButton.setPortraitLayout();
            orientationFlag = 0;
        }
        closeButton.show();
    }

    private void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }


    /**
     * Matches only the ad's local file URL or its remote video URL, so the start-up work in
     * onPageFinished runs for the ad page and not for other pages.
     */
    private boolean isAdUrl(String url) {
        return
                !TextUtils.isEmpty(url)
                        && (TextUtils.equals(url, "file://" + adData.getVideoFilePath())
                        || TextUtils.equals(url, adData.getVideoUrl()));
    }

    /**
     * handle back button of device
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable exit operation when is loading
        if (loadingView.getVisibility() != View.VISIBLE && !accessDenied) {
            // Once loading is done and access wasn't denied, back navigates WebView history when
            // allowed. Otherwise it is consumed and does nothing. Other keys get default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && canGoBackInWebView()) {
                webView.goBack();
                return true;
            }
            return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Treats the landing page, in either its local or remote form, as the root, so back can't
     * leave it for the ad.
     */
    private boolean canGoBackInWebView() {
        String currentUrl = webView.getUrl();
        String landingUrl = adData.getLandingPageUrl();
        return
                !TextUtils.equals(currentUrl, "file://" + adData.getLandingPageLocalPath())
                        && !TextUtils.equals(currentUrl, landingUrl)
                        && webView.canGoBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;

        // While the exit dialog is open, media stays paused and resumes from the dismiss listener
        // instead.
        if (!exitDialog.isShowing()) {
            resumeMedia();
        }
    }

    private void resumeMedia() {
        // javascript: URLs call functions defined by the page; the second line calls the page's $
        // function on the element with id bgMusicPlayer.
        webView.loadUrl("javascript:resumeVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        pauseMedia();
    }

    private void pauseMedia() {
        webView.loadUrl("javascript:pauseVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView along with the activity.
        webView.destroy();
    }

    // --- execute download ---
    private void startDownload(String targetUrl) {
        // check if user deny storage permission
        if (TextUtils.isEmpty(AppStorage.getInstance(null).getStoragePath())) {
            EventDispatcher.getInstance().sendLoadingEvent(parcId, StatusCode.REQUIRE_STORAGE_PERMISSION);
            return;
        }

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(targetUrl));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(adData.getAppName());
        if (manager != null) {
            try {
                long id = manager.enqueue(request);
                // Saves the download id for later lookup.
                AdPreferences.getInstance(this).saveDownloadId(id);
                UrlPinger.getInstance().fireUrls(adData.getDownloadStartTrackers());
            } catch (SecurityException e) {
                Log.d("PlayableADActivity", "No permission to write to external storage");
                DeviceInfo.requestStoragePermission(this);
                return;
            }
        }
        // Runs even when the DownloadManager service is unavailable.
        UrlPinger.getInstance().fireUrlWithAgent(adData.getClickUrl(),
                AdPreferences.getInstance(this).getUserAgent("nil"),
                true);

        Toast.makeText(this, "downloading: " + adData.getAppName(), Toast.LENGTH_SHORT).show();
    }

    // --- detect page load status ---
    private class AdWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Loads of other pages, such as the landing page, skip this start-up work.
            if (isAdUrl(url)) {
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                // start ads
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:setAndroidVersion('" + DeviceInfo.getAndroidVersion() + "')");
                        webView.loadUrl("javascript:setSdkVersionNumber('2.0.7')");
                        webView.loadUrl("javascript:startAd()");
                    }
                }, 500);

                // tracker show close button | show install button
                if (adData.getShowCloseButtonCountdown() >= 0) {
                    applyCloseCount(adData.getShowCloseButtonCountdown());
                } else if (adData.getShowInstallButtonCountdown() >= 0){
                    applyCloseCount(adData.getShowInstallButtonCountdown());
                }
                // The value is in seconds: 5 schedules the page's showInstallButton() after 5000
                // ms.
                if (adData.getForceCloseButton() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:showInstallButton()");
                        }
                    }, adData.getForceCloseButton() * 1000);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation, including link taps, loads in this same WebView; returning true
            // tells the WebView the host handled it.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d("PlayableADActivity", "onReceivedError: ");

            // WebResourceError.getDescription needs API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error.getDescription() != null) {
                String stringDesc = error.getDescription().toString();
                accessDenied = stringDesc.contains("ERR_ACCESS_DENIED");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The dialog offers only cancel, and cancel aborts the load; codes not listed keep the
            // generic message.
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

    private class ConsoleLogChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            super.onConsoleMessage(consoleMessage);
            // Returning true marks the message as handled, which hides console output unless
            // debugging is on.
            return !Logger.debugEnabled;
        }
    }

    // --- js interface ---
    private class AdJsBridge {

        @JavascriptInterface
        public void mediationStart() {
            Log.d("PlayableADActivity", "mediationStart: ");
            // send event to sdk
            EventDispatcher.getInstance()
                    .sendLoadingEvent(parcId, StatusCode.PRESENT_VIDEO_START);
        }

        @JavascriptInterface
        public void mediationEnd() {
            Log.d("PlayableADActivity", "mediationEnd: ");
            // send event to sdk
            EventDispatcher.getInstance()
                    .sendLoadingEvent(parcId, StatusCode.PRESENT_VIDEO_FINISHED);

            // Posting moves the WebView calls onto the main thread, where WebView methods must
            // run.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    reportTouchEvents();
                    if (TextUtils.isEmpty(adData.getLandingPageLocalPath())) {
                        webView.loadUrl(adData.getLandingPageUrl());
                    } else {
                        webView.loadUrl("file://" + adData.getLandingPageLocalPath());
                    }
                    // Tells closeWebView which tracker to fire.
                    videoFinished = true;
                    UrlPinger.getInstance().fireUrls(adData.getLandingPagePresentedTrackers());
                    hideCloseButton();
                }
            });
            // Fires right away on the bridge thread, not inside the posted block.
            UrlPinger.getInstance().fireUrls(adData.getVideoEndedTrackers());
        }

        @JavascriptInterface
        public void closeWebView() {
            Log.d("PlayableADActivity", "closeWebView: ");
            // send event to sdk
            EventDispatcher.getInstance()
                    .sendLoadingEvent(parcId, StatusCode.PRESENT_SUCCESSFUL);
            // A close after the video has ended counts as dismissing the landing page; an earlier
            // close counts as a force close.
            if (videoFinished) {
                // tracker landingPage close
                UrlPinger.getInstance().fireUrls(adData.getLandingPageDismissedTrackers());
            } else {
                UrlPinger.getInstance().fireUrl(adData.getTrackerForceClose(), true);
            }

            finish();
        }

        @JavascriptInterface
        public void goInstallApp() {
            Log.d("PlayableADActivity", "goInstallApp: ");
            // handle install action
            handleInstallClick();
        }

        @JavascriptInterface
        public void MediapageClose() {
            // Same handling as closeWebView.
            closeWebView();
        }

        @JavascriptInterface
        public void MediapageClick() {
            Log.d("PlayableADActivity", "MediapageClick: ");
            // Same install handling as goInstallApp.
            handleInstallClick();
        }
    }
}
