package com.welmevel.sup;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class SupWebViewClient extends WebViewClient {
    private static final String DEBUG_TAG = "Welmevel" ;
    private final MainActivity activity;
    SupWebViewClient(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.supWebViewManager.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.supWebViewManager.onPageFinished(view, url);


    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(DEBUG_TAG, "shouldOverrideUrlLoading: " + url);
        if (url.contains("facebook.com")) {
            Log.i(DEBUG_TAG, "shouldOverrideUrlLoading: facebook login");
            activity.supSSOManager.signInFacebook();
            return true;
        }
        else  if (url.contains("accounts.google.com")) {
            Log.i(DEBUG_TAG, "shouldOverrideUrlLoading: google login");
            activity.supSSOManager.signInGoogle();
            return true;
        }
        return false;
    }

    void connectionError(WebView view, int errorCode, String description) {
        Log.i(DEBUG_TAG, "error: " + errorCode + " " + description);
        activity.supWebViewManager.connectionError(view, errorCode, description);
    }


    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Not called for WebView renderer process crashes prior to Oreo.
            return false;
        }
        super.onRenderProcessGone(view, detail);

        if (!detail.didCrash()) {
            Log.e(DEBUG_TAG, "System killed the WebView rendering process " +
                    "to reclaim memory.");
            SupAnalytics.getInstance().getCrashLogger().saveLastAction("crash_webview_over_memory_usage");
        }
        else {
            Log.e(DEBUG_TAG, "The WebView rendering process crashed!");
            SupAnalytics.getInstance().getCrashLogger().saveLastAction("crash_webview_memory_access_violation");
        }
        // Restart the app to recover from the lost renderer.

        activity.restartTheApp();
        return true;
    }

}
