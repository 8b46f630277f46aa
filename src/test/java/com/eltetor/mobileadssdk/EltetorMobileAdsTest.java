/*
 * Exercises the ad library as a host app would under Robolectric. This covers initialization,
 * loading, showing and closing rewarded and interstitial ads, and the fullscreen activity's
 * guards. It also covers events arriving through the ad page's JavaScript bridge, the logging
 * provider, and the download service. Tests record listener calls in heard and assert their exact
 * order. Static helpers turn recorded activity and service starts into running components, find
 * the close overlay, and advance the main looper; AdsStart uses them too.
 */
package com.eltetor.mobileadssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity;
import com.eltetor.mobileadssdk.common.VpaidJsInterface;
import com.eltetor.mobileadssdk.internal.AdData;
import com.eltetor.mobileadssdk.internal.CacheManager;
import com.eltetor.mobileadssdk.internal.CloseCountdownView;
import com.eltetor.mobileadssdk.player.EltetorDownloadService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad library (issues 8 and 12) as a host app uses it, against the engine stand-in (a
 * placeholder video ad per rewarded load, an HTML ad per interstitial load).
 */
@RunWith(RobolectricTestRunner.class)
public class EltetorMobileAdsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void initializeReportsSuccessToTheListener() {
        // heard is checked with no looper idling, so the success callback is expected during
        // initialize itself.
        EltetorMobileAds.initialize(context, "api-key", "1.0", "host",
                (EltetorMobileAds.OnCompletionListener) (status, message) -> heard.add(status + " " + message));

