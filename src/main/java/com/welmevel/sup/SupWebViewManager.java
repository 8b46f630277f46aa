/*
 * Drives the app's main WebView: it configures the view, writes an analytics cookie for the base
 * URL, then builds the start URL from the deep-link, game and extra parameters and loads it.
 * Activity lifecycle calls are passed to the JavaScript client only after it reports ready through
 * onClientReady, and onPageStarted clears that flag on every new page. A connectivity receiver is
 * registered in onResume and removed in onPause; it swaps the offline WebView in and out and
 * reloads the start URL when the connection returns. SetupWebViews must run first, because
 * onResume, onPause, the back-key handler and the page callbacks use webview without a null check.
 */
package com.welmevel.sup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SupWebViewManager {
    private static final String DEBUG_TAG = "Welmevel";
    /**
     * Stays null until SetupWebViews runs, so the lifecycle forwarders check both null and
     * isClientReady before calling it.
     */
    public SupJavascriptInterface jsInterface;

    private MainActivity activity;
    private WebView webview;
    private WebView offlineView = null;
    private View splashScreen;
    private SupAndroidInterface supAndroidInterface;
    /**
     * Connection state from the last check. The receiver compares against it so that a reload
     * happens only on an offline-to-online transition, not on every broadcast.
     */
    private boolean previouslyHadConnection;

    /**
     * Appended after "&" on every load. The game and extra parameters below are appended raw, and
     * onClientReady clears them so later reloads return to the plain deep-link URL.
     */
    private String deepLinkParameters = "";
    private String urlGameParameter = "";
    private String additionalURLParameters = "";
    /**
     * Package-visible. onClientReady sets it to the game the client reports.
     */
    String gameID = "";

    // Listen for network changes, used along with onResume() and onPause() to detect  network changes
    private ConnectivityChangeReceiver receiver;

    SupWebViewManager(MainActivity parentActivity) {
        activity = parentActivity;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void SetupWebViews() {
        Log.d(DEBUG_TAG, "Debug mode enabled");

        previouslyHadConnection = hasConnection();

        splashScreen = activity.findViewById(R.id.splash_screen);

        supAndroidInterface = new SupAndroidInterface(activity, this);

        webview = activity.findViewById(R.id.webviewMain);
        // Remote inspection of web contents is turned on only for debuggable builds.
        boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debuggable);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setTextZoom(100);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes the WebView fetch pages from the network instead of its cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Add special user agent
        String userAgentString = "WelmevelNativeApp/android-app " +
                "WelmevelNativeAppBuildNumber/" + BuildConfig.VERSION_CODE + " " +
                "WelmevelNativeAppVersion/" + BuildConfig.VERSION_NAME + " " +
                "WelmevelTitleId/" + activity.getString(R.string.title_id);
        // The default agent is kept and the app tokens are appended, for example "...
        // WelmevelNativeAppBuildNumber/58 WelmevelNativeAppVersion/0.58".
        String newUserAgent = webview.getSettings().getUserAgentString() + " " + userAgentString;
        webSettings.setUserAgentString(newUserAgent);

        webview.setWebViewClient(new SupWebViewClient(activity));
        webview.setWebChromeClient(new WebChromeClient() {
            private final static String JS_LOG_TAG = "Welmevel-JS";

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(JS_LOG_TAG, "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ") " + consoleMessage.message());
                // Returning true marks the message as handled, so the WebView does not log it a
                // second time.
                return true;
            }
        });

        webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Page scripts reach the app under this global name. The offline page registers the same
        // object under the same name.
        webview.addJavascriptInterface(supAndroidInterface, "SupAndroidInterface");
        jsInterface = new SupJavascriptInterface(webview);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);

        // The first load waits for the cookie write callback, so its request carries
        // sup_analytics. The callback's Boolean is ignored, so the load runs even if the write
        // fails. If building the cookie throws, the load goes ahead at once without the cookie.
        try {
            setAnalyticsCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean success) {
                    LoadURLWithDeepLinkToWebView();
                }
            });
        } catch (Exception e) {
            LoadURLWithDeepLinkToWebView();
        }
    }

    /**
     * A null callback gives the fire-and-forget form that the connectivity receiver uses. The JSON
     * is URL-encoded so it fits in a cookie value; for example {"a":1} becomes %7B%22a%22%3A1%7D.
     */
    private void setAnalyticsCookies(ValueCallback<Boolean> callback) throws UnsupportedEncodingException {
        String jsondata = SupUtils.mapToJsonString(SupAnalytics.getInstance().getAnalyticsData());
        String urlEncodedJsonData = URLEncoder.encode(jsondata, "UTF-8");
        String baseURL = activity.getBaseURL();

        if (callback == null) {
            CookieManager.getInstance().setCookie(baseURL,
                "sup_analytics=" + urlEncodedJsonData);
        } else {
            CookieManager.getInstance().setCookie(baseURL,
                "sup_analytics=" + urlEncodedJsonData, callback);
        }
    }

    public void onStart() {
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onStart();
        }
    }

    public void onStop() {
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onStop();
        }
    }

    public void onPause() {
        // Pairs with the registration in onResume, which creates a new receiver on each resume.
        activity.unregisterReceiver(receiver);
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onPause();
        }
        // pauseTimers is global to all WebViews in the process, which is why it is paired with
        // resumeTimers in onResume.
        webview.pauseTimers();
        webview.onPause();
    }

    public void onResume() {
        receiver = new ConnectivityChangeReceiver(this);
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        webview.onResume();
        webview.resumeTimers();
        // The receiver was unregistered while paused, so the WebView's network state is refreshed
        // here in case the connection changed in the meantime.
        webview.setNetworkAvailable(hasConnection());
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onResume();
        }
    }

    public void onDestroy() {
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onDestroy();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onWindowFocusChanged(hasFocus);
        }
    }

    public void onBackKeyDown() {
        String url = webview.getUrl();

        // On game pages the back key goes to the client, once it is ready, instead of WebView history.
        boolean gamePageLoaded = url != null && (url.contains("play.php") || url.contains("game.php"));
        // Example: a URL containing "play.php?gameID=5" routes to the client. On a game page where
        // the client is not yet ready, the back key does nothing.
        if (!gamePageLoaded) {
            webview.goBack();
        } else if (jsInterface.isClientReady) {
            jsInterface.onBackButtonDown();
        }
    }

    public void postURLLoad(final String url) {
        // Posting runs loadUrl on the WebView's UI thread, so this method can be called from any
        // thread.
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(url);
            }
        });
    }

    public void LoadURLWithDeepLinkToWebView() {
        if (webview != null) {
            boolean crashed = SupAnalytics.getInstance().getCrashLogger().didCrashAtLastSession();
            // After a crash, the game that was being attempted is restored as the game parameter
            // and the stored ID is cleared, so only this one load retries it. Passing null for the
            // extras also clears any extra parameters.
            if (crashed) {
                String lastCrashedGameID = SupUserPreferences.getInstance().getLastAttemtedGameID();
                setURLParameters(lastCrashedGameID, null);
                SupUserPreferences.getInstance().setLastAttemtedGameID("");
            }
            // Example: a base ending "/index.php?a=1", deep link "r=7" and game ID 5 give
            // "/play.php?a=1&r=7&gameID=5". An empty deep link leaves a trailing "&".
            String url = activity.getBaseURL() + "&" + getDeepLinkParameters();
            if (!urlGameParameter.isEmpty()) {
                url = url.replace("index.php", "play.php");
                url += urlGameParameter;
            }
            if (!additionalURLParameters.isEmpty()) {
                url += additionalURLParameters;
            }
            Log.i(DEBUG_TAG, "load Url >>>> " + url);
            logURLLoad(url);
            webview.loadUrl(url);
        }
    }

    private void logURLLoad(String url) {
        // Only the first and second loads, as counted in SupUserPreferences, log an event. The
        // counter keeps increasing after that.
        int urlLoadCount = SupUserPreferences.getInstance().getURLLoadCount();
        if (urlLoadCount == 0) {
            Map<String, Object> data = new HashMap<>();
            data.put("url", url);
            SupAnalytics.getInstance().logEvent("bl_first_url_load", data);
        } else if (urlLoadCount == 1) {
            Map<String, Object> data = new HashMap<>();
            data.put("url", url);
            SupAnalytics.getInstance().logEvent("bl_second_url_load", data);
        }
        SupUserPreferences.getInstance().setURLLoadCount(urlLoadCount + 1);
    }

    /**
     * A null gameID means no game parameter. An empty string still yields "&gameID=", which counts
     * as non-empty when the URL is built.
     */
    public void setURLParameters(String gameID, String additionalParameters) {
        urlGameParameter = "";
        if (gameID != null) {
            urlGameParameter = "&gameID=" + gameID;
        }

        additionalURLParameters = "";
        if (additionalParameters != null) {
            additionalURLParameters = additionalParameters;
        }
    }

    public void passNotificationDataToClient(final Map<String, String> notificationData, final boolean isFromNotificationClick) {
        // Runs on the activity's executor, off the caller's thread. It needs jsInterface to be
        // set, because there is no null check here.
        activity.executorService.submit(new Runnable() {
            @Override
            public void run() {
                if (isFromNotificationClick) {
                    jsInterface.onNotificationClicked(notificationData);
                } else {
                    jsInterface.onNotificationReceived(notificationData);
                }
            }
        });
    }

    /**
     * The URL parameters are cleared so that a later reload, such as one after reconnecting, does
     * not reopen the same game. The ready flag is set before the app data is sent.
     */
    public void onClientReady(String gameID) {
        urlGameParameter = "";
        additionalURLParameters = "";
        this.gameID = gameID;
        jsInterface.isClientReady = true;
        sendAppDataToClient();
    }

    private void sendAppDataToClient() {
        Map<String, String> data = new HashMap<>();
        // These values come from BuildConfig, as the build number and version in the user agent do.
        data.put("VERSION_CODE", String.valueOf(BuildConfig.VERSION_CODE));
        data.put("VERSION_NAME", BuildConfig.VERSION_NAME);
        data.put("APPLICATION_ID", BuildConfig.APPLICATION_ID);
        data.put("BUILD_TYPE", BuildConfig.BUILD_TYPE);
        data.put("welmevelAppLevel", BuildConfig.welmevelAppLevel);
        data.put("DEBUG", String.valueOf(BuildConfig.DEBUG));
        data.put("FLAVOR", BuildConfig.FLAVOR);
        data.put("googleAdvertisingID", SupUserPreferences.getInstance().getGAID());
        data.put("appsflyerID", AppsFlyerLib.getInstance().getAppsFlyerUID(activity.getApplicationContext()));
        // Conversion data is included only once it is available. Otherwise the key is left out.
        if(SupAppsFlyer.conversionData != null) {
            data.put("appsflyerConversionData", SupUtils.mapToJsonString(SupAppsFlyer.conversionData));
        }
        data.put("supAnalyticsData", SupUtils.mapToJsonString(SupAnalytics.getInstance().getAnalyticsData()));
        data.put("lastActionOnLastSession", SupAnalytics.getInstance().getCrashLogger().getLastActionOnLastSession());

        jsInterface.onAppDataReceived(data);
    }

    public void onWebViewContentLoaded() {
        Log.i(DEBUG_TAG, "onWebViewContentLoaded");
        // Posting keeps the visibility change on the UI thread, whatever thread calls this method.
        splashScreen.post(new Runnable() {
            @Override
            public void run() {
                hideSplashScreenView();
            }
        });
    }

    public void setDeepLinkParameters(String parameters) {
        deepLinkParameters = parameters;
    }

    public void onDeepLinkReceived(String deepLinkParams) {
        setDeepLinkParameters(deepLinkParams);
        // Cookies are wiped before loading only when there is no user cookie, it is the first
        // open, and the deep link has an r parameter. Example: "?r=abc" or "&r=abc" match, but
        // "&ref=1" does not.
        if (!hasUser() && SupUserPreferences.getInstance().getFirstOpen() &&
                (deepLinkParameters.contains("?r=") || deepLinkParameters.contains("&r="))) {
            new RemoveCookiesThread(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean s) {
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadURLWithDeepLinkToWebView();
                        }
                    });
                }
            }).start();
        } else {
            webview.post(new Runnable() {
                @Override
                public void run() {
                    LoadURLWithDeepLinkToWebView();
                }
            });
        }
    }

    /**
     * Inner class, so it reads and updates the outer manager's webview, offline view and
     * previouslyHadConnection.
     */
    public class ConnectivityChangeReceiver extends BroadcastReceiver {
        SupWebViewManager manager;

        public ConnectivityChangeReceiver(SupWebViewManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            debugIntent(intent, DEBUG_TAG);

            boolean hasConnection = hasConnection();
            webview.setNetworkAvailable(hasConnection);
            if (hasConnection && !previouslyHadConnection) {
                Log.d(DEBUG_TAG, "network connection is restored");

                // A reload happens only if the offline page is showing. A reconnect while content
                // is already shown leaves the page alone.
                if (offlineView != null && offlineView.getVisibility() == View.VISIBLE) {
                    hideOfflineView();
                    LoadURLWithDeepLinkToWebView();
                }
            }
            // Updated on every broadcast, so the next broadcast compares against this one.
            previouslyHadConnection = hasConnection;
        }

        private void debugIntent(Intent intent, String tag) {
            Log.v(tag, "action: " + intent.getAction());
            Log.v(tag, "component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            // Any exception, such as missing extras or network info, is caught and logged, so
            // onReceive goes on to its connection check. A new network type is also written into
            // the analytics cookie.
            try {
                NetworkInfo info = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                SupAnalytics.getInstance().setNetworkType(info.getTypeName());
                manager.setAnalyticsCookies(null);
                for (String key : extras.keySet()) {
                    Log.v(tag, "key [" + key + "]: " + extras.get(key));
                }
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "network state handling exception ");
                e.printStackTrace();
            }

        }
    }

    /**
     * removeAllCookies is called on its own thread with its own looper, and the callback then
     * posts the load back to the WebView's thread.
     */
    private class RemoveCookiesThread extends Thread {
        private final ValueCallback<Boolean> mCallback;

        RemoveCookiesThread(ValueCallback<Boolean> callback) {
            mCallback = callback;
        }

        public void run() {
            // removeAllCookies needs a looper on this thread to deliver the callback; the
            // looper ends once it has
            Looper.prepare();
            CookieManager.getInstance().removeAllCookies(value -> {
                mCallback.onReceiveValue(value);
                Looper.myLooper().quit();
            });
            Looper.loop();
        }
    }

    /**
     * Returns false when there is no active network at all.
     */
    private boolean hasConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The flag is cleared on every page start, so lifecycle events stop reaching the client
        // until the new page calls onClientReady.
        activity.supWebViewManager.jsInterface.isClientReady = false;
        // With a connection, the splash screen shows until onPageFinished or
        // onWebViewContentLoaded. Without one, the offline page covers the load.
        if (hasConnection()){
            Log.i(DEBUG_TAG, "onPageStarted: " + url);
            hideOfflineView();
            showSplashScreenView();
        } else {
            Log.i(DEBUG_TAG, "onPageStarted: there is no connection");
            showOfflineView();
        }
    }

    public void onPageFinished(WebView view, String url) {
        Log.i(DEBUG_TAG, "onPageFinished: " + url);
        hideSplashScreenView();
    }

    /**
     * Every error shows the offline page; the code and description are not checked.
     */
    public void connectionError(WebView view, int errorCode, String description) {
        showOfflineView();
    }

    private void showSplashScreenView(){
        if (splashScreen != null)
            splashScreen.setVisibility(View.VISIBLE);
    }

    private void hideSplashScreenView(){
        // INVISIBLE hides the view but keeps its layout space.
        if (splashScreen != null)
            splashScreen.setVisibility(View.INVISIBLE);
    }

    private void showOfflineView(){
        // The offline WebView is set up lazily, on first use. hideOfflineView skips it while it is
        // still null.
        if (offlineView == null) {
            initializeOfflinePage();
        }
        offlineView.setVisibility(View.VISIBLE);
    }

    private void hideOfflineView() {
        if (offlineView != null) {
            offlineView.setVisibility(View.INVISIBLE);
        }
    }

    public String getDeepLinkParameters() {
        return deepLinkParameters;
    }

    /**
     * No cookie at all counts as no user. Otherwise a user exists unless the cookie string
     * contains the literal marker.
     */
    private Boolean hasUser(){
        String cookieString = CookieManager.getInstance().getCookie(activity.getBaseURL());
        return cookieString != null && !cookieString.contains("uid%3D0%26");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeOfflinePage() {
        // The offline page gets the same bridge so its script can call into the app. It is loaded
        // from the bundled assets, so it works without a network.
        offlineView = activity.findViewById(R.id.offlinePanel);
        WebSettings webSettings = offlineView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        offlineView.addJavascriptInterface(supAndroidInterface, "SupAndroidInterface");
        offlineView.loadUrl("file:///android_asset/offline/offline.html");

    }
}
