/*
 * Answers SupResourceProvider queries for one Activity by reading that activity's app resources,
 * its view hierarchy, a system setting and the generated BuildConfig constants. Nothing is cached:
 * every getter looks its value up again on each call, so the configuration in effect at call time
 * decides the answer. The view getters search the activity's current content, so they return null
 * until the activity has a layout that holds those ids.
 */
package com.welmevel.sup.android;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * used to get resources from the provided resources (strings, etc.)
 */
public class ResourceProvider implements SupResourceProvider {
    /**
     * Every getter goes through this activity, so the provider is tied to that activity's
     * lifetime.
     */
    private final Activity activity;

    public ResourceProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public HashMap<String, Object> getBuildConfig() {
        // Builds a new map on each call, so callers may change it freely. Keys are the constant
        // names, and primitives are boxed, so DEBUG comes back as a Boolean and VERSION_CODE as an
        // Integer such as 232. SupAnalytics reads VERSION_NAME from this map as a string.
        HashMap<String, Object> buildConfig = new HashMap<>();

        buildConfig.put("DEBUG", BuildConfig.DEBUG);
        buildConfig.put("APPLICATION_ID", BuildConfig.APPLICATION_ID);
        buildConfig.put("BUILD_TYPE", BuildConfig.BUILD_TYPE);
        buildConfig.put("FLAVOR", BuildConfig.FLAVOR);
        buildConfig.put("VERSION_CODE", BuildConfig.VERSION_CODE);
        buildConfig.put("VERSION_NAME", BuildConfig.VERSION_NAME);
        buildConfig.put("welmevelAppLevel", BuildConfig.welmevelAppLevel);

        return buildConfig;
    }

    @Override
    public String getSource() {
        // Each resource getter resolves against the current configuration and throws
        // Resources.NotFoundException if the id has no value.
        return activity.getString(R.string.source);
    }

    @Override
    public String getWebURL() {
        return activity.getString(R.string.webview_url);
    }

    @Override
    public String[] getCacheablePatterns() {
        return activity.getResources().getStringArray(R.array.cacheable_patterns);
    }

    @Override
    public String[] getAssetPatterns() {
        return activity.getResources().getStringArray(R.array.asset_patterns);
    }

    @Override
    public boolean shouldAssetProviderExtractFileHash() {
        return activity.getResources().getBoolean(R.bool.asset_extract_file_hash);
    }

    @Override
    public View getSplashScreen() {
        // findViewById returns null before setContentView or when the layout lacks the id, and a
        // view of another type fails with ClassCastException.
        return activity.findViewById(R.id.splash_screen);
    }

    @Override
    public FrameLayout getWrapperLayout() {
        return activity.findViewById(R.id.wrapperLayout);
    }

    @Override
    public LinearLayout getSplashImageLayout() {
        return activity.findViewById(R.id.splash_screen_image);
    }

    @Override
    public String getTitleID() {
        return activity.getString(R.string.title_id);
    }

    @Override
    public String getSSOClientID() {
        return activity.getString(R.string.google_sso_client_id);
    }

    @Override
    public String getPushNotificationIDField() {
        // A fixed string rather than a resource, so it is the same for every flavor.
        return "google.message_id";
    }

    @Override
    public boolean isAllowRotation() {
        return activity.getResources().getBoolean(R.bool.allow_rotation);
    }

    @Override
    public boolean hasNativeSoundSupport() {
        return activity.getResources().getBoolean(R.bool.has_native_sound_support);
    }

    @Override
    public boolean hasNativeKeyboardHandling() {
        return activity.getResources().getBoolean(R.bool.has_native_keyboard_handling);
    }

    @Override
    public boolean hasInAppReviewSupport() {
        return activity.getResources().getBoolean(R.bool.supports_in_app_review);
    }

    @Override
    public String getIronSrcAppKey() {
        return activity.getString(R.string.ironsrc_app_key);
    }

    @Override
    public String getDomainName() {
        return activity.getResources().getString(R.string.domain_name);
    }

    @Override
    public String getSSORedirectDomainName() {
        return activity.getResources().getString(R.string.sso_redirect_domain_name);
    }

    @Override
    public String getFixedReferrer() {
        return activity.getResources().getString(R.string.fixed_referrer);
    }

    @Override
    public String getAppsflyerOnelinkCustomDomain() {
        return activity.getResources().getString(R.string.appsflyer_onelink_custom_domain);
    }

    @Override
    public String getPublisherID() {
        return activity.getResources().getString(R.string.publisher_id);
    }

    @Override
    public String getForcedSupportLanguageShort() {
        return activity.getResources().getString(R.string.forced_support_language_short);
    }

    @Override
    public String getAppsflyerDevKey() {
        return activity.getResources().getString(R.string.appsflyer_dev_key);
    }

    @Override
    public boolean hasGoogleInAppPromo() {
        return activity.getResources().getBoolean(R.bool.has_google_in_app_promo);
    }

    @Override
    public boolean hasRestApiEnabled() {
        return activity.getResources().getBoolean(R.bool.has_log_rest_api_enabled);
    }

    @Override
    public String getHelpshiftDomain() {
        return activity.getResources().getString(R.string.helpshift_domain);
    }

    @Override
    public String getHelpshiftAppKey() {
        return activity.getResources().getString(R.string.helpshift_app_id);
    }

    @Override
    public boolean showLoading() {
        return activity.getResources().getBoolean(R.bool.show_loading);
    }

    @Override
    public boolean isDidomiEnabled() {
        return activity.getResources().getBoolean(R.bool.is_didomi_enabled);
    }

    @Override
    public String getDidomiNoticeId() {
        return activity.getResources().getString(R.string.didomi_notice_id);
    }

    @Override
    public String getDidomiApiKey() {
        return activity.getResources().getString(R.string.didomi_api_key);
    }

    @Override
    public String getUDID() {
        // Reads the ANDROID_ID value through the activity's content resolver; SupAnalytics logs it
        // under the key "udid".
        return Settings.System.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public Integer getAgeVerificationLimit() {
        // Boxed from the int resource, so the result is never null even though the return type
        // allows it.
        return activity.getResources().getInteger(R.integer.age_verification_limit);
    }

    @Override
    public String getCleverTapAccountID() {
        return activity.getResources().getString(R.string.clevertap_account_id);
    }
}
