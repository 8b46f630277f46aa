// Stand-in for the Facebook SDK's AccessTokenTracker: plain, local; not the real library.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** While tracking, hears on the main looper of each change of the current access token. */
public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> TRACKING = new ArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /**
     * A new tracker here hears nothing until this is called, unlike the Facebook SDK, whose
     * trackers start tracking as soon as they are created.
     */
    public void startTracking() {
        synchronized (TRACKING) {
            if (!TRACKING.contains(this)) {
                TRACKING.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (TRACKING) {
            TRACKING.remove(this);
        }
    }

    static void notifyChanged(AccessToken oldToken, AccessToken newToken) {
        List<AccessTokenTracker> trackers;
        synchronized (TRACKING) {
            trackers = new ArrayList<>(TRACKING);
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (AccessTokenTracker tracker : trackers) {
            mainHandler.post(() -> {
                boolean stillTracking;
                synchronized (TRACKING) {
                    stillTracking = TRACKING.contains(tracker);
                }
                if (stillTracking) {
                    tracker.onCurrentAccessTokenChanged(oldToken, newToken);
                }
            });
        }
    }
}
