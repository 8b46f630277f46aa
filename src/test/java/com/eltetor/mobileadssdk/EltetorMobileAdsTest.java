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

import com.eltetor.mobileadssdk.adviews.FullscreenAdActivity;
import com.eltetor.mobileadssdk.common.VpaidJsInterface;
import com.eltetor.mobileadssdk.internal.CloseCountdownView;
import com.eltetor.mobileadssdk.player.EltetorDownloadService;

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
 * The ad library (issue 8) as a host app uses it, against the engine stand-in (one placeholder
 * HTML ad per load).
 */
@RunWith(RobolectricTestRunner.class)
public class EltetorMobileAdsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    @Test
    public void initializeReportsSuccessToTheListener() {
        EltetorMobileAds.initialize(context, "api-key", "1.0", "host",
                (EltetorMobileAds.OnCompletionListener) (status, message) -> heard.add(status + " " + message));

        assertEquals(List.of("INITIALIZED_SUCCESS null"), heard);
    }

    @Test
    public void aRewardedAdIsLoadedShownFullscreenAndClosed() {
        EltetorRewardedAd ad = new EltetorRewardedAd("rewarded-unit", context);
        ad.setAdListener(new EltetorRewardedAd.AdListener() {
            @Override public void onAdLoaded(String unit) { heard.add("loaded " + unit); }
            @Override public void onAdOpened(String unit) { heard.add("opened " + unit); }
            @Override public void onAdClosed(String unit) { heard.add("closed " + unit); }
        });

        loadShowAndClose(ad, "rewarded-unit");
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
            @Override public void onAdShowFailed(String unit, String message) { heard.add("show failed " + unit); }
        });

        ad.showAd();
        idle();

        assertEquals(List.of("show failed unit"), heard);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theFullscreenActivityClosesWhenItsExtrasOrItsAdAreMissing() {
        Intent[] intents = {
                new Intent(),
                new Intent().putExtra("AD_IDENTIFIER", 3),
                new Intent().putExtra("AD_IDENTIFIER", 3).putExtra("UNIT_ID", "never-loaded"),
        };
        for (Intent intent : intents) {
            FullscreenAdActivity activity = Robolectric.buildActivity(FullscreenAdActivity.class, intent).setup().get();

            assertTrue(intent.toString(), activity.isFinishing());
        }
    }

    @Test
    public void vpaidPageEventsReachTheListener_andAListenersExceptionStopsAtTheBridge() {
        VpaidJsInterface bridge = new VpaidJsInterface(new VpaidJsInterface.AdEventListener() {
            @Override public void onAdVolumeChange(int volume) { heard.add("volume " + volume); }
            @Override public void onAdError(String message) { heard.add("error " + message); }
        });

        bridge.onAdVolumeChange(40);
        bridge.onAdError("bad creative");
        bridge.onAdImpression();

        assertEquals(List.of("volume 40", "error bad creative"), heard);
        assertTrue(ShadowLog.getLogsForTag("BMAS").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.equals("onAdImpression") && log.throwable instanceof NullPointerException));
    }

    @Test
    public void theDataDogProviderStartsLoggingWithTheApp() {
        Robolectric.setupContentProvider(DataDogProvider.class);

        assertTrue(ShadowLog.getLogsForTag("BMAS").stream().anyMatch(log -> log.msg.equals("DataDog initialized")));
    }

    @Test
    public void theDownloadServiceGivesOneSharedDownloadManager() {
        EltetorDownloadService first = Robolectric.setupService(EltetorDownloadService.class);
        EltetorDownloadService second = Robolectric.setupService(EltetorDownloadService.class);

        assertNotNull(first.getDownloadManager());
        assertSame(first.getDownloadManager(), second.getDownloadManager());
    }

    private void loadShowAndClose(EltetorAd ad, String unit) {
        ad.loadAd();
        idle();
        assertTrue(ad.isAvailable());

        ad.showAd();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullscreenAdActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<FullscreenAdActivity> screen = Robolectric.buildActivity(FullscreenAdActivity.class, shown).setup();
        idle();
        assertFalse("shown once", ad.isAvailable());

        View close = closeButton(screen.get());
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();

        assertTrue(screen.get().isFinishing());
        assertEquals(List.of("loaded " + unit, "opened " + unit, "closed " + unit), heard);
    }

    /** The close button of a shown ad screen, which the user taps. */
    static View closeButton(Activity screen) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof CloseCountdownView) {
                return ((CloseCountdownView) root.getChildAt(i)).getCloseButton();
            }
        }
        throw new AssertionError("no close button");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
