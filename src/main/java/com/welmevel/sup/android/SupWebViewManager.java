/*
 * Owns the main WebView that hosts the web client and ties it to the activity lifecycle.
 * setupMainWebView builds and configures the view and the bridge objects, writes app cookies, and
 * loads the start URL only after the cookie write reports back. The URL is the base URL plus
 * deep-link, game and extra parameters. onClientReady sets the flag that gates forwarding of
 * lifecycle, focus and back events to the JavaScript interface, and onPageStarted clears it. A
 * receiver registered in onResume and unregistered in onPause watches connectivity, and offline or
 * error pages are shown in a second WebView laid over the main one. The action queue and asset
 * provider are created in setup, so the lifecycle methods that use them expect setup to have run
 * first.
 */
package com.welmevel.sup.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.appsflyer.AppsFlyerLib;
import com.welmevel.sup.android.actionqueue.SupNativeActionQueue;
import com.welmevel.sup.android.sound.SoundManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SupWebViewManager {
    private static final String DEBUG_TAG = SupWebViewManager.class.getName();

    private final SupMainActivity activity;
    private final SupAnalytics supAnalytics;
    private final SupEnvSettings supEnvSettings;
    private final SupJavascriptInterface jsInterface;
    private final SupLogger logger;
    private final SupPurchaseManager supPurchaseManager;
    private final SupResourceProvider supResourceProvider;
    private final SupUserPreferences supUserPreferences;
    private final SoundManager soundManager;
    private final SupAdManager supAdManager;
    private final SupUtils utils;
    private final SupSSOManager supSSOManager;
    /**
     * Not final because it is created in setupMainWebView. onStop, onPause, onDestroy and loss of
     * window focus all call saveDB on it.
     */
    private SupAssetProvider supAssetProvider;
    private final Gson gson = new Gson();

    private View splashScreen;
    private WebView webview;

    private ConnectivityChangeReceiver receiver;
    /**
     * Seeded in setupMainWebView and updated on every connectivity broadcast. A restore is
     * detected only on a change from false to true.
     */
    private boolean previouslyHadConnection;
    public SupAndroidInterface supAndroidInterface;
    private SupNativeActionQueue actionQueue;

    /**
     * A single worker runs notification deliveries one at a time, in the order they were
     * submitted, off the calling thread. onDestroy shuts it down, and work submitted after that is
     * rejected.
     */
    final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Lazily created overlay used for the bundled offline and error pages. Once created it is
     * reused and only its visibility changes.
     */
    private WebView failedLoadingView = null;
    private String deepLinkParameters = "";
    /**
     * Holds either "" or "&gameID=<id>". A non-empty value also switches the load from index.php
     * to play.php.
     */
    private String urlGameParameter = "";

    /**
     * Appended verbatim to the URL, so any parameters it holds must carry their own leading "&".
     */
    private String additionalURLParameters = "";

    /**
     * Set by onClientReady to the game the client reported.
     */
    String gameID = "";



    SupWebViewManager(SupMainActivity activity, SupResourceProvider supResourceProvider, SupEnvSettings supEnvSettings, SupAnalytics supAnalytics, SupPurchaseManager supPurchaseManager, SupSSOManager supSSOManager, SupUserPreferences supUserPreferences, SoundManager soundManager, SupJavascriptInterface jsInterface, SupAdManager supAdManager, SupLogger logger, SupUtils utils) {
        this.activity = activity;
        this.supResourceProvider = supResourceProvider;
        this.supEnvSettings = supEnvSettings;
        this.supAnalytics = supAnalytics;
        this.supPurchaseManager = supPurchaseManager;
        this.supSSOManager = supSSOManager;
        this.supUserPreferences = supUserPreferences;
        this.soundManager = soundManager;
        this.jsInterface = jsInterface;
        this.supAdManager = supAdManager;
        this.logger = logger;
        this.utils = utils;
    }

    /**
     * Setup order matters: the bridge objects are built before the view so they can be registered
     * on it. The view is added to the layout before the URL load. The load itself waits for the
     * cookie write so the first request already carries the cookies.
     */
    public void setupMainWebView() {
        HashMap buildConfig = this.supResourceProvider.getBuildConfig();

        // Boolean.TRUE.equals treats a missing or non-Boolean DEBUG entry as false instead of
        // throwing.
        boolean isDebug = Boolean.TRUE.equals(buildConfig.get("DEBUG"));
        String welmevelAppLevel = utils.stringValueOf(buildConfig.get("welmevelAppLevel"));

        // For example, a release build with app level "beta" gets neither remote content debugging
        // nor console logging, while level "alpha" gets both.
        boolean allowWebContentDebug = isDebug || "alpha".equals(welmevelAppLevel) || "local".equals(welmevelAppLevel);

        // Seeds the connectivity state so that the first broadcast compares against the state at
        // setup.
        previouslyHadConnection = hasConnection();

        //noinspection ConstantConditions
        splashScreen = supResourceProvider.getSplashScreen();

        // The two method references let the bridge hide the splash screen (onWebViewContentLoaded)
        // or re-post the start URL load (reloadWebView).
        supAndroidInterface = new SupAndroidInterface(activity, supPurchaseManager, jsInterface, supAnalytics, supUserPreferences, soundManager, supAdManager, this::onWebViewContentLoaded, this::reloadWebView);
        actionQueue = new SupNativeActionQueue(activity, supAndroidInterface, jsInterface, utils);

        // Initialize basic webview
        webview = new WebView(activity);
        webview.setLayoutParams(new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.MATCH_PARENT,
                AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
        webview.setPadding(0, 0, 0, 0);
        webview.setVisibility(View.VISIBLE);

        //noinspection ConstantConditions
        supResourceProvider.getWrapperLayout().addView(webview);
        jsInterface.setWebView(webview);

        WebView.setWebContentsDebuggingEnabled(allowWebContentDebug);

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Fixing text zoom at 100 keeps the system font-size setting from rescaling the web
        // layout.
        webSettings.setTextZoom(100);
        webSettings.setDisplayZoomControls(false);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Lets web audio and video start without a tap on the page.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setUseWideViewPort(true);

        String defaultUserAgent = webview.getSettings().getUserAgentString();
        // Appended to the default agent so the server can recognise the native app. For example,
        // source "android", VERSION_CODE 120, VERSION_NAME "1.2.0", SDK 33 and title 5 give
        // "WelmevelNativeApp/android WelmevelNativeAppBuildNumber/120 WelmevelNativeAppVersion/1.2.0
        // WelmevelNativeAppOsSdk/33 WelmevelTitleId/5".
        String systemUserAgent = "WelmevelNativeApp/" + supEnvSettings.getSource() + " WelmevelNativeAppBuildNumber/" + buildConfig.get("VERSION_CODE") + " WelmevelNativeAppVersion/" + buildConfig.get("VERSION_NAME") + " WelmevelNativeAppOsSdk/" + Build.VERSION.SDK_INT + " WelmevelTitleId/" + supResourceProvider.getTitleID();
        // The activity's adjustment is applied to the default agent first, and the app tokens are
        // then appended after a single space.
        String customUserAgent = activity.applyMobileServiceSpecificUserAgentAdjustments(defaultUserAgent) + " " + systemUserAgent;

        webSettings.setUserAgentString(customUserAgent);

        // Create SupAssetProvider
        supAssetProvider = new SupAssetProvider(activity, supResourceProvider, supUserPreferences, logger, utils);
        // The client is given this manager so it can call back into it.
        SupWebViewClient supWebViewClient = new SupWebViewClient(activity, supAssetProvider, supEnvSettings, this, supSSOManager, supAnalytics, soundManager, logger, utils);
        webview.setWebViewClient(supWebViewClient);

        if (allowWebContentDebug) {
            // Only in debug-capable builds, console output is routed to the logger as
            // "(source:line) message". Returning true marks each message as handled.
            webview.setWebChromeClient(new WebChromeClient() {
                final String JS_LOG_TAG = DEBUG_TAG + "-JS";
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    logger.d(JS_LOG_TAG, "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ") " + consoleMessage.message());
                    return true;
                }
            });
        }

        webview.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The same bridge object is also registered on the overlay view under this name, so
        // offline and error pages can call it too.
        webview.addJavascriptInterface(supAndroidInterface, "SupAndroidInterface");

        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        try {
            // The load runs in the callback of the last cookie write, whatever its success value.
            // If building the cookies throws, the exception is recorded and the URL is loaded
            // anyway.
            setAppSpecificCookies(success -> {
                loadURLWithDeepLinkToWebView();
            });
        } catch (Exception e) {
            activity.recordException(e);
            loadURLWithDeepLinkToWebView();
        }

        // The storage statistics need API 26. They are only logged, and failures are recorded
        // rather than rethrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                File cacheDir = activity.getCacheDir();
                StorageManager storageManager = ((StorageManager) activity.getApplicationContext().getSystemService(Context.STORAGE_SERVICE));
                Objects.requireNonNull(storageManager);
                String dbgCacheInfo = System.lineSeparator()
                        + "//////////////////////////" + "        " + "Cache specs" + "       " + "//////////////////////////"
                        + System.lineSeparator()
                        + "allocatableSize " + storageManager.getAllocatableBytes(storageManager.getUuidForPath(cacheDir)) / 1024 / 1024 + " MB"
                        + System.lineSeparator()
                        + "cacheQuotaSize " + storageManager.getCacheQuotaBytes(storageManager.getUuidForPath(cacheDir)) / 1024 / 1024 + " MB"
                        + System.lineSeparator()
                        + "cacheSize " + storageManager.getCacheSizeBytes(storageManager.getUuidForPath(cacheDir)) / 1024 / 1024 + " MB"
                        + System.lineSeparator()
                        + "//////////////////////////////////////////////////////////////////////////////";

                logger.i(DEBUG_TAG, dbgCacheInfo);
            } catch (IOException | SecurityException e) {
                activity.recordException("Failed to gather cache specs", e);
            }
        }

    }
    /**
     * The view is detached from the layout before it is destroyed. jsInterface.cleanup runs only
     * when a view existed. A repeated call finds the fields already null and skips those steps.
     */
    public void cleanupMainWebView() {
        if (webview != null) {

            supResourceProvider.getWrapperLayout().removeView(webview);

            webview.destroy();
            webview = null;
            jsInterface.cleanup();
        }
        supAndroidInterface = null;

        if (actionQueue != null) {
            actionQueue.cleanup();
            actionQueue = null;
        }
    }

    /**
     * Writes four cookies for the domain derived from the base URL. Only the last write carries
     * the callback, so the callback marks the end of the sequence.
     */
    private void setAppSpecificCookies(ValueCallback<Boolean> callback) {

        Map<String, String> supAnalyticsDataAsMap = supAnalytics.getAnalyticsData();
        String supAnalyticsDataAsJsonString = utils.mapToJsonString(supAnalyticsDataAsMap);
        // The analytics map becomes JSON and is then URL-encoded, so that separators in the JSON
        // do not break the cookie value.
        String URLEncodedAnalyticsData = utils.URLEncoder(supAnalyticsDataAsJsonString);

        String baseURL = activity.getBaseURL();
        String cookieDomain = utils.getCookieDomain(baseURL);

        CookieManager cookieManager = CookieManager.getInstance();

        HashMap buildConfig = this.supResourceProvider.getBuildConfig();

        cookieManager.setCookie(cookieDomain, "source=" + supResourceProvider.getSource());
        cookieManager.setCookie(cookieDomain, "app_publisher_id=" + supResourceProvider.getPublisherID());
        cookieManager.setCookie(cookieDomain, "app_bundle_id=" + utils.stringValueOf(buildConfig.get("APPLICATION_ID")));
        cookieManager.setCookie(cookieDomain, "sup_analytics=" + URLEncodedAnalyticsData, callback);
    }

    public void onStart() {
        // isClientReady is true only between onClientReady and the next onPageStarted, so events
        // are not sent to a page that is not ready.
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onStart();
        }
        actionQueue.onStart();
    }

    public void onStop() {
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onStop();
        }
        // The asset database is written on stop, pause, destroy and loss of window focus, so that
        // progress survives the process being killed.
        supAssetProvider.saveDB();
        actionQueue.onStop();
    }

    public void onPause() {
        // Unregisters the receiver that onResume registered, so the two calls must stay paired.
        activity.unregisterReceiver(receiver);

        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onPause();
        }

        if (webview != null) {
            webview.onPause();
        }

        supAssetProvider.saveDB();
        actionQueue.onPause();
    }

    public void onResume() {
        // A new receiver is made on every resume and is replaced, not reused, on the next one.
        receiver = new ConnectivityChangeReceiver(this);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(receiver, filter);

        if (webview != null) {
            webview.onResume();
        }

        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onResume();
        }

        actionQueue.onResume();
    }

    public void onDestroy() {
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onDestroy();
        }
        supAssetProvider.saveDB();
        actionQueue.cleanup();
        // shutdown lets queued notification deliveries finish but accepts no new ones.
        executorService.shutdown();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onWindowFocusChanged(hasFocus);
        }

        if (!hasFocus) {
            supAssetProvider.saveDB();
        }
    }



    /**
     * Back presses on play pages are handed to the web client, and other pages use browser
     * history. For example, "…/play.php?gameID=3" goes to jsInterface, while "…/index.php" or a
     * null URL calls goBack.
     */
    public void onBackKeyDown() {
        if (webview != null) {
            String url = webview.getUrl();

            boolean urlIsNotPlay = url == null || !(url.contains("play.php") || url.contains("game.php"));

            if (urlIsNotPlay) {
                webview.goBack();
            } else {
                jsInterface.onBackButtonDown();
            }
        }
    }

    /**
     * The load is posted to the view's thread. The null check is repeated inside because cleanup
     * may run between posting and running.
     */
    public void postURLLoad(final String url){
        if(webview != null) {
            webview.post(() -> {
                if (webview != null) {
                    logger.i(DEBUG_TAG, "postURLLoad >>>> " + url);
                    webview.loadUrl(url);
                }
            });
        }
    }

    /**
     * Example: base "…/index.php?x=1", deep link "a=b", game "7" and extra "&c=d" give
     * "…/play.php?x=1&a=b&gameID=7&c=d". The "&" is added even when the deep link is empty.
     */
    public void loadURLWithDeepLinkToWebView() {
        if (webview != null) {

            // After a crash, the game that was being opened is retried once. The stored ID is
            // cleared so it is not reused on later loads, and without one the parameters set for
            // this load (e.g. a notification's game) stay.
            if (supAnalytics.getCrashLogger().didCrashAtLastSession() && !TextUtils.isEmpty(supUserPreferences.getLastAttemtedGameID())) {
                // Pick up last attempted gameID from user preferences.
                setURLParameters(supUserPreferences.getLastAttemtedGameID(), null);

                // Delete the ID.
                supUserPreferences.setLastAttemtedGameID("");
            }

            String baseUrl = activity.getBaseURL();
            String url = baseUrl + "&" + getDeepLinkParameters();

            if (!urlGameParameter.isEmpty()) {
                // String.replace switches every occurrence of index.php in the URL, not just the
                // path.
                url = url.replace("index.php", "play.php");
                url += urlGameParameter;
            }

            if (!additionalURLParameters.isEmpty()) {
                url += additionalURLParameters;
            }

            logger.i(DEBUG_TAG, "load Url >>>> " + url);

            logURLLoad(url);

            webview.loadUrl(url);
        }
    }

    /**
     * The stored counter grows on every load. Only the first two loads, at counts 0 and 1, are
     * reported as analytics events together with their URL.
     */
    private void logURLLoad(final String url) {
        int loadCounter = supUserPreferences.getURLLoadCount();

        if (loadCounter == 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("url", url);

            supAnalytics.logEvent("bl_first_url_load", params);
        } else if (loadCounter == 1) {
            Map<String, Object> params = new HashMap<>();
            params.put("url", url);
            supAnalytics.logEvent("bl_second_url_load", params);
        }

        supUserPreferences.setURLLoadCount(loadCounter + 1);
    }

    /**
     * A null or empty game ID gives "", and "42" gives "&gameID=42". A null extra gives "".
     * onClientReady clears both values.
     */
    public void setURLParameters(String gameID, String additionalParameters) {
        urlGameParameter = TextUtils.isEmpty(gameID) ? "" : "&gameID=" + gameID;
        additionalURLParameters = additionalParameters == null ? "" : additionalParameters;
    }

    public void passNotificationDataToClient(Map<String, String> data, boolean notificationClicked) {
        // Runs on the executor thread, not the UI thread, so each delivery waits for the ones
        // before it.
        executorService.submit(() -> {
            if (notificationClicked) {
                jsInterface.onNotificationClicked(data);
            } else {
                jsInterface.onNotificationReceived(data);
            }
        });
    }

    /**
     * Clearing the one-shot parameters means later reloads return to the plain base page. The
     * ready flag is set before app data is sent, so later lifecycle events are forwarded.
     */
    public void onClientReady(String gameID) {
        urlGameParameter = "";
        additionalURLParameters = "";

        this.gameID = gameID;
        jsInterface.isClientReady = true;
        sendAppDataToClient();

        jsInterface.getUserData((String data) -> {
            logger.i(DEBUG_TAG, "getUserData: " + data);
            // Gson returns null for a "null" or empty result, in which case the analytics user
            // data is left unchanged.
            UserData userData = new Gson().fromJson(data, UserData.class);
            if (userData != null) {
                supAnalytics.setUserData(userData);
            }
        });
    }

    private void sendAppDataToClient() {
        Map<String, String> appData = getAppData();
        jsInterface.onAppDataReceived(appData);
    }

    /**
     * Build-config values go through stringValueOf. The AppsFlyer conversion data and the
     * analytics map are embedded as JSON strings.
     */
    private Map<String, String> getAppData() {
        Map<String, String> appData = new HashMap<>();
        HashMap buildConfig = supResourceProvider.getBuildConfig();
        appData.put("VERSION_CODE", utils.stringValueOf(buildConfig.get("VERSION_CODE")));
        appData.put("VERSION_NAME", utils.stringValueOf(buildConfig.get("VERSION_NAME")));
        appData.put("APPLICATION_ID", utils.stringValueOf(buildConfig.get("APPLICATION_ID")));
        appData.put("BUILD_TYPE", utils.stringValueOf(buildConfig.get("BUILD_TYPE")));
        appData.put("welmevelAppLevel", utils.stringValueOf(buildConfig.get("welmevelAppLevel")));
        appData.put("DEBUG", utils.stringValueOf(buildConfig.get("DEBUG")));
        appData.put("FLAVOR", utils.stringValueOf(buildConfig.get("FLAVOR")));
        appData.put("googleAdvertisingID", supUserPreferences.getGAID());
        appData.put("huaweiAdvertisingID", supUserPreferences.getHAID());
        appData.put("appsflyerID", AppsFlyerLib.getInstance().getAppsFlyerUID(activity.getApplicationContext()));
        appData.put("appsflyerConversionData", gson.toJson(SupAppsFlyer.conversionData));
        appData.put("supAnalyticsData", gson.toJson(supAnalytics.getAnalyticsData()));
        appData.put("lastActionOnLastSession", supAnalytics.getCrashLogger().getLastActionOnLastSession());
        logger.d(DEBUG_TAG, "googleAdvertisingID: " + supUserPreferences.getGAID());
        return appData;
    }

    /**
     * Each value is URL-encoded in place. put on an existing key does not change the map's
     * structure, so the iteration continues. A value whose encoding fails stays raw, and the whole
     * map is stored as JSON under the single key "appData".
     */
    private void storeAppDataInClientLocalStorage() {
        Map<String, String> appData = getAppData();

        for (Map.Entry<String, String> entry : appData.entrySet()) {
            try {
                appData.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                activity.recordException(e);
            }
        }

        String appDataAsString = gson.toJson(appData);
        Map<String, String> localStorageItems = new HashMap<>();
        localStorageItems.put("appData", appDataAsString);
        jsInterface.setLocalStorageItems(localStorageItems);
    }

    /**
     * Posted to the splash view's thread, so it can be called from the bridge; splashScreen is set
     * in setupMainWebView.
     */
    public void onWebViewContentLoaded() {
        logger.i(DEBUG_TAG, "onWebViewContentLoaded");

        splashScreen.post(this::hideSplashScreen);
    }

    /**
     * Posting puts the reload on the view's thread, and the URL is rebuilt from the current
     * parameters at that time.
     */
    private void reloadWebView() {
        if (webview != null) {
            webview.post(this::loadURLWithDeepLinkToWebView);
        }
    }

    public void setDeepLinkParameters(String deepLinkParameters) {
        this.deepLinkParameters = deepLinkParameters;
    }

    /**
     * The new parameters are stored even with no view, so they are used by the next load.
     */
    public void onDeepLinkReceived(String deepLinkParameters) {
        setDeepLinkParameters(deepLinkParameters);

        // Reload the webview with the newly received deep link.
        if (webview != null) {
            // This holds only when there is no signed-in user, it is the first open, and the link
            // has an "r" parameter. For example, "?r=abc" clears all cookies before reloading,
            // while "&ref=x" does not match.
            boolean newFirstOpenWithInvalidParameters = !hasUser() && supUserPreferences.getFirstOpen() && (deepLinkParameters.contains("?r=") || deepLinkParameters.contains("&r="));
            if (newFirstOpenWithInvalidParameters) {
                // Clear all cookies first, then reload
                new RemoveCookiesThread(value -> webview.post(this::loadURLWithDeepLinkToWebView)).start();
            } else {
                webview.post(this::loadURLWithDeepLinkToWebView);
            }
        }
    }

    /**
     * True only when an active network reports internet capability. A missing connectivity service
     * counts as offline.
     */
    private boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Clears the ready flag for the new page. With a connection it hides the overlay, shows the
     * splash screen and writes the device options; without one it shows the offline page. App data
     * is stored in local storage in both cases.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        jsInterface.isClientReady = false;

        if (hasConnection()) {
            logger.i(DEBUG_TAG, "onPageStarted: " + url);
            hideFailedLoadingScreen();
            showSplashScreen();
            setupLocalStorageOptions();
        } else {
            logger.i(DEBUG_TAG, "onPageStarted: there is no connection");
            showOfflineScreen();
        }

        storeAppDataInClientLocalStorage();
    }

    public void onPageFinished(WebView view, String url) {
        logger.i(DEBUG_TAG, "onPageFinished: " + url);

        hideSplashScreen();
    }

    /**
     * Device facts and capability flags are stored as "true"/"false" strings. The three ad keys
     * are written only when an ad manager exists.
     */
    private void setupLocalStorageOptions() {
        Map<String, String> options = new HashMap<>();
        options.put("availableMemory", Long.toString(utils.getMaxMemoryAvailable(this.activity)));
        options.put("processorCount", Integer.toString(utils.getProcessorCount(this.activity)));
        options.put("activeProcessorCount", Integer.toString(Runtime.getRuntime().availableProcessors()));
        Display display = ((WindowManager) Objects.requireNonNull(activity.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        options.put("refreshRate", Float.toString(display.getRefreshRate()));
        options.put("hasNativeSoundSupport", Boolean.toString(supResourceProvider.hasNativeSoundSupport()));
        options.put("hasSimpleShare", Boolean.toString(true));
        options.put("supportsInAppReview", Boolean.toString(supResourceProvider.hasInAppReviewSupport()));
        options.put("hasDynamicIronSourceAppKeySupport", Boolean.toString(true));
        options.put("hasNativeActionQueueSupport", Boolean.toString(true));
        options.put("hasNativeKeyboardHandling", Boolean.toString(supResourceProvider.hasNativeKeyboardHandling()));
        options.put("hasHelpshiftArbitraryTypes", Boolean.toString(true));
        options.put("hasGoogleInAppPromo", Boolean.toString(true));
        if (supAdManager != null) {
            options.put("hasRewardedAdSupport", Boolean.toString(supAdManager.hasAdSupport()));
            options.put("canSetPersonalizedAdsConsent", Boolean.toString(supAdManager.hasAdSupport()));
            options.put("hasRewardedAdAvailabilityChangeSupport", Boolean.toString(supAdManager.hasAdSupport()));
        }
        options.put("hasNativeUserSupportSystem", Boolean.toString(activity.hasNativeUserSupportSystem()));

        jsInterface.setLocalStorageItems(options);
    }

    /**
     * Shows the offline overlay on request from other code, without checking connectivity.
     */
    public void offline() {
        showOfflineScreen();
    }

    public void connectionError() {
        showConnectionErrorScreen();
    }

    private void showSplashScreen() {
        if (splashScreen != null) {
            splashScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the splash screen's layout space while hiding it.
     */
    private void hideSplashScreen() {
        if (splashScreen != null) {
            splashScreen.setVisibility(View.INVISIBLE);
        }
    }

    private void showOfflineScreen() {
        initializeAndShowPage("file:///android_asset/offline/offline.html");
    }

    private void showConnectionErrorScreen() {
        initializeAndShowPage("file:///android_asset/error/error.html");
    }

    /**
     * Only hides the overlay; its page stays loaded until the next initializeAndShowPage call.
     */
    private void hideFailedLoadingScreen() {
        if (failedLoadingView != null) {
            failedLoadingView.setVisibility(View.INVISIBLE);
        }
    }

    public String getDeepLinkParameters() {
        return deepLinkParameters;
    }

    /**
     * Calls the outer manager's members directly to compare and update the connectivity state.
     */
    public class ConnectivityChangeReceiver extends BroadcastReceiver {
        SupWebViewManager manager;

        public ConnectivityChangeReceiver(SupWebViewManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            debugIntent(intent);

            boolean hasConnection = hasConnection();

            // Reloads only on a change from offline to online while the overlay is visible. For
            // example, with the offline page showing and the network returning, the overlay is
            // hidden and the start URL is loaded again.
            if (hasConnection && !previouslyHadConnection) {
                logger.d(DEBUG_TAG, "network connection is restored");

                // Show webpage again when there is network and web page was hidden
                if (failedLoadingView != null && failedLoadingView.getVisibility() == View.VISIBLE) {
                    hideFailedLoadingScreen();
                    loadURLWithDeepLinkToWebView();
                }
            }

            previouslyHadConnection = hasConnection;
        }

        /**
         * Logs the action, component and every extra at verbose level. Any exception while listing
         * extras is recorded rather than thrown.
         */
        private void debugIntent(Intent intent) {
            logger.v(DEBUG_TAG, "action: " + intent.getAction());
            logger.v(DEBUG_TAG, "component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            try {
                for (String key : extras.keySet()) {
                    logger.v(DEBUG_TAG, "key [" + key + "]: " + extras.get(key));
                }
            }
            catch(Exception e) {
                activity.recordException(e);
            }
        }
    }

    /**
     * False when there is no cookie for the base URL, or when the cookie contains the fragment
     * checked below.
     */
    private Boolean hasUser() {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(activity.getBaseURL());

        return (cookie != null && !cookie.contains("uid%3D0%26"));
    }

    /**
     * A one-off thread that clears every WebView cookie and then calls the optional callback with
     * the result.
     */
    private static class RemoveCookiesThread extends Thread {
        private final ValueCallback<Boolean> mCallback;

        RemoveCookiesThread(ValueCallback<Boolean> callbackNullable) {
            mCallback = callbackNullable;
        }

        @Override
        public void run() {
            // removeAllCookies must be called on a thread with a Looper, and its callback is
            // delivered through that Looper. Hence prepare() before the call and loop() after it;
            // the Looper quits once the callback has run.
            Looper.prepare();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(value -> {
                if (mCallback != null) {
                    mCallback.onReceiveValue(value);
                }
                // Quitting here ends Looper.loop, so the thread finishes after the callback
                // instead of running forever.
                Looper.myLooper().quit();
            });
            Looper.loop();
        }
    }

    /**
     * The overlay is reconfigured on every call, with JavaScript enabled and the bridge
     * registered, before loading the bundled page and making it visible.
     */
    private void initializeAndShowPage(final String urlToInitialize) {
        createFailedLoadingPageIfNecessary();

        logger.d(DEBUG_TAG, "initializeOfflinePage with url: " + urlToInitialize);

        failedLoadingView.getSettings().setJavaScriptEnabled(true);
        failedLoadingView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the lost renderer has been handled.
                logger.e(DEBUG_TAG, "failedLoadingView onRenderProcessGone: " + urlToInitialize);

                // do not crash the application. continue running
                return true;
            }
        });
        failedLoadingView.addJavascriptInterface(supAndroidInterface, "SupAndroidInterface");
        failedLoadingView.loadUrl(urlToInitialize);
        failedLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * A double-checked lock, so only one overlay is ever created. Added after the main view, it is
     * drawn above it.
     */
    private void createFailedLoadingPageIfNecessary() {
        if (failedLoadingView == null) {
            synchronized (this) {
                if (failedLoadingView == null) {
                    failedLoadingView = new WebView(activity);

                    AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
                            AbsoluteLayout.LayoutParams.MATCH_PARENT,
                            AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);

                    failedLoadingView.setLayoutParams(lp);
                    supResourceProvider.getWrapperLayout().addView(failedLoadingView);// showing View on top
                    failedLoadingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
