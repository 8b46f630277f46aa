// Stand-in for the Firebase Analytics SDK: plain, local; not the real library.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** Events and user data go to the log under "FirebaseAnalytics"; there is no analytics server. */
public final class FirebaseAnalytics {

    private static final Pattern VALID_EVENT_NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]{0,39}");
    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new TreeMap<>();
    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public synchronized void logEvent(String name, Bundle params) {
        // Names beginning with firebase_, google_ or ga_ pass this check, though Firebase reserves
        // those prefixes and drops such events.
        if (name == null || !VALID_EVENT_NAME.matcher(name).matches()) {
            Log.w("FirebaseAnalytics", "Event dropped, invalid name: " + name);
            return;
        }
        Map<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        Log.i("FirebaseAnalytics", "Event " + name + " " + values
                + " user_id=" + userId + " user_properties=" + userProperties);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i("FirebaseAnalytics", "User ID set: " + id);
    }

    /**
     * No length checks are made on the name or the value here, unlike Firebase, which limits both.
     */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
        Log.i("FirebaseAnalytics", "User property set: " + name + "=" + value);
    }

    public static final class Param {
        public static final String SIGN_UP_METHOD = "method";

        private Param() {
        }
    }

    public static final class Event {
        public static final String SIGN_UP = "sign_up";

        private Event() {
        }
    }
}