        assertEquals(List.of("INITIALIZED_SUCCESS null"), heard);
    }

    @Test
    public void aRewardedVideoAdWatchedToItsEndRewardsThenCloses_pausedInTheMiddleItPlaysOnFromTheDownload() {
        EltetorRewardedAd ad = new EltetorRewardedAd("rewarded-unit", context);
        ad.setAdListener(new EltetorRewardedAd.AdListener() {
            @Override public void onAdLoaded(String unit) { heard.add("loaded"); }
            @Override public void onAdOpened(String unit) { heard.add("opened"); }
            @Override public void onAdVideoStarted(String unit) { heard.add("video started"); }
            @Override public void onAdVideoCompleted(String unit) { heard.add("video completed"); }
            @Override public void onUserRewarded(String unit) { heard.add("rewarded " + unit); }
            @Override public void onAdClosed(String unit) { heard.add("closed"); }
        });
        ad.loadAd();
        idle();
        // Services the load started are run here so the rewarded video's download exists before
        // showAd.
        runStartedServices();

        ad.showAd();
        ActivityController<FullscreenAdActivity> screen = shownScreen();
        // 2500 ms into the five-second video the countdown reads "3" and the close button is still
        // hidden.
        idleFor(2500);
        CloseCountdownView overlay = overlay(screen.get());
        assertEquals("3", overlay.getCountdownText().getText().toString());
        assertEquals(View.GONE, overlay.getCloseButton().getVisibility());

        // The 10 s spent paused must not count. 2.5 s before the pause plus 1.5 s after resume is
        // 4 s played, hence "1". One more second reaches 5 s and shows the close button; had the
        // pause counted, it would have ended long before.
        screen.pause();
        idleFor(10000);
        screen.resume();
        idleFor(1500);
        assertEquals("1", overlay.getCountdownText().getText().toString());
        idleFor(1000);

        assertEquals(View.VISIBLE, overlay.getCloseButton().getVisibility());
        overlay.getCloseButton().performClick();
        assertTrue(screen.get().isFinishing());
        // Completion and reward must both come before closed, and reward carries the unit id.
        assertEquals(List.of("loaded", "opened", "video started", "video completed", "rewarded rewarded-unit", "closed"), heard);
    }

    @Test
    public void anInterstitialAdIsLoadedShownFullscreenAndClosed() {
        EltetorInterstitialAd ad = new EltetorInterstitialAd("interstitial-unit", context);
        ad.setAdListener(new EltetorInterstitialAd.AdListener() {
            @Override public void onAdLoaded(String unit) { heard.add("loaded " + unit); }
            @Override public void onAdOpened(String unit) { heard.add("opened " + unit); }
            @Override public void onAdClosed(String unit) { heard.add("closed " + unit); }
        });

        loadShowAndClose(ad, "interstitial-unit");
    }

    @Test
    public void showingBeforeLoadingFails() {
        EltetorInterstitialAd ad = new EltetorInterstitialAd("unit", context);
        ad.setAdListener(new EltetorInterstitialAd.AdListener() {
            // Only onAdShowFailed is overridden, so the listener's other methods need no body
            // here.
            @Override public void onAdShowFailed(String unit, String message) { heard.add("show failed " + unit); }
        });

        ad.showAd();
        idle();

        assertEquals(List.of("show failed unit"), heard);
        // Nothing reaches the screen: no activity start was recorded.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theFullscreenActivityClosesWhenItsExtrasOrItsAdAreMissing() {
        // Gives the last intent a cached ad whose data is all null, under "empty-ad" with
        // identifier 3.
        CacheManager.INSTANCE.putAd("empty-ad", 3, new AdData(null, null, null));
        // Each intent adds one more piece: no extras, no unit id, a unit never cached, then a
        // cached ad with null data. Each must leave the activity finishing right after setup.
        Intent[] intents = {
                new Intent(),
                new Intent().putExtra("AD_IDENTIFIER", 3),
                new Intent().putExtra("AD_IDENTIFIER", 3).putExtra("UNIT_ID", "never-loaded"),
                new Intent().putExtra("AD_IDENTIFIER", 3).putExtra("UNIT_ID", "empty-ad"),
        };
        for (Intent intent : intents) {
            FullscreenAdActivity activity = Robolectric.buildActivity(FullscreenAdActivity.class, intent).setup().get();

            assertTrue(intent.toString(), activity.isFinishing());
        }
    }

    @Test
    public void vpaidEventsFromTheAdPageReachTheListener_andAnEventItDoesNotTakeStopsAtTheBridge() {
        EltetorInterstitialAd ad = new EltetorInterstitialAd("unit", context);
        ad.setAdListener(new EltetorInterstitialAd.AdListener() {
            @Override public void onAdImpression(String unit) { heard.add("impression"); }
            @Override public void onAdClicked(String unit) { heard.add("clicked"); }
            @Override public void onAdVideoStarted(String unit) { heard.add("video started"); }
            @Override public void onAdVideoCompleted(String unit) { heard.add("video completed"); }
        });
        ad.loadAd();
        idle();
        ad.showAd();
        FullscreenAdActivity screen = shownScreen().get();
        // The ad page is taken as the first child of the overlay's parent, so this expects the
        // WebView to sit under the overlay in the same layout.
        WebView adPage = (WebView) ((ViewGroup) overlay(screen).getParent()).getChildAt(0);
        assertTrue(adPage.getSettings().getJavaScriptEnabled());
        // Robolectric's shadow WebView keeps each interface added by name, so the test can call
        // the bridge the way the page's script would.
        VpaidJsInterface bridge = (VpaidJsInterface) shadowOf(adPage).getJavascriptInterface("VpaidJsInterface");

        bridge.onAdImpression();
        bridge.onAdVideoStart();
        bridge.onAdClickThru("https://advertiser.example", "1", true);
        bridge.onAdVideoComplete();
        // The volume event has no listener counterpart. It is expected to end in the bridge with a
        // BMAS warning carrying a NullPointerException, and to add nothing to heard.
        bridge.onAdVolumeChange(40);
        // heard is read after the looper is drained, so events the bridge hands on by posting are
        // counted too.
        idle();

        assertEquals(List.of("impression", "video started", "clicked", "video completed"), heard);
        assertTrue(ShadowLog.getLogsForTag("BMAS").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.equals("onAdVolumeChange") && log.throwable instanceof NullPointerException));
    }

    @Test
    public void theDataDogProviderStartsLoggingWithTheApp() {
        // setupContentProvider creates the provider and runs its onCreate, as app start would.
        Robolectric.setupContentProvider(DataDogProvider.class);

        assertTrue(ShadowLog.getLogsForTag("BMAS").stream().anyMatch(log -> log.msg.equals("DataDog initialized")));
    }

    @Test
    public void theDownloadServiceGivesOneSharedDownloadManager() {
        EltetorDownloadService first = Robolectric.setupService(EltetorDownloadService.class);
        EltetorDownloadService second = Robolectric.setupService(EltetorDownloadService.class);

        assertNotNull(first.getDownloadManager());
        // Two service instances hand back the same manager, so it is held outside any one
        // instance.
        assertSame(first.getDownloadManager(), second.getDownloadManager());
    }

    /**
     * isAvailable is true after the load and false once shown, so one load allows one show. The
     * HTML ad's close button is visible at once, with no countdown to wait for.
     */
    private void loadShowAndClose(EltetorAd ad, String unit) {
        ad.loadAd();
        idle();
        assertTrue(ad.isAvailable());

        ad.showAd();
        ActivityController<FullscreenAdActivity> screen = shownScreen();
        idle();
        assertFalse("shown once", ad.isAvailable());

        View close = closeButton(screen.get());
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();

        assertTrue(screen.get().isFinishing());
        assertEquals(List.of("loaded " + unit, "opened " + unit, "closed " + unit), heard);
    }

    /** The ad screen that showAd started, started as the platform would. */
    static ActivityController<FullscreenAdActivity> shownScreen() {
        // getNextStartedActivity removes the start it returns, so each call sees the next one;
        // with none recorded the next line fails.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullscreenAdActivity.class.getName(), shown.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible, as the platform
        // would on launch.
        return Robolectric.buildActivity(FullscreenAdActivity.class, shown).setup();
    }

    /** The close button of a shown ad screen, which the user taps. */
    static View closeButton(Activity screen) {
        return overlay(screen).getCloseButton();
    }

    /** The countdown and close button over a shown ad. */
    private static CloseCountdownView overlay(Activity screen) {
        // The first child of the content view is the screen's root layout. Only its direct
        // children are searched for the overlay.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof CloseCountdownView) {
                return (CloseCountdownView) root.getChildAt(i);
            }
        }
        throw new AssertionError("no close button");
    }

    /** Runs each service the library started, as the platform would (Robolectric only records the starts). */
    static void runStartedServices() {
        Intent started;
        // Each call removes the start it returns, so the loop ends once every recorded start has
        // run, including starts made by the services it runs.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(EltetorDownloadService.class, started).create().startCommand(0, 1);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much main-looper time pass. */
    static void idleFor(long millis) {
        // Moves the looper clock forward by millis and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
