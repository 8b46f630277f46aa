/*
 * Collects device and app details into a shared string map and passes analytics events on to the
 * SupAppsFlyer, SupFacebookLogger and SupFirebaseAnalytics wrappers. getInstance keeps one
 * instance per MainActivity. It rebuilds that instance, along with the static crash logger,
 * whenever MainActivity.getInstance returns a different activity. Onboarding events are copied
 * together with the shared map into an entry sent to the "log" API, but only during the first two
 * days after the first open.
 */
package com.welmevel.sup;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welmevel.sup.util.SupCrashLogger;

import java.util.HashMap;
import java.util.Map;

public class SupAnalytics {
    private static final String DEBUG_TAG = "Welmevel";
    /**
     * Static, yet replaced by every constructor call, so each rebuild of the singleton starts a
     * fresh crash logger.
     */
    private static SupCrashLogger crashLogger;

    private MainActivity activity;
    private static SupAnalytics instance = null;
    /**
     * Comparing with MainActivity.getInstance means a recreated activity gets a new instance. That
     * new instance collects device info again and sends deep link data again.
     */
    public static SupAnalytics getInstance(){
        if(instance == null || instance.activity != MainActivity.getInstance()){
            instance = new SupAnalytics(MainActivity.getInstance());
        }
        return instance;
    }

    public SupCrashLogger getCrashLogger(){
        return crashLogger;
    }

    private SupAppsFlyer supAppsFlyer = null;
    private SupFacebookLogger supFacebookLogger = null;
    private SupFirebaseAnalytics supFirebaseAnalytics = null;

    private Map<String, String> analyticsData = new HashMap<String,String>();
    public Map<String, String> getAnalyticsData() {
        return analyticsData;
    }

    /**
     * Two days: 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, which fits in an int.
     */
    static private final Integer MAX_ONBOARD_LOG_TIME_MILLIS = 2 * 24 * 60 * 60 * 1000;

    /**
     * The three wrappers are created before collectDeviceInfo and sendDeepLinkData run, and
     * sendDeepLinkData relies on the SupAppsFlyer wrapper already existing.
     */
    private SupAnalytics(MainActivity activity){
        this.activity = activity;
        supAppsFlyer = new SupAppsFlyer(this.activity);
        supFacebookLogger = new SupFacebookLogger(this.activity);
        supFirebaseAnalytics = new SupFirebaseAnalytics(this.activity);
        crashLogger = new SupCrashLogger();
        collectDeviceInfo();
        sendDeepLinkData();
    }

