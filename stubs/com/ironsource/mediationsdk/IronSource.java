// Plain stand-in for the IronSource mediation SDK's entry point, holding only the members the
// app's AdManager calls. Not the real SDK: there is no ad network behind it, and nothing is drawn
// or played; a shown video is over at once.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Keeps the app key, user ID and consent it is given, logging them under "IronSource", and reports
 * through the listener on the main looper. It has a small placement list of its own, each with a
 * reward and a per-session cap. After init it always has a video: availability true is reported
 * once, and a show of a known placement that is not capped reports rewarded, then closed, and
 * counts against the cap. Before init, or for an unknown or capped placement, a show fails. Calls
 * may come from any thread.
 */
public final class IronSource {

    public enum AD_UNIT {
        REWARDED_VIDEO
    }

    /**
     * The stand-in's own error codes; they are not taken from the real SDK.
     */
    private static final int NO_VIDEO_ERROR_CODE = 1;
    private static final int UNKNOWN_PLACEMENT_ERROR_CODE = 2;
    private static final int CAPPED_PLACEMENT_ERROR_CODE = 3;

    private static final Placement[] PLACEMENTS = {
            new Placement("main", "gold", 10),
            new Placement("bonus", "gems", 2),
    };
    /** Shows per session, by placement name. */
    private static final Map<String, Integer> CAPS = Map.of("main", 5, "bonus", 1);

    private static final String TAG = "IronSource";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final Map<String, Integer> showsThisSession = new ConcurrentHashMap<>();
    private static volatile RewardedVideoListener rewardedVideoListener;
    private static volatile String appKey;
    private static volatile String userId;
    private static volatile Boolean consent;
    private static volatile boolean initialized;

    private IronSource() {
    }

    /**
     * Starts a session: no placement has been shown yet.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        IronSource.appKey = appKey;
        showsThisSession.clear();
        initialized = true;
        Log.i(TAG, "Initialized with app key " + appKey + " for user " + userId);
        // The listener is read when the message runs, so one set after init still hears it.
        mainHandler.post(() -> {
            RewardedVideoListener listener = rewardedVideoListener;
            if (listener != null) {
                listener.onRewardedVideoAvailabilityChanged(true);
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
            if (listener == null) {
                return;
            }
            Placement placement = getRewardedVideoPlacementInfo(placementName);
            if (!initialized) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(NO_VIDEO_ERROR_CODE, "No rewarded video to show before init"));
            } else if (placement == null) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(UNKNOWN_PLACEMENT_ERROR_CODE, "Unknown placement " + placementName));
            } else if (isRewardedVideoPlacementCapped(placementName)) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(CAPPED_PLACEMENT_ERROR_CODE, "Placement " + placementName + " is capped"));
            } else {
                showsThisSession.merge(placementName, 1, Integer::sum);
                Log.i(TAG, "Showed a rewarded video for placement " + placementName);
                listener.onRewardedVideoAdRewarded(placement);
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return initialized;
    }

    /**
     * @return the placement of that name in the stand-in's list, or null
     */
    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        for (Placement placement : PLACEMENTS) {
            if (placement.getPlacementName().equals(placementName)) {
                return placement;
            }
        }
        return null;
    }

    /**
     * True once a placement has been shown as often as its cap allows this session; an unknown
     * placement is not capped.
     */
    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        Integer cap = placementName == null ? null : CAPS.get(placementName);
        return cap != null && showsThisSession.getOrDefault(placementName, 0) >= cap;
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
