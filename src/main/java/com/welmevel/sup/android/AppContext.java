/*
 * Builds the app's services in its constructor and hands each one out through a getter. All fields
 * are final, so every getter returns the same instance for the life of this object, and the parts
 * that share a service (the logger, analytics, the JavaScript bridge) share that one instance.
 */
package com.welmevel.sup.android;

import com.welmevel.sup.android.sound.SoundManager;
import com.welmevel.sup.android.util.SupportChatUtils;

/**
 * Creates the app's parts once, each after the parts it is handed, and gives them out. The
 * activity's appContext field is set only after this constructor returns, so no part may reach
 * through activity.appContext while it is being built.
 */
public class AppContext {

    private final SupResourceProvider resourceProvider;
    private final SupLogger logger;
    private final SupUtils utils;
    private final SupUserPreferences supUserPreferences;
    private final SupJavascriptInterface jsInterface;
    private final SupAnalytics supAnalytics;
    private final SupPurchaseManager supPurchaseManager;
    private final SupSSOManager supSSOManager;
    private final SoundManager soundManager;
    private final SupWebViewManager supWebViewManager;
    private final SupPushNotificationManager supNotificationManager;
    private final SupportChatUtils supportChatUtils;

    /**
     * resourceProvider and adManager come from the caller and are kept as given. Every other part
     * is created here, in an order where each constructor gets only parts that already exist.
     */
    public AppContext(SupMainActivity activity, SupResourceProvider resourceProvider, SupAdManager adManager) {
        this.resourceProvider = resourceProvider;
        logger = new SupLogger();
        utils = new SupUtils();
        supUserPreferences = new SupUserPreferences(activity);
        // Kept only as a local, so there is no getter for it. Analytics and the web view manager
        // receive this same instance.
        SupEnvSettings supEnvSettings = new SupEnvSettings(resourceProvider);
        jsInterface = new SupJavascriptInterface(activity, logger);
        // Needs the preferences, environment settings, logger and utils, so it must come after
        // them.
        supAnalytics = new SupAnalytics(activity, resourceProvider, supEnvSettings, supUserPreferences, logger, utils, resourceProvider, new SupCleverTap());
        supPurchaseManager = new SupPurchaseManager(activity, supAnalytics, jsInterface, resourceProvider);
        supSSOManager = new SupSSOManager(activity, supAnalytics);
        soundManager = new SoundManager(activity, jsInterface, logger);
        // Takes nearly every earlier part plus the caller's ad manager, so it is built after all
        // of them.
        supWebViewManager = new SupWebViewManager(activity, resourceProvider, supEnvSettings, supAnalytics, supPurchaseManager, supSSOManager, supUserPreferences, soundManager, jsInterface, adManager, logger, utils);
        // Needs the web view manager, so it must follow it.
        supNotificationManager = new SupPushNotificationManager(activity, supWebViewManager, supAnalytics, jsInterface, resourceProvider);
        supportChatUtils = new SupportChatUtils();
    }

    public SupResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public SupLogger getLogger() {
        return logger;
    }

    public SupUtils getUtils() {
        return utils;
    }

    public SupUserPreferences getSupUserPreferences() {
        return supUserPreferences;
    }

    public SupJavascriptInterface getJsInterface() {
        return jsInterface;
    }

    public SupAnalytics getSupAnalytics() {
        return supAnalytics;
    }

    public SupPurchaseManager getSupPurchaseManager() {
        return supPurchaseManager;
    }

    public SupSSOManager getSupSSOManager() {
        return supSSOManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SupWebViewManager getSupWebViewManager() {
        return supWebViewManager;
    }

    public SupPushNotificationManager getSupNotificationManager() {
        return supNotificationManager;
    }

    public SupportChatUtils getSupportChatUtils() {
        return supportChatUtils;
    }
}
