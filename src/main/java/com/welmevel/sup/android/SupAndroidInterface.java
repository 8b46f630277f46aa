/*
 * Exposes native features to the game's web page: each @JavascriptInterface method is callable
 * from JavaScript and forwards its arguments to the activity, purchase manager, analytics, user
 * preferences, sound manager or ad manager held in final fields. Most calls are wrapped so that an
 * exception is handed to jsInterface.onJavaException rather than escaping into the WebView's
 * bridge thread. Two callbacks given by the creator let the page report that its content loaded
 * and ask for a reload. Ad calls are skipped when no ad manager was supplied.
 */
package com.welmevel.sup.android;

import android.webkit.JavascriptInterface;

import com.welmevel.sup.android.sound.SoundManager;

import java.util.Arrays;

import org.json.JSONException;

public class SupAndroidInterface {

    private final SupMainActivity activity;
    private final SupPurchaseManager supPurchaseManager;
    private final SupJavascriptInterface jsInterface;
    private final SupAnalytics supAnalytics;
    private final SupUserPreferences supUserPreferences;
    private final SoundManager soundManager;
    /**
     * Run when the page reports that its content has loaded.
     */
    private final Runnable onContentLoadedCallback;
    private final Runnable tryReloadCallback;
    /**
     * May be null; each ad method below checks it and does nothing in that case.
     */
    private final SupAdManager supAdManager;

    /**
     * Package-private, so only code in this package can build the bridge; all dependencies are
     * fixed for its lifetime.
     */
    SupAndroidInterface(SupMainActivity activity, SupPurchaseManager supPurchaseManager, SupJavascriptInterface jsInterface, SupAnalytics supAnalytics, SupUserPreferences supUserPreferences, SoundManager soundManager, SupAdManager supAdManager, Runnable onContentLoadedCallback, Runnable tryReloadCallback) {
        this.activity = activity;
        this.supPurchaseManager = supPurchaseManager;
        this.jsInterface = jsInterface;
        this.supAnalytics = supAnalytics;
        this.supUserPreferences = supUserPreferences;
        this.soundManager = soundManager;
        this.onContentLoadedCallback = onContentLoadedCallback;
        this.tryReloadCallback = tryReloadCallback;
        this.supAdManager = supAdManager;
    }

    @JavascriptInterface
    public void onContentLoaded() {
        // No try/catch here, so an exception from the callback is not routed to onJavaException.
        onContentLoadedCallback.run();
    }

