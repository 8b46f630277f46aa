/*
 * Takes one rewarded ad and one interstitial ad through the host app's steps under Robolectric and
 * prints every listener call. It asserts only what the helpers borrowed from EltetorMobileAdsTest
 * assert.
 */
package com.eltetor.mobileadssdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's ad library example: does the host app's part under Robolectric (initialize, load
 * and show a rewarded video ad and an interstitial ad, let each run, close each with its close
 * button) and prints what the listeners hear. Kept out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsStart {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The cast fixes which functional interface the lambda implements; the listener only
        // prints the status it receives.
        EltetorMobileAds.initialize(context, "example-api-key", "1.0", "example-host",
                (EltetorMobileAds.OnCompletionListener) (status, message) -> System.out.println("initialize: " + status));

        EltetorRewardedAd rewarded = new EltetorRewardedAd("rewarded-unit", context);
        rewarded.setAdListener(new EltetorRewardedAd.AdListener() {
            @Override public void onAdLoaded(String unit) { System.out.println("loaded " + unit); }
            @Override public void onAdOpened(String unit) { System.out.println("opened " + unit); }
            @Override public void onAdVideoStarted(String unit) { System.out.println("video started " + unit); }
            @Override public void onAdVideoCompleted(String unit) { System.out.println("video completed " + unit); }
            @Override public void onUserRewarded(String unit) { System.out.println("rewarded " + unit); }
            @Override public void onAdClosed(String unit) { System.out.println("closed " + unit); }
        });
        EltetorInterstitialAd interstitial = new EltetorInterstitialAd("interstitial-unit", context);
        interstitial.setAdListener(new EltetorInterstitialAd.AdListener() {
            @Override public void onAdLoaded(String unit) { System.out.println("loaded " + unit); }
            @Override public void onAdOpened(String unit) { System.out.println("opened " + unit); }
            @Override public void onAdClosed(String unit) { System.out.println("closed " + unit); }
        });

        // Both ads are EltetorAd, so the same steps serve both. Idling drains what loading queued
        // on the main looper before the recorded service starts are run and the ad is shown.
        for (EltetorAd ad : new EltetorAd[]{rewarded, interstitial}) {
            ad.loadAd();
            idle();
            // Robolectric only records the services the library starts; this runs them so their
            // work happens before showAd.
            EltetorMobileAdsTest.runStartedServices();
            ad.showAd();
            // showAd only records an activity start; shownScreen builds that screen from the
            // recorded intent and brings it to resumed.
            FullscreenAdActivity screen = EltetorMobileAdsTest.shownScreen().get();
            // the video plays for five seconds
            EltetorMobileAdsTest.idleFor(6000);
            // 6000 ms of looper time covers the five seconds with one to spare, so the countdown
            // is over before the close button is clicked.
            EltetorMobileAdsTest.closeButton(screen).performClick();
        }
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
