/*
 * Checks that analytics calls from the page and from app start reach AppsFlyer, Firebase Analytics
 * and Crashlytics, judged by their logged lines. It also covers a registration made after the
 * onboarding window, errors that reach the page only once the client is ready, and prediction
 * events logged at start. Consent switching AppsFlyer off and on and the review card are covered
 * too. Most tests launch the app with RunningApp, call the bridge, then read the logs; some build
 * or call app parts directly.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, one day past the two-day onboarding window.
     */
    private static final long THREE_DAYS_MILLIS = 3L * 24 * 60 * 60 * 1000;

    /**
     * Matches by prefix because the Firebase lines may carry more after the event parameters.
     */
    static boolean anyStartsWith(List<String> messages, String prefix) {
        return messages.stream().anyMatch(m -> m.startsWith(prefix));
    }

    @Test
    public void registrationFromThePageReachesAppsFlyerAndFirebase() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.bridge().logNewRegistration("email");

            assertTrue(RunningApp.logged("AppsFlyer").toString(),
                    RunningApp.logged("AppsFlyer").contains("Event sent: af_complete_registration {af_registration_method=email}"));
            assertTrue(RunningApp.logged("FirebaseAnalytics").toString(),
                    anyStartsWith(RunningApp.logged("FirebaseAnalytics"), "Event sign_up {method=email}"));
        }
    }

    @Test
    public void registrationAfterTheTwoDayOnboardingWindowStillReachesAppsFlyerAndFirebase() throws Exception {
        // an install first opened three days ago: only the onboarding log is left out now
        RunningApp.context().getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstOpen", false)
                .putLong("firstOpenTime", System.currentTimeMillis() - THREE_DAYS_MILLIS)
                .commit();
        // The preferences were written with commit, which finishes before it returns, so the app
        // reads them as it starts.
        try (RunningApp app = RunningApp.launch("")) {
            app.bridge().logNewRegistration("google");

            assertTrue(RunningApp.logged("AppsFlyer").contains("Event sent: af_complete_registration {af_registration_method=google}"));
            assertTrue(anyStartsWith(RunningApp.logged("FirebaseAnalytics"), "Event sign_up {method=google}"));
        }
    }

    @Test
    public void eventsTutorialStepsAndShopOpeningsFromThePageReachAppsFlyer() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.bridge().logEvent("bl_battle_won", "{\"province\":\"Lorraine\",\"losses\":12}");
            app.bridge().logTutorialEvent("tutorial_step_3");
            app.bridge().logShopOpen();

            List<String> appsFlyer = RunningApp.logged("AppsFlyer");
            String battle = appsFlyer.stream().filter(m -> m.startsWith("Event sent: bl_battle_won ")).findFirst().orElse("");
            // The parameter order in the logged map isn't fixed, so each pair is checked on its
            // own; the number 12 shows as losses=12.
            assertTrue(appsFlyer.toString(), battle.contains("province=Lorraine") && battle.contains("losses=12"));
            assertTrue(appsFlyer.contains("Event sent: af_tutorial_completion {af_tutorial_id=tutorial_step_3}"));
            assertTrue(appsFlyer.contains("Event sent: bl_shop_open {}"));
        }
    }

    @Test
    public void anEventWithBadJsonReachesThePageAsAnExceptionOnlyOnceTheClientIsReady() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.bridge().logEvent("bl_battle_won", "not json");
            RunningApp.idle();
            // Before the client is ready the page gets no exception script, yet Crashlytics
            // records the JSONException.
            assertTrue(app.page().scriptsWith("nativeAppInterface.onJavaException(").isEmpty());
            assertTrue("recorded even before the client is ready",
                    ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(i -> i.throwable instanceof JSONException));

            app.clientReady("4711");
            app.bridge().logEvent("bl_battle_won", "not json");
            RunningApp.idle();

            List<String> exceptions = app.page().scriptsWith("nativeAppInterface.onJavaException('---- android app exception ---- ");
            // Exactly one script shows the first failure was not held back and replayed once the
            // client became ready.
            assertEquals(1, exceptions.size());
            assertTrue(exceptions.get(0), exceptions.get(0).contains("SupAndroidInterface.logEvent"));
            // Neither bad event is sent to AppsFlyer.
            assertFalse(anyStartsWith(RunningApp.logged("AppsFlyer"), "Event sent: bl_battle_won"));
        }
    }

    @Test
    public void theTrueBooleanPredictionOfTheShippedDefaultsIsLoggedAtStartAndTheFalseOneIsNot() {
        // Only start-up runs here. The true prediction in the shipped defaults must be sent with
        // empty parameters, and the false one not at all.
        RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));

        List<String> appsFlyer = RunningApp.logged("AppsFlyer");
        assertTrue(appsFlyer.toString(), appsFlyer.contains("Event sent: bl_predicted_spender {}"));
        assertFalse(appsFlyer.stream().anyMatch(m -> m.contains("bl_predicted_churn")));
    }

    @Test
    public void anUnsupportedPredictionTypeIsRecordedAndTheConfigsAfterItAreStillLogged() {
        RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));
        AppContext parts = app.activity.appContext;
        // Built from the same AppContext parts the running app uses, so its events land in the
        // same logs.
        SupPredictionTracker tracker = new SupPredictionTracker(app.activity, parts.getResourceProvider(),
                parts.getSupAnalytics(), parts.getLogger(), parts.getUtils());

        // Both configs share a name. The first has type "number" and is rejected; the second, a
        // boolean, must still be sent.
        tracker.parsePredictionMap("[{\"name\":\"predicted_spender\",\"event\":\"bl_spender_score\",\"type\":\"number\"},"
                + "{\"name\":\"predicted_spender\",\"event\":\"bl_spender_again\",\"type\":\"boolean\"}]");
        tracker.logPredictionEvents();

        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .anyMatch(i -> i.throwable != null && "Unsupported config type".equals(i.throwable.getMessage())));
        assertFalse(RunningApp.logged("AppsFlyer").stream().anyMatch(m -> m.contains("bl_spender_score")));
        assertTrue(RunningApp.logged("AppsFlyer").contains("Event sent: bl_spender_again {}"));
    }

    @Test
    public void consentWithoutAppsFlyerStopsItsTrackingAndConsentWithItStartsItAgain() {
        RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));
        SupAnalytics analytics = app.activity.appContext.getSupAnalytics();

        // With appsflyer only in the second set, the first probe is expected to be dropped. Once
        // it is in the first set and the second is empty, the next probe is sent.
        analytics.onConsentUpdate(Set.of("google"), Set.of("appsflyer"));
        app.bridge().logEvent("bl_consent_probe", "{}");
        analytics.onConsentUpdate(Set.of("google", "appsflyer"), Set.of());
        app.bridge().logEvent("bl_consent_probe", "{}");

        List<String> probes = new ArrayList<>();
        // Probes are collected in log order, so index 0 is the one sent under the first consent.
        for (String message : RunningApp.logged("AppsFlyer")) {
            if (message.contains("bl_consent_probe")) {
                probes.add(message);
            }
        }
        assertEquals(2, probes.size());
        assertTrue(probes.get(0), probes.get(0).startsWith("Event dropped"));
        assertEquals("Event sent: bl_consent_probe {}", probes.get(1));
    }

    @Test
    public void theAppReviewCardIsShownWhenThePageAsks() {
        RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));

        app.bridge().openAppReview();
        // The review is shown after idling, so the request goes through the main looper.
        RunningApp.idle();

        List<String> review = RunningApp.logged("PlayReview");
        assertEquals(1, review.size());
        // Exactly one review card, shown over MainActivity.
        assertTrue(review.get(0), review.get(0).endsWith("over " + MainActivity.class.getName()));
    }
}
