package com.welmevel.sup.android;

/**
 * Rewarded video ads as the page's bridge and the web view manager use them. The three queries
 * return nothing: their answers reach the page through SupJavascriptInterface.
 */
public interface SupAdManager {

    boolean hasAdSupport();

    void initIronSrc(String userId);

    void initIronSrc(String appKey, String userId);

    void setPersonalizedAdsConsent(boolean userConsent);

    void showRewardedVideo(String placementName);

    void getRewardedVideoPlacementInfo(String[] placementNames);

    void areRewardedVideoPlacementsCapped(String[] placementNames);

    void isRewardedVideoAvailable();
}
