package com.welmevel.sup.android.ads;

import android.text.TextUtils;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.welmevel.sup.android.SupAdManager;
import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;

/**
 * Rewarded video ads through IronSource. The page's calls arrive on the bridge's background
 * thread and are passed to IronSource there; IronSource's listener events arrive on the main
 * thread. Every answer and event reaches the page through SupJavascriptInterface.
 */
public class AdManager implements SupAdManager, RewardedVideoListener {

    private static final String DEBUG_TAG = AdManager.class.getName();

    private final SupMainActivity activity;
    /**
     * IronSource is initialized once per process. A page loaded later (a reload or another game)
     * calls initIronSrc again; that call is ignored, and onClientReady tells the new page the
     * current availability instead.
     */
    private volatile boolean isIronSrcInitialized = false;

    /**
     * Built before the activity's appContext exists, so everything from appContext is read when
     * it is used, never here.
     */
    public AdManager(SupMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Called once appContext exists. Only the listener is set here: IronSource itself is
     * initialized when the page asks for it, since it needs the page's user ID.
     */
    public void initialize() {
        IronSource.setRewardedVideoListener(this);
    }

    /**
     * A newly loaded page has missed the availability changes sent before it was ready, so it is
     * told the current availability once IronSource is running.
     */
    public void onClientReady() {
        if (isIronSrcInitialized) {
            jsInterface().onRewardedVideoAvailabilityChanged(IronSource.isRewardedVideoAvailable());
        }
    }

    public void onResume() {
        IronSource.onResume(activity);
    }

    public void onPause() {
        IronSource.onPause(activity);
    }

    /**
     * True when this build configures an IronSource app key.
     */
    @Override
    public boolean hasAdSupport() {
        return !TextUtils.isEmpty(activity.appContext.getResourceProvider().getIronSrcAppKey());
    }

    /**
     * Initializes with the app key this build configures.
     */
    @Override
    public void initIronSrc(String userId) {
        initIronSrc(activity.appContext.getResourceProvider().getIronSrcAppKey(), userId);
    }

    /**
     * Initializes with the page's own app key. An empty key or a repeated call is logged and
     * ignored.
     */
    @Override
    public synchronized void initIronSrc(String appKey, String userId) {
        if (TextUtils.isEmpty(appKey)) {
            logger().w(DEBUG_TAG, "initIronSrc: no app key, IronSource is not initialized");
            return;
        }
        if (isIronSrcInitialized) {
            logger().w(DEBUG_TAG, "initIronSrc: IronSource is already initialized, ignoring the call for user " + userId);
            return;
        }
        logger().i(DEBUG_TAG, "initIronSrc: initializing IronSource for user " + userId);
        // IronSource takes the user ID before init.
        IronSource.setUserId(userId);
        IronSource.init(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
        isIronSrcInitialized = true;
    }

    @Override
    public void setPersonalizedAdsConsent(boolean userConsent) {
        IronSource.setConsent(userConsent);
    }

    /**
     * The outcome reaches the page through the listener: rewarded and closed, or show failed.
     */
    @Override
    public void showRewardedVideo(String placementName) {
        IronSource.showRewardedVideo(placementName);
    }

    /**
     * Answers with onRewardedVideoPlacementInfo; unknown placements are sent as null.
     */
    @Override
    public void getRewardedVideoPlacementInfo(String[] placementNames) {
        String[] names = placementNames != null ? placementNames : new String[0];
        String[] rewardNames = new String[names.length];
        int[] rewardAmounts = new int[names.length];
        for (int index = 0; index < names.length; index++) {
            Placement placement = IronSource.getRewardedVideoPlacementInfo(names[index]);
            if (placement != null) {
                rewardNames[index] = placement.getRewardName();
                rewardAmounts[index] = placement.getRewardAmount();
            }
        }
        jsInterface().onRewardedVideoPlacementInfo(names, rewardNames, rewardAmounts);
    }

    /**
     * Answers with onRewardedVideoPlacementsCapped.
     */
    @Override
    public void areRewardedVideoPlacementsCapped(String[] placementNames) {
        String[] names = placementNames != null ? placementNames : new String[0];
        boolean[] capped = new boolean[names.length];
        for (int index = 0; index < names.length; index++) {
            capped[index] = IronSource.isRewardedVideoPlacementCapped(names[index]);
        }
        jsInterface().onRewardedVideoPlacementsCapped(names, capped);
    }

    /**
     * Answers with onRewardedVideoAvailable.
     */
    @Override
    public void isRewardedVideoAvailable() {
        jsInterface().onRewardedVideoAvailable(IronSource.isRewardedVideoAvailable());
    }

    // IronSource's listener, called on the main thread

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        logger().i(DEBUG_TAG, "onRewardedVideoAvailabilityChanged: " + available);
        jsInterface().onRewardedVideoAvailabilityChanged(available);
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        logger().i(DEBUG_TAG, "onRewardedVideoAdRewarded: " + placement.getPlacementName());
        jsInterface().onRewardedVideoAdRewarded(placement.getPlacementName(), placement.getRewardName(), placement.getRewardAmount());
    }

    @Override
    public void onRewardedVideoAdClosed() {
        jsInterface().onRewardedVideoAdClosed();
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        logger().w(DEBUG_TAG, "onRewardedVideoAdShowFailed: " + error.getErrorCode() + " " + error.getErrorMessage());
        jsInterface().onRewardedVideoAdShowFailed(error.getErrorCode(), error.getErrorMessage());
    }

    private SupJavascriptInterface jsInterface() {
        return activity.appContext.getJsInterface();
    }

    private SupLogger logger() {
        return activity.appContext.getLogger();
    }
}
