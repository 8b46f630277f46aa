/*
 * Sends analytics events and user data to Firebase Analytics through the instance obtained for the
 * main activity. Registration becomes the standard sign-up event, with the method parameter only
 * when one is given.
 */
package com.welmevel.sup.android;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SupFirebaseAnalytics {

    private SupMainActivity activity;
    private com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics;

    /**
     * FirebaseAnalytics.getInstance returns one shared instance per app, so every wrapper logs to
     * the same place.
     */
    SupFirebaseAnalytics (SupMainActivity activity) {
        this.activity = activity;
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.activity);
    }

    public void logEvent(String eventName) {
        // Passes an empty Bundle so events without parameters take the same path.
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

    /**
     * The user ID and the game figures become Firebase user data; name and e-mail are not sent.
     */
    public void setUserData(UserData userData) {
        mFirebaseAnalytics.setUserId(userData.userID);
        // User properties take strings, so rank and total gold are converted with String.valueOf.
        mFirebaseAnalytics.setUserProperty(UserData.USER_RANK_FIELD_NAME, String.valueOf(userData.rank));
        mFirebaseAnalytics.setUserProperty(UserData.TOTAL_GOLD_FIELD_NAME, String.valueOf(userData.totalGold));
        mFirebaseAnalytics.setUserProperty(UserData.USER_REGISTRATION_FIELD_NAME, userData.regDate);
    }
}
