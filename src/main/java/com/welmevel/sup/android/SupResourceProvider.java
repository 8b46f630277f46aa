/*
 * Declares what the activity-backed resource provider supplies: build configuration, page URL and
 * domains, the splash and wrapper views, feature switches, and third-party keys and IDs.
 */
package com.welmevel.sup.android;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * The app's resources and build settings, as ResourceProvider reads them from the activity.
 */
public interface SupResourceProvider {
    HashMap<String, Object> getBuildConfig();
    /**
     * SupEnvSettings.getSource returns this value unchanged.
     */
    String getSource();
    String getWebURL();
    String[] getCacheablePatterns();
    String[] getAssetPatterns();
    boolean shouldAssetProviderExtractFileHash();
    View getSplashScreen();
    FrameLayout getWrapperLayout();
    LinearLayout getSplashImageLayout();
    String getTitleID();
    String getSSOClientID();
    String getPushNotificationIDField();
    boolean isAllowRotation();
    boolean hasNativeSoundSupport();
    boolean hasNativeKeyboardHandling();
    boolean hasInAppReviewSupport();
    /**
     * AdManager treats a null or empty key as no ad support, and initIronSrc then only logs a
     * warning.
     */
    String getIronSrcAppKey();
    String getDomainName();
    String getSSORedirectDomainName();
    String getFixedReferrer();
    String getAppsflyerOnelinkCustomDomain();
    String getPublisherID();
    String getForcedSupportLanguageShort();
    String getAppsflyerDevKey();
    /**
     * When true, GoogleBillingService.showInAppPromo asks the page to open its shop.
     */
    boolean hasGoogleInAppPromo();
    boolean hasRestApiEnabled();
    String getHelpshiftDomain();
    String getHelpshiftAppKey();
    boolean showLoading();
    boolean isDidomiEnabled();
    String getDidomiNoticeId();
    String getDidomiApiKey();
    String getUDID();
    /**
     * Boxed, so callers must check for null before unboxing.
     */
    Integer getAgeVerificationLimit();
    String getCleverTapAccountID();
}
