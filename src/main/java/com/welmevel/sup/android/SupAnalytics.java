/*
 * Gathers a device and install profile once, at construction, and fans analytics calls out to
 * SupAppsFlyer, SupFirebaseAnalytics and a server log endpoint. The constructor builds the
 * trackers and initializes SupAppsFlyer. It starts SupAppsFlyer at once only when isDidomiEnabled
 * is false; otherwise onConsentUpdate starts or stops it. The profile in analyticsData is copied
 * into each onboarding entry, which logElasticEntry sends as a JSON "log" request through the
 * activity's utils. Lifecycle callbacks store the last open or close action in the crash logger.
 */
package com.welmevel.sup.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.welmevel.sup.android.util.SupCrashLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SupAnalytics implements ConsentUpdateWaiter {

    private static final String DEBUG_TAG = SupAnalytics.class.getName();
    /**
     * This field is static but assigned in the constructor, so each new instance replaces the
     * logger that all instances see.
     */
    private static SupCrashLogger crashLogger;
    private final SupMainActivity activity;
    private final SupUserPreferences supUserPreferences;
    private final SupEnvSettings supEnvSettings;
    private final SupResourceProvider supResourceProvider;
    private final Map<String, String> analyticsData = new HashMap<>();
    private final SupLogger logger;
    private final SupUtils utils;

    private final SupAppsFlyer supAppsFlyer;

    private final SupFirebaseAnalytics supFirebaseAnalytics;

    private final SupCleverTap supCleverTap;
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, well inside int range.
     */
    private static final Integer MAX_ONBOARD_LOG_TIME_MILLIS = 1000 * 60 * 60 * 24 * 2; // two days

    /**
     * Two resource provider parameters are taken: supResourceProvider serves this class, while
     * resourceProvider is passed only to SupAppsFlyer. collectDeviceInfo runs last, after the
     * trackers exist, and it reads the window's display.
     */
    public SupAnalytics(SupMainActivity activity, SupResourceProvider supResourceProvider, SupEnvSettings supEnvSettings, SupUserPreferences supUserPreferences, SupLogger logger, SupUtils utils, SupResourceProvider resourceProvider, SupCleverTap supCleverTap) {
        this.activity = activity;
        this.supResourceProvider = supResourceProvider;
        this.supEnvSettings = supEnvSettings;
        this.supUserPreferences = supUserPreferences;
        this.logger = logger;
        this.utils = utils;
        this.supCleverTap = supCleverTap;

        supAppsFlyer = new SupAppsFlyer(activity, supUserPreferences, supResourceProvider.getAppsflyerOnelinkCustomDomain(), logger, utils, resourceProvider);
        supFirebaseAnalytics = new SupFirebaseAnalytics(activity);
        crashLogger = new SupCrashLogger(activity, logger, supUserPreferences);

        // initialize always runs, but start is held back when isDidomiEnabled is true. In that
        // case onConsentUpdate starts tracking once consent is known.
        supAppsFlyer.initialize();

        if (!supResourceProvider.isDidomiEnabled()) {
            supAppsFlyer.start();
        }

        collectDeviceInfo();
    }

    public SupCrashLogger getCrashLogger() {
        return crashLogger;
    }

    /**
     * Returns the live map, not a copy. logOnboardingEvent copies it before adding event fields,
     * so the profile itself stays unchanged.
     */
    public Map<String, String> getAnalyticsData() {
        return analyticsData;
    }

    private void collectDeviceInfo() {

        // Stays empty when the device lists no ABIs. A RuntimeException here is reported, and the
        // profile keeps the empty value.
        String cpuType = "";
        try {
            if (Build.SUPPORTED_ABIS.length > 0) {
                cpuType = Build.SUPPORTED_ABIS[0];
            }
        } catch (RuntimeException ex) {
            activity.recordException("cpu type is missing", ex);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int xRes = metrics.widthPixels;
        int yRes = metrics.heightPixels;
        // Density is a scale factor times 160, truncated to int and then widened to double, so a
        // factor of 2.75 is logged as "440.0".
        double deviceDensity = ((int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT));

        // total memory
        ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // If the ActivityManager is null, mi is never filled, and its unfilled fields are reported
        // as the memory values.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(mi);
        }

        String DIVIDER = "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM";
        logger.i(DEBUG_TAG, DIVIDER);
        putAnalyticsData("source", supEnvSettings.getSource());
        // Stored as a decimal string. logOnboardingEvent reads the numeric value from preferences,
        // not this copy.
        putAnalyticsData("firstOpenTime", supUserPreferences.getFirstOpenTime() + "");
        putAnalyticsData("blUID", supUserPreferences.getBLUniqueID());
        putAnalyticsData("udid", supResourceProvider.getUDID());
        putAnalyticsData("manufacturer", Build.MANUFACTURER);
        putAnalyticsData("model", Build.MODEL);
        putAnalyticsData("brand", Build.BRAND);
        putAnalyticsData("hardware", Build.HARDWARE);
        putAnalyticsData("cpu", cpuType);
        putAnalyticsData("osVersion", Build.VERSION.RELEASE);
        putAnalyticsData("osSdkVersion", Build.VERSION.SDK_INT + "");
        putAnalyticsData("resX", "" + xRes);
        putAnalyticsData("resY", "" + yRes);
        putAnalyticsData("densityDpi", "" + deviceDensity);
        putAnalyticsData("networkType", utils.getActiveNetworkType(activity));
        putAnalyticsData("totalMemory", String.valueOf(mi.totalMem));
        putAnalyticsData("availableMemory", String.valueOf(mi.availMem));
        putAnalyticsData("appVersion", utils.stringValueOf(supResourceProvider.getBuildConfig().get("VERSION_NAME")));
        logger.i(DEBUG_TAG, DIVIDER);
    }

    /**
     * Logs each key and value before storing them; a repeated key overwrites the earlier value.
     */
    private void putAnalyticsData(String key, String value) {
        logger.i(DEBUG_TAG, key + ": " + value);
        analyticsData.put(key, value);
    }

    @Override
    public void onAgeVerificationUpdate(@NonNull AgeVerificationResult verificationResult) {

    }

    @Override
    public void onConsentUpdate(@NonNull Set<String> enabled, @NonNull Set<String> disabled) {
        // Only the enabled set decides. Any vendor id whose lowercase form contains "appsflyer"
        // starts tracking; for example, "AppsFlyer-SDK" matches. An enabled set without such an id
        // stops tracking, even when that vendor appears in neither set.
        boolean containsAppsflyer = enabled.stream().anyMatch(vendorId -> vendorId.toLowerCase().contains("appsflyer"));
        if (containsAppsflyer) {
            supAppsFlyer.start();
        } else {
            supAppsFlyer.stop();
        }
        logger.d(DEBUG_TAG, "Didomi | onConsentUpdate | containsAppsflyer: " + containsAppsflyer);
    }

    public void logEvent(String event, Map<String, Object> eventValues) {
        supAppsFlyer.logEvent(event, eventValues);
    }

    public void logRegistrationStep(String method, String step) {
        // Upper-cases the first character of each part, so method "google" with step "start" gives
        // "appSSOStepGoogleStart". Both must be non-empty, because substring(0, 1) throws on an
        // empty string.
        String methodCapitalized = method.substring(0, 1).toUpperCase() + method.substring(1);
        String stepCapitalized = step.substring(0, 1).toUpperCase() + step.substring(1);
        logOnboardingEvent("appSSOStep" + methodCapitalized + stepCapitalized, "onboardRegister");
        // SupAppsFlyer takes the step before the method, the reverse of this method's parameter
        // order.
        supAppsFlyer.logRegistrationStep(step, method);
    }

    public void logRegistration(String method) {
        logOnboardingEvent("appRegistration", "onboardRegister");
        supAppsFlyer.logRegistration(method);
        supFirebaseAnalytics.logRegistration(method);
    }

    public void logPurchase(float price, String currencyCode, String productId) {
        logOnboardingEvent("appPurchase", "shop");
        supAppsFlyer.logPurchase(price, currencyCode, productId);
    }

    public void logTutorialEvent(String description) {
        supAppsFlyer.logTutorialEvent(description);
    }

    public void logPNOpening(String eventKey) {
        supAppsFlyer.logPNOpening(eventKey);
    }

    /**
     * A prediction that came true for this user, sent to AppsFlyer as an event of that name.
     */
    public void logPredictionEvent(String eventName) {
        supAppsFlyer.logEvent(eventName);
    }

    public void logShopOpen() {
        logOnboardingEvent("appOpenShop", "shop");
        supAppsFlyer.logEvent("bl_shop_open");
    }

    public void logOnboardingEvent(String eventName, String eventCategory) {
        // Onboarding entries stop two days after first open. With firstOpenTime 1,000,000 ms, a
        // call at 173,800,000 ms still logs, and one at 173,800,001 ms returns early.
        if (System.currentTimeMillis() > supUserPreferences.getFirstOpenTime() + MAX_ONBOARD_LOG_TIME_MILLIS) {
            return;
        }
        // Copies the profile so that eventName and eventType are added to this entry only.
        Map<String, String> data = new HashMap<>(getAnalyticsData());
        data.put("eventName", eventName);
        data.put("eventType", eventCategory);
        logElasticEntry("ultonboarding", data);
    }

    public void logElasticEntry(String index, Map<String, String> logDataFields) {
        // index goes in first, so a field named "index" in logDataFields overwrites it. A null map
        // sends only the index.
        HashMap<String, String> logData = new HashMap<>();
        logData.put("index", index);
        if (logDataFields != null) {
            for (String currentKey : logDataFields.keySet()) {
                logData.put(currentKey, logDataFields.get(currentKey));
            }
        }
        // The whole entry travels as one JSON string under "json", tagged with logFormat
        // elasticEntry, through a "log" API request.
        HashMap<String, String> pars = new HashMap<>();
        pars.put("logFormat", "elasticEntry");
        pars.put("json", activity.appContext.getUtils().mapToJsonString(logData));
        activity.appContext.getUtils().sendApiRequest(activity, "log", pars);
    }

    public void setUserData(UserData userData) {
        supFirebaseAnalytics.setUserData(userData);
    }

    public void logOpenAction() {
        // Each call overwrites the saved action, so the crash logger keeps only the latest open or
        // close.
        getCrashLogger().saveLastAction("open");
    }

    public void logCloseAction() {
        getCrashLogger().saveLastAction("close");
    }

    /**
     * onStart and onResume both mark the app as open, while onPause, onStop and onDestroy mark it
     * as closed. The stored value therefore reflects the last lifecycle step reached.
     */
    public void onStart() {
        logOpenAction();
    }

    public void onResume() {
        logOpenAction();
    }

    public void onPause() {
        logCloseAction();
    }

    public void onStop() {
        logCloseAction();
    }

    public void onDestroy() {
        logCloseAction();
    }
}
