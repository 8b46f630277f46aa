/*
 * Hosts the app's main web view as an abstract Android activity, passing each lifecycle, key,
 * focus and activity-result event to managers reached through appContext, which the subclass's
 * initialize() must set before the rest of onCreate runs. Deep links and notification taps that
 * arrive in onNewIntent are routed to the web view manager. A link's query can also replace the
 * base URL and build a ProductionMachine, which getBaseURL later combines with source and referrer
 * parameters. The Helpshift support SDK is installed only when its API key string resource is
 * non-empty, and its language follows the web client once onClientReady runs.
 */
package com.welmevel.sup.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.welmevel.sup.android.billing.BillingService;
import com.welmevel.sup.android.environment.ProductionEnvironment;
import com.welmevel.sup.android.environment.ProductionMachine;
import com.welmevel.sup.android.util.SupportChatUtils;
import com.facebook.applinks.AppLinkData;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SupMainActivity extends Activity {

    private static final String DEBUG_TAG = SupMainActivity.class.getName();

    /**
     * Flags applied to the decor view on each focus change and by RemoveSoftNavigationBar.
     * onCreate may narrow them, so read them only after onCreate has run.
     */
    int removeNavBarFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Single background thread owned by this activity; onDestroy calls shutdownNow, which
     * interrupts any running task and drops queued ones.
     */
    final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Set only by handleSpecialParameter when a deep link's customBaseURL host passes the
     * allow-list check. When it is non-null, getRequiredUrl uses it instead of the resource
     * provider's web URL.
     */
    protected String customBaseURL = null;
    /**
     * Built by handleSpecialParameter from a deep link's env and taskID parameters. While it is
     * null, getBaseURL leaves the "www" part of the URL untouched.
     */
    public ProductionMachine machine;

    public AppContext appContext;
    /**
     * False only between onStart/onResume and the next onPause/onStop/onDestroy; onCreate also
     * leaves it true.
     */
    private boolean isInBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so that a crash during creation already goes through
        // handleException/recordException.
        setupUncaughtExceptionHandler();
        super.onCreate(savedInstanceState);
        // The subclass must assign appContext here, since the very next line and every later
        // callback dereference it.
        initialize();
        appContext.getLogger().i(DEBUG_TAG, "---------------- onCreate ----------------");
        if (hasNativeUserSupportSystem()) {
            initializeHelpshift();
        }
        // Rotation is allowed only when the resource provider says so; otherwise the activity
        // stays in portrait.
        if (appContext.getResourceProvider().isAllowRotation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (appContext.getResourceProvider().hasNativeKeyboardHandling()) {
            // Drops the three LAYOUT_ flags, so only hide-navigation, fullscreen and
            // immersive-sticky are applied.
            removeNavBarFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        setInBackground(true);
    }

    /**
     * Core.init must come before Core.install. An InstallException is recorded instead of thrown,
     * so the activity still starts without support.
     */
    private void initializeHelpshift() {
        Core.init(Support.getInstance());
        InstallConfig installConfig = new InstallConfig.Builder()
                .setEnableInAppNotification(true).build(); // we need to pass the InstallConfig here.

        try {
            Core.install(this.getApplication(),
                    // The Api Key for your app.
                    getString(com.welmevel.sup.android.common.R.string.helpshift_api_key),
                    // The domain name for your company without the .helpshift.com part.
                    getString(com.welmevel.sup.android.common.R.string.helpshift_domain),
                    // The unique platform ID for your app that is issued to you by Helpshift.
                    getString(com.welmevel.sup.android.common.R.string.helpshift_app_id),
                    // install config.
                    installConfig);

            // A forced language from resources is applied right after install.
            // gatherAndSetSupportLanguage may later override it with the client's language.
            setSupportLanguage(appContext.getResourceProvider().getForcedSupportLanguageShort());

        } catch (InstallException exception) {
            recordException(exception);
        }
    }

    /**
     * A null or empty value leaves the SDK language unchanged.
     */
    private void setSupportLanguage(String forcedLanguage) {
        if (!Strings.isNullOrEmpty(forcedLanguage)) {
            Core.setSDKLanguage(forcedLanguage);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        appContext.getLogger().i(DEBUG_TAG, "---------------- onConfigurationChanged ----------------");
        super.onConfigurationChanged(newConfig);

        // The super call runs first; a null configuration then only skips the orientation logging.
        if (newConfig == null) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            appContext.getLogger().i(DEBUG_TAG, "Orientation Change: Landscape");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            appContext.getLogger().i(DEBUG_TAG, "Orientation Change: Portrait");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        appContext.getLogger().i(DEBUG_TAG, "---------------- onStart ----------------");
        appContext.getSupNotificationManager().onStart();
        appContext.getSupWebViewManager().onStart();
        appContext.getSupAnalytics().onStart();
        appContext.getSoundManager().onStart();
        appContext.getSupPurchaseManager().onStart();

        setInBackground(false);
    }

    @Override
    protected void onStop() {
        appContext.getLogger().i(DEBUG_TAG, "---------------- onStop ----------------");
        appContext.getSupWebViewManager().onStop();
        appContext.getSupNotificationManager().onStop();
        appContext.getSupAnalytics().onStop();
        appContext.getSoundManager().onStop();
        appContext.getSupPurchaseManager().onStop();

        setInBackground(true);
        super.onStop();
    }

    /**
     * Tears the web view down, records the crash logger's last action for the previous session,
     * then builds a fresh web view, in that order.
     */
    public void restartMainWebView() {
        appContext.getSupWebViewManager().cleanupMainWebView();
        appContext.getSupAnalytics().getCrashLogger().updateLastActionOnPreviousSession();
        appContext.getSupWebViewManager().setupMainWebView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        appContext.getLogger().i(DEBUG_TAG, "onNewIntent");
        super.onNewIntent(intent);
        // A deep link takes precedence; notification handling runs only when the intent carries no
        // data URI.
        if (HandleDeepLink(intent)) {
            appContext.getSupWebViewManager().loadURLWithDeepLinkToWebView();
        } else if (appContext.getSupNotificationManager().isOpenedFromNotification(intent)) {
            appContext.getSupNotificationManager().onNotificationClicked(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        appContext.getSupWebViewManager().onWindowFocusChanged(hasFocus);

        // Re-apply the system UI flags on every focus change.
        getWindow().getDecorView().setSystemUiVisibility(removeNavBarFlags);

        // Each focus gain is logged as an open and each loss as a close, so one session can log
        // several of each.
        if (hasFocus) {
            appContext.getSupAnalytics().logOpenAction();
        } else {
            appContext.getSupAnalytics().logCloseAction();
        }
    }

    @Override
    protected void onPause() {
        appContext.getLogger().i(DEBUG_TAG, "---------------- onPause ----------------");
        appContext.getSupWebViewManager().onPause();
        appContext.getSupAnalytics().onPause();

        setInBackground(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        appContext.getLogger().i(DEBUG_TAG, "---------------- onResume ----------------");
        super.onResume();
        appContext.getSupAnalytics().onResume();
        appContext.getSupNotificationManager().RemoveAllNotifications();
        appContext.getSupWebViewManager().onResume();
        appContext.getSoundManager().onResume();
        appContext.getSupPurchaseManager().onResume();

        setInBackground(false);
    }

    @Override
    protected void onDestroy() {
        appContext.getLogger().i(DEBUG_TAG, "---------------- onDestroy ----------------");
        appContext.getSupAnalytics().onDestroy();
        appContext.getSupWebViewManager().onDestroy();
        appContext.getSupPurchaseManager().onDestroy();
        appContext.getSupSSOManager().onDestroy();
        appContext.getSoundManager().onDestroy();

        executorService.shutdownNow();

        setInBackground(true);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are always consumed here and handed to the web view manager, so the
        // framework's default finish never happens. Other keys go to the superclass.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            appContext.getSupWebViewManager().onBackKeyDown();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both managers receive every result and must ignore request codes that are not theirs.
        appContext.getSupSSOManager().onActivityResult(requestCode,resultCode,data);
        appContext.getSupPurchaseManager().onActivityResult(requestCode, resultCode, data);
    }

    private void setupUncaughtExceptionHandler() {
	    // The previous handler is captured so the platform's normal crash handling still runs
	    // after the exception has been forwarded or recorded.
	    final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // recordException runs only when the web client could not take the exception.
            if(!handleException(e)) {
                recordException(e);
            }
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(t, e);
            }

        });
    }

    /**
     * Returns true only when the JavaScript bridge exists and its client has reported ready; the
     * exception is then passed to the page.
     */
    public boolean handleException(Throwable e) {
        SupJavascriptInterface jsInterface = appContext.getJsInterface();
        if (jsInterface != null && jsInterface.isClientReady) {
            jsInterface.onJavaException(e);
            return true;
        }
        return false;
    }

    /**
     * Subclass reporting hook, called for uncaught exceptions, support SDK install failures,
     * client-language parsing errors, URL building errors and support-config parse errors.
     */
    public abstract void recordException(Throwable exception);

    public abstract void recordException(String message, Throwable exception);

    public abstract void recordErrorMessage(String message);

    /**
     * Called once the web client reports ready. Owned purchases are consumed only at this point,
     * after the page can react to them.
     */
    public void onClientReady(String gameId) {
        appContext.getSupWebViewManager().onClientReady(gameId);
        appContext.getSupPurchaseManager().tryToConsumeOwnedProducts();
        appContext.getSupNotificationManager().onClientReady();
        gatherAndSetSupportLanguage();
    }

    private void gatherAndSetSupportLanguage() {
        // The language arrives asynchronously as JSON, e.g. {"language":"de"} sets the SDK
        // language to "de". A missing key or malformed JSON raises a RuntimeException, which is
        // recorded.
        appContext.getJsInterface().getClientLanguage((clientLanguageJSON) ->
        {
            try {
                appContext.getLogger().i(DEBUG_TAG, "Client Language json: " + clientLanguageJSON);
                JsonElement clientLanguageAsJSON = new Gson().fromJson(clientLanguageJSON, JsonElement.class);
                String clientLanguage = clientLanguageAsJSON.getAsJsonObject().get("language").getAsString();
                setSupportLanguage(clientLanguage);
            } catch (RuntimeException e) {
                recordException(e);
            }
        });
    }

    public void openExternalURL(String url) {
        // Uri.parse accepts any string; what opens depends on which installed app handles
        // ACTION_VIEW for that URI.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Returns true only when the intent carries a data URI. Parameters are first reset to "", so
     * an intent without data clears those left over from an earlier link.
     */
    public boolean HandleDeepLink(Intent intent) {
        appContext.getSupWebViewManager().setDeepLinkParameters("");
        try {
            // An install that came from a Facebook ad link gets that link's query later, and the
            // web view is reloaded with it.
            AppLinkData.fetchDeferredAppLinkData(this, appLinkData -> {
                if (appLinkData != null) {
                    // Prefixing "&" lets the query be appended to a URL that already has
                    // parameters, e.g. "a=1&b=2" becomes "&a=1&b=2".
                    String encodedQuery = appLinkData.getTargetUri().getEncodedQuery();
                    Map<String, Object> eventValue = new HashMap<>();
                    eventValue.put("deeplink", encodedQuery);

                    appContext.getSupAnalytics().logEvent("bl_fb_deferred_link", eventValue);
                    appContext.getLogger().i(DEBUG_TAG, "onDeferredAppLinkDataFetched: " + appLinkData.getTargetUri());
                    appContext.getSupWebViewManager().onDeepLinkReceived("&" + encodedQuery);
                }
            });
            // The deferred lookup above runs asynchronously, so the intent's own data is read and
            // returned without waiting for it.
            String action = intent.getAction();
            Uri targetUri = intent.getData();

            appContext.getLogger().i(DEBUG_TAG, "opening intent action: " + action);
            appContext.getLogger().i(DEBUG_TAG, "opening intent targetUri: " + targetUri);

            if (targetUri != null) {
                handleSpecialParameter(targetUri);
                // A URI with no query sets "", otherwise "&" plus the still-encoded query.
                appContext.getSupWebViewManager().setDeepLinkParameters(targetUri.getEncodedQuery() == null ? "" : "&" + targetUri.getEncodedQuery());

                return true;
            }

        } catch (Exception e) {
            // Any failure here is recorded and the method returns false, so onNewIntent falls
            // through to notification handling.
            recordException("deep linking error ", e);
        }

        return false;
    }

    // This snippet handles hiding the operating system's navigation bar.
    public void RemoveSoftNavigationBar() {
        // This snippet hides the system bars.
        getWindow().getDecorView().setSystemUiVisibility(removeNavBarFlags);
        // The listener re-applies removeNavBarFlags whenever the system clears the fullscreen bit,
        // e.g. after a swipe reveals the bars.
        final View decorView = getWindow().getDecorView();

        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // The system bars became visible again; hide them.
                            decorView.setSystemUiVisibility(removeNavBarFlags);
                        }
                    }
                });
    }

    /**
     * Returns early on a URI with no query, so customBaseURL and machine then keep their values
     * from an earlier link.
     */
    private void handleSpecialParameter(Uri myUri) {

        if (myUri.getEncodedQuery() == null) {
            return;
        }

        // Cleared before the check, so a link without an allowed customBaseURL falls back to the
        // resource web URL.
        customBaseURL = null;
        Set<String> parameters = myUri.getQueryParameterNames();
        if (parameters.contains("customBaseURL")) {
            // getQueryParameter has decoded it; the page and its bridge are served only from the
            // hosts (and their subdomains) listed in custom_base_url_hosts
            String requestedBaseURL = myUri.getQueryParameter("customBaseURL");
            String host = Uri.parse(requestedBaseURL).getHost();
            for (String trustedHost : getResources().getStringArray(R.array.custom_base_url_hosts)) {
                // Matches the host exactly or as a subdomain. If the list held example.com, then
                // a.example.com passes, but badexample.com fails because of the leading dot. The
                // loop does not stop at the first match; every match assigns the same value.
                if (host != null && (host.equals(trustedHost) || host.endsWith("." + trustedHost))) {
                    customBaseURL = requestedBaseURL;
                }
            }
        }

        if (customBaseURL != null) {
            appContext.getLogger().i(DEBUG_TAG, "base url replaced with : " + customBaseURL);
        }

        // Any env value other than beta, rc or alpha, or no env at all, keeps RELEASE. The
        // comparison ignores case, so env=Beta gives BETA.
        ProductionEnvironment productionEnvironment = ProductionEnvironment.RELEASE;
        if (parameters.contains("env")) {
            String environementName = myUri.getQueryParameter("env").toLowerCase();
            switch (environementName) {
                case "beta":
                    productionEnvironment = ProductionEnvironment.BETA;
                    break;
                case "rc":
                    productionEnvironment = ProductionEnvironment.RC;
                    break;
                case "alpha":
                    productionEnvironment = ProductionEnvironment.ALPHA;
                    break;
            }
        }

        String taskId = null;
        if (parameters.contains("taskID")) {
            taskId = myUri.getQueryParameter("taskID").toLowerCase();
        }

        // Rebuilt on every link that has a query, even one with neither env nor taskID, which
        // gives RELEASE with a null task id.
        machine = new ProductionMachine(productionEnvironment, taskId);
    }


    /**
     * Picks the custom or resource URL, then, if a machine exists, replaces every literal "www"
     * with the machine's domain. It then appends source and, when set, the fixed referrer as "r".
     * On a URISyntaxException the URL is returned without the added parameters.
     */
    public String getBaseURL() {
        String requiredURL;
        if (machine == null) {
            requiredURL = getRequiredUrl();
        } else {
            // String.replace substitutes every occurrence of "www", not only the host prefix.
            requiredURL = getRequiredUrl().replace("www", machine.buildProductionMachineDomain(this));
        }

        try {
            Map<String, String> additionalParameters = new HashMap<>();
            additionalParameters.put("source", appContext.getResourceProvider().getSource());
            String fixedReferrer = appContext.getResourceProvider().getFixedReferrer();
            if (!Strings.isNullOrEmpty(fixedReferrer)) {
                additionalParameters.put("r", fixedReferrer);
            }

            requiredURL = appContext.getUtils().addQueryParameters(requiredURL, additionalParameters);
        } catch (URISyntaxException e) {
            recordException(e);
        }
        return requiredURL;
    }

    private String getRequiredUrl() {
        return shouldUseCustomBaseURL() ? getCustomBaseURL() : appContext.getResourceProvider().getWebURL();
    }

    private boolean shouldUseCustomBaseURL() {
        return customBaseURL != null;
    }

    private String getCustomBaseURL() {
        return customBaseURL;
    }

    public String getDeepLinkParameters() {
        return appContext.getSupWebViewManager().getDeepLinkParameters();
    }

    public void postURLLoad(String url) {
        appContext.getSupWebViewManager().postURLLoad(url);
    }

    public abstract BillingService createBillingService(final SupJavascriptInterface jsInterface, final SupLogger logger);
    public abstract void openAppReview();

    /**
     * Passes the offers straight to the JavaScript bridge.
     */
    public void onNativeOffersReceived(List<JSONObject> offers) {
        appContext.getJsInterface().onNativeOffersReceived(offers);
    }

    /**
     * Must set appContext; see onCreate.
     */
    abstract void initialize();

    public void shareSimpleMessage(String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        // Wrapped in a chooser titled "Share via", so the user picks the receiving app each time.
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    // Hook for overriding, for example with a special userAgent ending.
    String applyMobileServiceSpecificUserAgentAdjustments(String userAgent) {
        return userAgent;
    }

    /**
     * Read by code outside this class; see the field comment for when it changes.
     */
    public boolean isInBackground() {
        return isInBackground;
    }

    public void setInBackground(boolean inBackground) {
        isInBackground = inBackground;
    }

    /**
     * Used both to decide whether onCreate installs the SDK and to make openFAQ and
     * openLiveSupportChat return without doing anything.
     */
    public boolean hasNativeUserSupportSystem() {
        String helpShiftAPIKey = getString(com.welmevel.sup.android.common.R.string.helpshift_api_key);
        return !Strings.isNullOrEmpty(helpShiftAPIKey);
    }

    public void openFAQ(String helpshiftIssueParams) {
        if(!hasNativeUserSupportSystem()) {
            return;
        }

        ApiConfig supportConfig = generateSupportConfig(helpshiftIssueParams);
        Support.showFAQs(this, supportConfig);
    }

    public void openLiveSupportChat(String helpshiftIssueParams){
        if(!hasNativeUserSupportSystem()) {
            return;
        }

        ApiConfig supportConfig = generateSupportConfig(helpshiftIssueParams);
        Support.showConversation(this, supportConfig);
    }

    /**
     * Parses the parameter JSON. When "hasArbitraryTypes" is true, metadata and custom fields are
     * taken from the "meta" and "custom" entries of the map that buildHelpShiftParams builds.
     * Otherwise two helpers read the same string. If the JSON cannot be parsed, the error is
     * recorded and a config with only the info screen enabled is returned.
     */
    public ApiConfig generateSupportConfig(String helpshiftIssueParams) {
        try {
            appContext.getLogger().d(DEBUG_TAG + "_HelpshiftParams", helpshiftIssueParams);
            SupportChatUtils supportChatUtils = appContext.getSupportChatUtils();
            JSONObject json = new JSONObject(helpshiftIssueParams);

            if (json.has("hasArbitraryTypes") && json.getBoolean("hasArbitraryTypes")) {
                Map<String, Object> helpshiftParams = supportChatUtils.buildHelpShiftParams(helpshiftIssueParams);
                // The casts assume buildHelpShiftParams stores maps under "meta" and "custom"; any
                // other type there throws a ClassCastException.
                return new ApiConfig.Builder()
                        .setShowConversationInfoScreen(true)
                        .setCustomMetadata(new Metadata((Map<String, Object>) helpshiftParams.get("meta")))
                        .setCustomIssueFields((Map<String, Object>)helpshiftParams.get("custom"))
                        .build();
            } else {
                return new ApiConfig.Builder()
                        .setShowConversationInfoScreen(true)
                        .setCustomMetadata(supportChatUtils.buildMetadataFromJsonString(helpshiftIssueParams))
                        .setCustomIssueFields(supportChatUtils.buildCustomIssueFieldsFromJsonString(helpshiftIssueParams))
                        .build();
            }

        } catch (JSONException e) {
            recordException(e);
        }
        // Reached only after a JSONException, since both branches above return.
        return  new ApiConfig.Builder()
                .setShowConversationInfoScreen(true)
                .build();
    }
}
