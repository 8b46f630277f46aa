/*
 * Drives the AppsFlyer SDK for the main activity: initialize registers the dev key, conversion
 * listener and OneLink domain, and it must run before start, while start and stop switch tracking
 * on and off. The logEvent overloads all reach trackEvent with a map of values, and the helpers
 * build registration, purchase, tutorial and push-opening events on top of them. Purchases also
 * update a stored purchase count to fire milestone events. Install conversion data from the
 * listener is kept in a static map shared across the process.
 */
package com.welmevel.sup.android;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SupAppsFlyer {

    private static final String DEBUG_TAG = "Welmevel";
    /**
     * Static and replaced on each conversion callback; null until install conversion data arrives.
     */
    static public Map<String, String> conversionData;
    private SupMainActivity activity;
    private AppsFlyerLib appsFlyerLib;
    private final SupUserPreferences supUserPreferences;
    private final String onelinkCustomDomain;
    private final SupResourceProvider resourceProvider;

    /**
     * AppsFlyerLib.getInstance returns the SDK's shared instance, so every SupAppsFlyer object
     * drives one tracker.
     */
    SupAppsFlyer (SupMainActivity activity, SupUserPreferences supUserPreferences, String onelinkCustomDomain, SupLogger logger, SupUtils utils, SupResourceProvider resourceProvider) {
        this.activity = activity;
        this.appsFlyerLib = AppsFlyerLib.getInstance();
        this.supUserPreferences = supUserPreferences;
        this.onelinkCustomDomain = onelinkCustomDomain;
        this.resourceProvider = resourceProvider;
    }

    /**
     * Sets the SDK up without starting it, so that start can wait for the user's consent.
     */
    public void initialize () {

        appsFlyerLib.init(resourceProvider.getAppsflyerDevKey(), conversionDataListener, activity.getApplicationContext());
        appsFlyerLib.setOneLinkCustomDomain(onelinkCustomDomain);
    }

    public void start () {
        // Clearing the stopped flag first lets start resume tracking after an earlier stop.
        appsFlyerLib.stopTracking(false, activity.getApplicationContext());
        appsFlyerLib.startTracking( activity.getApplication() );
    }

    public void stop () {
        appsFlyerLib.stopTracking(true, activity.getApplicationContext());
    }

    public void sendDeepLinkData () {
        appsFlyerLib.sendDeepLinkData(activity);
    }

    public void logEvent(String eventName) {
        // An empty map is sent, so the event carries no values.
        HashMap<String, Object> eventValue = new HashMap<String, Object>();
        appsFlyerLib.trackEvent(activity.getApplicationContext(), eventName, eventValue);
    }

    /**
     * Log event with generic singular identifier
     * @param eventName  Name of the event
     * @param eventValue Event values
     */
    public void logEvent(String eventName, Map<String, Object> eventValue) {
        appsFlyerLib.trackEvent(activity.getApplicationContext(), eventName, eventValue);
    }

    public void logEvent(String eventName, Bundle eventValue) {
        // Copies every Bundle entry into a map because trackEvent takes a Map; values keep their
        // original types.
        Set<String> eventKeys = eventValue.keySet();
        Map<String, Object> eventValueMap = new HashMap<String, Object>();

        for (String eventKey : eventKeys) {
            eventValueMap.put(eventKey, eventValue.get(eventKey));
        }

        appsFlyerLib.trackEvent(activity.getApplicationContext(), eventName, eventValueMap);
    }

    public void logRegistration (String registrationMethod) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // A null method leaves the map empty rather than sending a null value.
        if (registrationMethod != null) {
            eventValue.put(AFInAppEventParameterName.REGSITRATION_METHOD, registrationMethod);
        }

        logEvent(AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
    }

    public void logRegistrationStep (String regStep, String regMethod) {
        Map<String, Object> eventValue = new HashMap<>();
        // Both values are put even when null, unlike in logRegistration.
        eventValue.put("reg_step", regStep);
        eventValue.put("reg_method", regMethod);

        logEvent("bl_reg_step", eventValue);
    }

    public void logPurchase (Float revenue, String currencyId, String productId) {

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.REVENUE, revenue);
        eventValue.put(AFInAppEventParameterName.CURRENCY, currencyId);
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, productId);

        // The milestone count is updated before the purchase event itself is tracked.
        logPurchaseCount(productId, revenue);
        logEvent(AFInAppEventType.PURCHASE, eventValue);
    }

    private void logPurchaseCount (String productId, Float revenue) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, productId);
        eventValue.put(AFInAppEventParameterName.PRICE, revenue);

        // The stored count plus one is this purchase's number: a stored 2 gives 3 and fires
        // bl_third_purchase. Only 1, 3 and 10 fire events, but the new count is saved every time.
        int purchaseCount = supUserPreferences.getPurchaseCount() + 1;
        switch (purchaseCount) {
        case 1:
            logEvent("bl_first_purchase", eventValue);
            break;
        case 3:
            logEvent("bl_third_purchase", eventValue);
            break;
        case 10:
            logEvent("bl_tenth_purchase", eventValue);
            break;
        }
        supUserPreferences.setPurchaseCount(purchaseCount);
    }

    public void logTutorialEvent (String tutorialId) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.TUTORIAL_ID, tutorialId);
        logEvent(AFInAppEventType.TUTORIAL_COMPLETION, eventValue);
    }

    public void logPNOpening (String type) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // A null type is sent as an empty string.
        eventValue.put("type", type != null ? type : "");
        logEvent("af_opened_from_push_notification", eventValue);
    }

    /**
     * Only install conversion data is stored; open attribution data is just printed through
     * SupUtils.
     */
    AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

        @Override
        public void onInstallConversionDataLoaded(Map<String, String> data) {
            conversionData = data;
            SupUtils.printMap(data, "onInstallConversionDataLoaded");
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            Log.i(DEBUG_TAG, errorMessage);
        }

        @Override
        public void onInstallConversionFailure(String errorMessage) {

        }

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            SupUtils.printMap(attributionData, "onAppOpenAttribution");
        }
    };
}
