/*
 * Connects the main WebView's callbacks to the app. Page start and finish go to the web view
 * manager, each resource request goes first to the asset provider, and navigation to Facebook or
 * Google sign-in pages is replaced by native sign-in. Main-frame load errors switch to the offline
 * or error page, and a lost renderer is recorded in the crash logger before the web view is
 * rebuilt.
 */
package com.welmevel.sup.android;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmevel.sup.android.sound.SoundManager;
import com.welmevel.sup.android.util.SupCrashLogger;

class SupWebViewClient extends WebViewClient {
    private static final String DEBUG_TAG = SupWebViewClient.class.getName();
    private final SupMainActivity activity;
    private final SupAssetProvider supAssetProvider;
    private final SupWebViewManager supWebViewManager;
    private final SupSSOManager supSSOManager;
    private final SupAnalytics supAnalytics;
    private final SupLogger logger;

    SupWebViewClient(SupMainActivity activity, SupAssetProvider supAssetProvider, SupEnvSettings supEnvSettings, SupWebViewManager supWebViewManager, SupSSOManager supSSOManager, SupAnalytics supAnalytics, SoundManager soundManager, SupLogger logger, SupUtils utils) {
        this.activity = activity;
        this.supAssetProvider = supAssetProvider;
        this.supWebViewManager = supWebViewManager;
        this.supSSOManager = supSSOManager;
        this.supAnalytics = supAnalytics;
        this.logger = logger;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The base WebViewClient runs first, then the manager reacts to the new page.
        super.onPageStarted(view, url, favicon);
        supWebViewManager.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        supWebViewManager.onPageFinished(view, url);


    }

    /**
     * Bundled and cacheable assets are served by the asset provider; null lets the WebView load
     * the request itself.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return supAssetProvider.load(request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        logger.i(DEBUG_TAG, "shouldOverrideUrlLoading: " + url);
        // A match anywhere in the URL, query included, starts native sign-in; returning true keeps
        // the WebView from loading the page itself.
        if (url.contains("facebook.com")) {
            logger.i(DEBUG_TAG, "shouldOverrideUrlLoading: facebook login");
            supSSOManager.signInFacebook();
            return true;
        }
        else  if (url.contains("accounts.google.com")) {
            logger.i(DEBUG_TAG, "shouldOverrideUrlLoading: google login");
            supSSOManager.signInGoogle();
            return true;
        }
        // Returning false lets the WebView load every other URL itself.
        return false;
    }

    /**
     * Only a failed page load counts: a lookup, connect or timeout failure shows the offline page,
     * any other failure the error page. Failed subresources are left to the page.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) {
            return;
        }
        logger.i(DEBUG_TAG, "error: " + error.getErrorCode() + " " + error.getDescription());
        switch (error.getErrorCode()) {
            case ERROR_HOST_LOOKUP:
            case ERROR_CONNECT:
            case ERROR_TIMEOUT:
                supWebViewManager.offline();
                break;
            default:
                supWebViewManager.connectionError();
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Not called for WebView renderer process crashes prior to Oreo.
            return false;
        }
        super.onRenderProcessGone(view, detail);

        // didCrash is false when the system killed the renderer rather than it crashing; the saved
        // last action tells the two cases apart in crash reports.
        if (!detail.didCrash()) {
            logger.e(DEBUG_TAG, "System killed the WebView rendering process " +
                    "to reclaim memory.");
            supAnalytics.getCrashLogger().saveLastAction(SupCrashLogger.CRASH_WEBVIEW_OVER_MEMORY_USAGE);
        }
        else {
            logger.e(DEBUG_TAG, "The WebView rendering process crashed!");
            supAnalytics.getCrashLogger().saveLastAction(SupCrashLogger.CRASH_WEBVIEW_MEMORY_ACCESS_VIOLATION);
        }
        // Set up a new web view to recover from the lost renderer.

        activity.restartMainWebView();
        // Returning true tells the system the loss was handled, so the app process keeps running
        // instead of being killed.
        return true;
    }

}