    /**
     * Fills analyticsData with string values, and networkType stays empty until setNetworkType
     * replaces it. densityDpi is density times 160, cut to an int and then widened, so a density
     * of 2.75 is stored as "440.0". totalMemory stays 0 if the activity service is unavailable.
     */
    private void collectDeviceInfo(){

        String cpuType = "";
        try {
            // SUPPORTED_ABIS lists the preferred ABI first; an empty array leaves cpu as "".
            if (Build.SUPPORTED_ABIS.length > 0) {
                cpuType = Build.SUPPORTED_ABIS[0];
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "cpu type is missing");
            e.printStackTrace();
        }
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        double dens = (int) (dm.density * DisplayMetrics.DENSITY_DEFAULT);

        ActivityManager activityManager = (ActivityManager) this.activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        if(activityManager!=null){
            activityManager.getMemoryInfo(mi);
        }

        Log.i(DEBUG_TAG, "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
        putAnalyticsData("source", "android-app");
        putAnalyticsData("firstOpenTime", "" + SupUserPreferences.getInstance().getFirstOpenTime());
        putAnalyticsData("blUID", SupUserPreferences.getInstance().getBLUniqueID());
        putAnalyticsData("manufacturer", Build.MANUFACTURER);
        putAnalyticsData("model", Build.MODEL);
        putAnalyticsData("brand", Build.BRAND);
        putAnalyticsData("hardware", Build.HARDWARE);

        putAnalyticsData("cpu", cpuType);

        putAnalyticsData("osVersion", Build.VERSION.RELEASE);
        putAnalyticsData("osSdkVersion", "" + Build.VERSION.SDK_INT);

        putAnalyticsData("resX", "" + width);
        putAnalyticsData("resY", "" + height);

        putAnalyticsData("densityDpi", "" + dens);

        putAnalyticsData("networkType", "");

        putAnalyticsData("totalMemory", String.valueOf(mi.totalMem));

        putAnalyticsData("appVersion", BuildConfig.VERSION_NAME);
        Log.i(DEBUG_TAG, "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
    }

    private void putAnalyticsData(String name, String value){
        Log.i(DEBUG_TAG, name + ": " + value);
        analyticsData.put(name, value);
    }

    public void setNetworkType(String networkType){
        putAnalyticsData("networkType", networkType);
    }

    private void sendDeepLinkData(){
        supAppsFlyer.sendDeepLinkData();
    }


    public void logEvent(String eventName, Map<String, Object> eventValue){
        supAppsFlyer.logEvent(eventName, eventValue);
    }
    public void logEvent(String eventName, Bundle eventValue){
        supAppsFlyer.logEvent(eventName, eventValue);
    }

    /**
     * Both arguments must be non-empty, since each is capitalized through substring(0, 1). For
     * example, "login" and "success" give the onboarding event appSSOStepLoginSuccess.
     */
    public void logRegistrationStep(String action, String result){
        String capitalizedAction = action.substring(0, 1).toUpperCase() + action.substring(1);
        String capitalizedResult = result.substring(0, 1).toUpperCase() + result.substring(1);
        getInstance().logOnboardingEvent("appSSOStep" + capitalizedAction + capitalizedResult, "onboardRegister");
        supAppsFlyer.logRegistrationStep(action, result);
    }

    public void logRegistration(String method){
        getInstance().logOnboardingEvent("appRegistration", "onboardRegister");
        supAppsFlyer.logRegistration(method);
        supFacebookLogger.logRegistration(method);
        supFirebaseAnalytics.logRegistration(method);
    }

    public void logPurchase(Float price, String currency, String itemId){
        getInstance().logOnboardingEvent("appPurchase", "shop");
        supAppsFlyer.logPurchase(price, currency, itemId);
    }

    public void logTutorialEvent(String tutorialEvent){
        supAppsFlyer.logTutorialEvent(tutorialEvent);
    }

    public void logPNOpening(String jsonPayloadString){
        logOnboardingEvent("appOpenPN", "pnInteraction");
        supAppsFlyer.logPNOpening(jsonPayloadString);
    }

    public void logShopOpen(){
        getInstance().logOnboardingEvent("appOpenShop", "shop");
        supAppsFlyer.logEvent("bl_shop_open");
    }

    /**
     * Dropped silently once more than two days have passed since the first open time. Otherwise a
     * copy of analyticsData gains eventName and eventType and is sent under the ultonboarding
     * index; the copy leaves the shared map untouched.
     */
    public void logOnboardingEvent(String eventName, String eventType){
        if(System.currentTimeMillis() > SupUserPreferences.getInstance().getFirstOpenTime() + MAX_ONBOARD_LOG_TIME_MILLIS)
            return;
        Map<String, String> data = new HashMap<>(getAnalyticsData());
        data.put("eventName", eventName);
        data.put("eventType", eventType);
        getInstance().logElasticEntry("ultonboarding", data);
    }

    /**
     * Keys from data are copied after "index", so a data key named index overrides eventIndex. The
     * entry is serialized to a JSON string and sent as the "json" field of a "log" request with
     * logFormat elasticEntry.
     */
    public void logElasticEntry(String eventIndex, Map<String, String> data){
        Map<String, String> elasticEntry = new HashMap<String, String>();
        elasticEntry.put("index", eventIndex);
        if(data != null){
            for(String s: data.keySet()){
                elasticEntry.put(s, data.get(s));
            }
        }
        Map<String, String> apiRequestJSON = new HashMap<String, String>();
        apiRequestJSON.put("logFormat", "elasticEntry");
        apiRequestJSON.put("json", SupUtils.mapToJsonString(elasticEntry));

        SupUtils.sendApiRequest("log",  apiRequestJSON);
    }

}
