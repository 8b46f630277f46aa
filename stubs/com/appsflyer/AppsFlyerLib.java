// Stand-in for the AppsFlyer SDK: plain, local; not the real library.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Events are logged under "AppsFlyer" while tracking is started and not stopped (stopTracking(true)
 * holds until stopTracking(false); startTracking does not clear it). There is no
 * attribution server: conversion data is what is known locally (organic, first launch or not).
 */
public class AppsFlyerLib {

    /**
     * Keeps one shared instance whose dev key and listener from init, plus the started and stopped
     * flags, decide what later calls log; the install ID and first-launch flag persist in the
     * "AppsFlyer" preferences file. Nothing is sent over the network, unlike the real SDK.
     */
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener listener;
    private boolean started;
    private boolean stopped;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        Log.i(TAG, "Initialized for install " + getAppsFlyerUID(context));
        return this;
    }

    public synchronized void startTracking(Application application) {
        if (devKey == null || devKey.trim().isEmpty()) {
            Log.w(TAG, "startTracking ignored: init was not called with a dev key");
            return;
        }
        started = true;
        SharedPreferences prefs = prefs(application);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        Log.i(TAG, "Tracking started" + (firstLaunch ? " (first launch of this install)" : ""));
        Map<String, String> conversionData = new HashMap<>();
        conversionData.put("af_status", "Organic"); // no attribution server, so no campaign is known
        conversionData.put("is_first_launch", String.valueOf(firstLaunch));
        AppsFlyerConversionListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onInstallConversionDataLoaded(conversionData));
        }
    }

    public synchronized void stopTracking(boolean isStopped, Context context) {
        stopped = isStopped;
        Log.i(TAG, isStopped ? "Tracking stopped" : "Tracking resumed");
    }

    public void setOneLinkCustomDomain(String... domains) {
        Log.i(TAG, "OneLink custom domains: " + Arrays.toString(domains));
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!started || stopped) {
            Log.i(TAG, "Event dropped (tracking not started or stopped): " + eventName + " " + eventValues);
            return;
        }
        // Only logs, where the real SDK sends the event to its servers.
        Log.i(TAG, "Event sent: " + eventName + " " + eventValues);
    }

    /** Reports the deep link the activity was opened with, as the listener's app-open attribution. */
    public synchronized void sendDeepLinkData(Activity activity) {
        Uri link = activity.getIntent() == null ? null : activity.getIntent().getData();
        if (link == null || !started || stopped) {
            Log.i(TAG, "No deep link reported" + (link == null ? ": the activity was not opened with one" : ": not tracking"));
            return;
        }
        Map<String, String> attribution = new HashMap<>();
        for (String name : link.getQueryParameterNames()) {
            attribution.put(name, link.getQueryParameter(name));
        }
        attribution.put("link", link.toString());
        Log.i(TAG, "App opened with deep link " + link);
        AppsFlyerConversionListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onAppOpenAttribution(attribution));
        }
    }

    /** An ID made once per install and kept in this stand-in's preferences. */
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Long.toUnsignedString(new SecureRandom().nextLong());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("AppsFlyer", Context.MODE_PRIVATE);
    }
}
