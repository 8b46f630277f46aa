/*
 * Tests the loop that polls the ready page for its queued native actions and runs them. pageQueues
 * sets up the page's answer. The actions run on a background thread, so awaitLog rescans ShadowLog
 * for up to five seconds and returns each effect's position in the whole log, and comparing these
 * positions proves the order. Polls are counted as the scripts containing SUPPORT_CHECK that the
 * main loop sends to the page.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.welmevel.sup.android.ads.AdManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The native action queue: polling the ready page for its queued actions and running them.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeActionQueueTest {

    /**
     * Text found in every polling script, so counting the scripts that contain it counts the
     * polls.
     */
    private static final String SUPPORT_CHECK = ".getQueuedActions)";

    @Test
    public void runsTheQueuedActionsInOrderRecordingAndSkippingAnUnknownOne() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.clientReady("");
            app.pageQueues(
                    RunningApp.queuedAction("beforeLoadAnotherGame", "{\"gameID\":\"42\"}"),
                    RunningApp.queuedAction("noSuchAction", "{}"),
                    RunningApp.queuedAction("logTutorialEvent", "{\"name\":\"intro\"}"),
                    RunningApp.queuedAction("initIronSrcWithAppKey", "{\"appKey\":\"k\",\"userID\":\"u\"}"));

            // Log positions with recorded < tutorial < ironSource show that the actions ran in
            // queue order, and that the unknown action was recorded as
            // UnsupportedOperationException without stopping the ones after it.
            int ironSource = awaitLog(AdManager.class.getName(), "initializing IronSource for user u");
            int tutorial = awaitLog("AppsFlyer", "af_tutorial_completion");
            int recorded = awaitLog("FirebaseCrashlytics", "UnsupportedOperationException");
            assertTrue("in order", recorded < tutorial && tutorial < ironSource);
            assertTrue(logText(recorded), logText(recorded).contains("noSuchAction"));
            assertTrue(logText(tutorial), logText(tutorial).contains("intro"));
            // beforeLoadAnotherGame leaves no log line, so its effect is checked through the
            // gameID it stored.
            String lastAttempted = RunningApp.context().getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE).getString("lastAttemtedGameID", "");
            assertEquals("42", lastAttempted);
        }
    }

    @Test
    public void pollingStopsWhilePausedAndStartsAgainOnResume() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            // 100 ms of main-loop time is enough for at least one poll to go out.
            tick();
            assertTrue(app.page().scriptsWith(SUPPORT_CHECK).size() > 0);

            app.controller.pause();
            RunningApp.idle();
            int polls = app.page().scriptsWith(SUPPORT_CHECK).size();
            // Half a second of main-loop time while paused adds no poll to the count taken just
            // after pausing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(polls, app.page().scriptsWith(SUPPORT_CHECK).size());

            app.controller.resume();
            tick();
            assertTrue(app.page().scriptsWith(SUPPORT_CHECK).size() > polls);
        }
    }

    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String logText(int index) {
        // The index is into the whole log, as awaitLog returned it, not into one tag's lines.
        ShadowLog.LogItem item = new ArrayList<>(ShadowLog.getLogs()).get(index);
        return item.msg + " " + item.throwable;
    }

    /**
     * The index in the whole log of the first line under the tag whose message or throwable
     * contains the text, waiting for the action queue's background thread to write it.
     */
    private static int awaitLog(String tag, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            List<ShadowLog.LogItem> logs = new ArrayList<>(ShadowLog.getLogs());
            for (int i = 0; i < logs.size(); i++) {
                // Message and throwable are joined, so the text may match either one; the first
                // matching line is the one returned.
                if (logs.get(i).tag.equals(tag) && (logs.get(i).msg + " " + logs.get(i).throwable).contains(text)) {
                    return i;
                }
            }
            // Fails once five seconds have passed with no match; otherwise it sleeps 20 ms and
            // scans a fresh copy of the log.
            assertTrue("no log under " + tag + " with " + text, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
