package com.welmevel.sup;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SupFirebaseAnalytics {

    private MainActivity activity;
    private com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics;
    private SupAppsFlyer supAppsFlyer;

    SupFirebaseAnalytics (MainActivity activity) {
        this.activity = activity;
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.activity);
    }

    public void logEvent(String eventName) {
        logEvent(eventName, new Bundle());
    }

    public void logEvent(String eventName, Bundle eventValue) {
        mFirebaseAnalytics.logEvent(eventName, eventValue);
    }

    public void logRegistration (String registrationMethod) {
        Bundle eventValue = new Bundle();
        if (registrationMethod != null) {
            eventValue.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, registrationMethod);
        }
        logEvent(FirebaseAnalytics.Event.SIGN_UP, eventValue);
    }
}
