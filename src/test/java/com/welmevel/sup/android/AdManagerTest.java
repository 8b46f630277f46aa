/*
 * Drives rewarded video ads the way the page does, through the bridge and through the native
 * action queue. Each test launches the app with RunningApp and makes calls. It then checks
 * IronSource's logged lines and the nativeAppInterface scripts the page received. The placements
 * are "main" and "bonus", and "bonus" may be shown only once per session. Answers reach the page
 * through the main looper, so tests idle before reading scripts. The queued path runs on another
 * executor, so runQueued waits for IronSource's log before idling.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rewarded video ads (issue 7) as the page drives them, through the bridge and the native action
 * queue, against the IronSource stand-in and its own placements ("main", and "bonus" capped at one
 * show a session).
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * The app key the build supplies, expected whenever the page passes none.
     */
    private static final String BUILD_KEY = "placeholder-ironsrc-app-key";

    @Test
    public void thePageIsToldOnStartThatRewardedAdsConsentAndAvailabilityChangesAreSupported() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            for (String option : new String[]{"hasRewardedAdSupport", "canSetPersonalizedAdsConsent", "hasRewardedAdAvailabilityChangeSupport"}) {
                // Each option must be written to localStorage exactly once during start.
                assertEquals(option, 1, app.page().scriptsWith("localStorage.setItem('" + option + "', 'true');").size());
            }
        }
    }

    @Test
    public void initIronSrcFromTheBridgeUsesTheBuildsKey_andThePageHearsTheAvailability() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.bridge().initIronSrc("u1");
            RunningApp.idle();

            assertInitialized(app, BUILD_KEY, "u1");
        }
    }

    @Test
    public void initIronSrcWithAppKeyFromTheBridgeUsesThePagesKey() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.bridge().initIronSrcWithAppKey("page-key", "u2");
            RunningApp.idle();

            assertInitialized(app, "page-key", "u2");
        }
    }

    @Test
    public void initIronSrcFromTheActionQueue() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            // The queued action carries only the user id, so the build's key is expected.
            runQueued(app, "initIronSrc", "{\"userID\":\"u3\"}");

            assertInitialized(app, BUILD_KEY, "u3");
        }
    }

    @Test
    public void initIronSrcWithAppKeyFromTheActionQueueKeepsKeyAndUserApart() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            runQueued(app, "initIronSrcWithAppKey", "{\"userID\":\"u4\",\"appKey\":\"page-key\"}");

            assertInitialized(app, "page-key", "u4");
        }
    }

    @Test
    public void thePagesConsentReachesIronSource() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.bridge().setPersonalizedAdsConsent(true);
            app.bridge().setPersonalizedAdsConsent(false);

            // Consent is logged at once, so no idling is needed before reading the log.
            assertEquals("Consent set: true\nConsent set: false", ironSourceLogs());
        }
    }

    @Test
    public void theThreeQueriesAreAnsweredToThePage() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.bridge().initIronSrc("u1");
            app.bridge().isRewardedVideoAvailable();
            // "other" is not a placement. Its info comes back as null, next to main's 10 gold and
            // bonus's 2 gems.
            app.bridge().getRewardedVideoPlacementInfo(new String[]{"main", "bonus", "other"});
            app.bridge().isRewardedVideoPlacementsCapped(new String[]{"main", "bonus"});
            RunningApp.idle();

            // assertAnswer fails unless each answer was sent exactly once.
            assertAnswer(app, "onRewardedVideoAvailable", "{\"available\":true}");
            assertAnswer(app, "onRewardedVideoPlacementInfo", "{\"main\":{\"rewardName\":\"gold\",\"rewardAmount\":10},"
                    + "\"bonus\":{\"rewardName\":\"gems\",\"rewardAmount\":2},\"other\":null}");
            assertAnswer(app, "onRewardedVideoPlacementsCapped", "{\"main\":false,\"bonus\":false}");
        }
    }

    @Test
    public void aShownVideoRewardsThenClosesAndCountsAgainstItsCap_unknownAndCappedPlacementsFail() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.bridge().initIronSrc("u1");
            // One show of "bonus" uses up its cap for the session.
            app.bridge().showRewardedVideo("bonus");
            RunningApp.idle();

            assertAnswer(app, "onRewardedVideoAdRewarded", "{\"placementName\":\"bonus\",\"rewardName\":\"gems\",\"rewardAmount\":2}");
            List<String> scripts = app.page().scripts;
            int rewarded = scripts.indexOf(app.page().scriptsWith("nativeAppInterface.onRewardedVideoAdRewarded(").get(0));
            int closed = scripts.indexOf(app.page().scriptsWith("nativeAppInterface.onRewardedVideoAdClosed(").get(0));
            // Index positions in the script list prove the reward reached the page before the
            // close.
            assertTrue(rewarded < closed);

            app.bridge().isRewardedVideoPlacementsCapped(new String[]{"main", "bonus"});
            // The second "bonus" show fails as capped (code 3) and "other" as unknown (code 2).
            // They fail in call order.
            app.bridge().showRewardedVideo("bonus");
            app.bridge().showRewardedVideo("other");
            RunningApp.idle();

            assertAnswer(app, "onRewardedVideoPlacementsCapped", "{\"main\":false,\"bonus\":true}");
            String call = "nativeAppInterface.onRewardedVideoAdShowFailed(";
            List<String> failures = app.page().scriptsWith(call);
            assertEquals(2, failures.size());
            assertEquals("capped", 3, new JSONObject(PageWebView.argumentOf(failures.get(0), call)).getInt("errorCode"));
            assertEquals("unknown", 2, new JSONObject(PageWebView.argumentOf(failures.get(1), call)).getInt("errorCode"));
            // Failed shows send no close, so the single close from the first show remains.
            assertEquals(1, app.page().scriptsWith("nativeAppInterface.onRewardedVideoAdClosed(").size());
        }
    }

    /** IronSource was started once, with this key for this user, and the page heard it has a video. */
    private static void assertInitialized(RunningApp app, String appKey, String userId) throws Exception {
        // Exact equality with the joined log proves IronSource logged one initialization and
        // nothing else.
        assertEquals("Initialized with app key " + appKey + " for user " + userId, ironSourceLogs());
        assertAnswer(app, "onRewardedVideoAvailabilityChanged", "{\"available\":true}");
    }

    /**
     * The page reports ready, says it has a native action queue and hands over one queued action;
     * waits until the queue's executor has passed it on to IronSource's stand-in.
     */
    private static void runQueued(RunningApp app, String name, String jsonData) throws Exception {
        // The client must be ready before the page hands over its queue.
        app.clientReady("game");
        app.pageQueues(RunningApp.queuedAction(name, jsonData));

        long deadline = System.currentTimeMillis() + 10000;
        // The action runs off the main thread, so the log is polled every 20 ms for up to 10 s.
        // Past the deadline the caller's log assertion fails.
        while (ironSourceLogs().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Idling then delivers IronSource's answer to the page.
        RunningApp.idle();
    }

    private static void assertAnswer(RunningApp app, String method, String json) throws Exception {
        // Both sides pass through JSONObject, so spacing and number or escape formatting in the
        // expected text don't matter.
        assertEquals(new JSONObject(json).toString(), new JSONObject(onlyArgument(app, method)).toString());
    }

    private static String onlyArgument(RunningApp app, String method) {
        String call = "nativeAppInterface." + method + "(";
        List<String> sent = app.page().scriptsWith(call);
        assertEquals(method, 1, sent.size());
        return PageWebView.argumentOf(sent.get(0), call);
    }

    private static String ironSourceLogs() {
        // Joins the log lines with newlines; with nothing logged this is empty, which runQueued
        // polls for.
        return String.join("\n", RunningApp.logged("IronSource"));
    }
}
