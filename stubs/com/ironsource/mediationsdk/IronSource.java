// Plain stand-in for the IronSource mediation SDK's entry point, holding only the members the
// app's AdManager calls. Not the real SDK: there is no ad network behind it and no video ever fills.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Keeps the app key, user ID and consent it is given, logging them under "IronSource", and reports
 * through the listener on the main looper: availability false once after each init, and a no-fill
 * failure for every show. It knows no placement and caps none. Calls may come from any thread.
 */
public final class IronSource {

    public enum AD_UNIT {
        REWARDED_VIDEO
    }

    /**
     * The stand-in's own code for "no video to show"; it is not taken from the real SDK.
     */
    private static final int NO_FILL_ERROR_CODE = 1;
    private static final String NO_FILL_ERROR_MESSAGE = "No rewarded video to show (stand-in SDK has no fill)";

    private static final String TAG = "IronSource";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static volatile RewardedVideoListener rewardedVideoListener;
    private static volatile String appKey;
    private static volatile String userId;
    private static volatile Boolean consent;
    private static volatile boolean initialized;

    private IronSource() {
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        IronSource.appKey = appKey;
        initialized = true;
        Log.i(TAG, "Initialized with app key " + appKey + " for user " + userId);
        // The listener is read when the message runs, so one set after init still hears it.
        mainHandler.post(() -> {
            RewardedVideoListener listener = rewardedVideoListener;
            if (listener != null) {
                listener.onRewardedVideoAvailabilityChanged(false);
            }
        });
    }

    public static void setUserId(String userId) {
        IronSource.userId = userId;
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
        Log.i(TAG, "Consent set: " + consent);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void showRewardedVideo(String placementName) {
        mainHandler.post(() -> {
            RewardedVideoListener listener = rewardedVideoListener;
            if (listener != null) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(NO_FILL_ERROR_CODE, NO_FILL_ERROR_MESSAGE));
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return false;
    }

    /**
     * @return always null: the stand-in knows no placement
     */
    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        return null;
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return false;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