    @JavascriptInterface
    public void onClientReady(String loadedGameID) {
        try {
            activity.onClientReady(loadedGameID);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void minimize() {
        try {
            // Passing true moves the whole task to the background even when this activity is not
            // the task's root.
            activity.moveTaskToBack(true);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void getNativeOffers(String[] gameofferids, String countryId) {
        try {
            // Arrays.asList gives a fixed-size list view of the array; a null array throws
            // NullPointerException here, which the catch reports back to the page.
            supPurchaseManager.getNativeOffers(Arrays.asList(gameofferids), countryId);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void onCheckout(String productId) {
        try {
            supPurchaseManager.onCheckout(productId);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void onNativePaymentValidated(String receipt) {
        try {
            // The page sends back the receipt, and the product it names is consumed.
            supPurchaseManager.consumeTheProductOfReceipt(receipt);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void openExternalURL(String url) {
        try {
            activity.openExternalURL(url);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void openAppReview() {
        try {
            // Only RuntimeException is caught here, as in openFAQ and openLiveSupportChat, because
            // these calls throw no checked exceptions.
            activity.openAppReview();
        } catch (RuntimeException ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void tryReload() {
        try {
            tryReloadCallback.run();
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void openFAQ(String faqId) {
        try {
            activity.openFAQ(faqId);
        } catch (RuntimeException e) {
            jsInterface.onJavaException(e);
        }
    }

    @JavascriptInterface
    public void openLiveSupportChat(String chatType) {
        try {
            activity.openLiveSupportChat(chatType);
        } catch (RuntimeException e) {
            jsInterface.onJavaException(e);
        }
    }

    @JavascriptInterface
    public void logNewRegistration(String internalID) {
        try {
            supAnalytics.logRegistration(internalID);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }
    @JavascriptInterface
    public void logNewRegistration() {

        try {
            // The no-argument form logs a registration with a null internal ID.
            supAnalytics.logRegistration(null);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void logEvent(String eventId, String eventInfo) {

        try {
            // The event info arrives as a JSON string and is turned into a map before logging; the
            // JSONException that conversion declares is caught together with runtime errors and
            // passed back to the page.
            supAnalytics.logEvent(
                eventId,
                activity.appContext.getUtils().jsonStringToMap(eventInfo, true)
            );
        } catch (JSONException | RuntimeException ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void logTutorialEvent(String onboardingStep) {
        try {
            supAnalytics.logTutorialEvent(onboardingStep);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void logShopOpen() {
        try {
            supAnalytics.logShopOpen();
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void beforeLoadAnotherGame(String gameID) {
        try {
            // Records in the user preferences which game the page is about to load.
            supUserPreferences.setLastAttemtedGameID(gameID);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void soundRegister(String fileName, boolean looping) {
        try {
            // Sound calls identify the clip by file name; only register takes the looping flag.
            soundManager.register(fileName, looping);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void soundPlay(String fileName) {
        try {
            soundManager.play(fileName);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void soundPause(String fileName) {
        try {
            soundManager.pause(fileName);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void soundStop(String fileName) {
        try {
            soundManager.stop(fileName);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void soundVolume(String fileName, float newGain) {
        try {
            // Gain and fade values are passed through with no range check in this class.
            soundManager.volume(fileName, newGain);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void soundFade(String fileName, float from, float to, float duration) {
        try {
            soundManager.fade(fileName, from, to, duration);
        } catch (Exception ex) {
            jsInterface.onJavaException(ex);
        }
    }

    @JavascriptInterface
    public void shareSimpleMessage(String message) {
        // Unlike most bridge methods, this one and the ad and promo calls below have no try/catch,
        // so their exceptions are not reported through onJavaException.
        activity.shareSimpleMessage(message);
    }

    @JavascriptInterface
    public void initIronSrc(String userId) {
        // The null check makes every ad call a no-op when no ad manager was given, so the page can
        // call these whether or not ads are set up.
        if(supAdManager != null)
            supAdManager.initIronSrc(userId);
    }

    @JavascriptInterface
    public void initIronSrcWithAppKey(String appKey, String userId) {
        // Same as initIronSrc, with the app key also supplied by the page.
        if(supAdManager != null)
            supAdManager.initIronSrc(appKey, userId);
    }

    @JavascriptInterface
    public void setPersonalizedAdsConsent(boolean userConsent) {
        if(supAdManager != null)
            supAdManager.setPersonalizedAdsConsent(userConsent);
    }

    @JavascriptInterface
    public void showRewardedVideo(String placementId) {
        if(supAdManager != null)
            supAdManager.showRewardedVideo(placementId);
    }

    @JavascriptInterface
    public void getRewardedVideoPlacementInfo(String[] placements) {
        // These query methods return void, so the page gets no value from the call itself.
        if(supAdManager != null)
            supAdManager.getRewardedVideoPlacementInfo(placements);
    }

    @JavascriptInterface
    public void isRewardedVideoPlacementsCapped(String[] placements) {
        if(supAdManager != null)
            supAdManager.areRewardedVideoPlacementsCapped(placements);
    }

    @JavascriptInterface
    public void isRewardedVideoAvailable() {
        if(supAdManager != null)
            supAdManager.isRewardedVideoAvailable();
    }

    @JavascriptInterface
    public void showInAppPromo() {
        // Calls the purchase manager directly, with neither a null check nor exception handling.
        supPurchaseManager.showInAppPromo();
    }
}
