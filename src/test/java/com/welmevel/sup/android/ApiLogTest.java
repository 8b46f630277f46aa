/*
 * Checks under Robolectric that onboarding events sent over the page's bridge reach the local game
 * server as log API requests. Each test launches a RunningApp, calls a bridge method, and then
 * takes the next API request the server received. The second test rewrites the stored first-open
 * time in BL_PREFERENCES before each call, so that one event falls outside the two-day window and
 * the other falls inside it.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The onboarding log: the page's bridge calls reaching the game server's log API.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiLogTest {

    @Test
    public void shopOpenReachesTheServerAsAnOnboardingLogEntry() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            app.bridge().logShopOpen();

            // takeApiRequest waits up to 5000 ms and returns null when nothing arrived in time;
            // the message says a request only counts when its hash was valid.
            Map<String, String> request = app.server.takeApiRequest(5000);
            assertNotNull("no API request with a valid hash", request);
            assertEquals("log", request.get("action"));
            assertEquals("elasticEntry", request.get("logFormat"));
            // The log entry travels as a JSON string in the json field, so it is parsed before its
            // fields are read.
            JSONObject entry = new JSONObject(request.get("json"));
            assertEquals("ultonboarding", entry.getString("index"));
            assertEquals("appOpenShop", entry.getString("eventName"));
            assertEquals("shop", entry.getString("eventType"));
        }
    }

    @Test
    public void onboardingEventsAreSentOnlyWithinTwoDaysOfTheFirstOpen() throws Exception {
        try (RunningApp app = RunningApp.launch("")) {
            // A first open 49 hours ago is past two days, so this shop open must not be sent; 47
            // hours is inside the window, so the registration is sent.
            firstOpenHoursAgo(49);
            app.bridge().logShopOpen();
            firstOpenHoursAgo(47);
            app.bridge().logNewRegistration();

            Map<String, String> request = app.server.takeApiRequest(5000);
            assertNotNull(request);
            assertEquals("appRegistration", new JSONObject(request.get("json")).getString("eventName"));
            // A further 500 ms wait returning null shows that the shop open was never sent after
            // the registration.
            assertNull(app.server.takeApiRequest(500));
        }
    }

    private static void firstOpenHoursAgo(long hours) {
        SharedPreferences preferences = RunningApp.context().getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE);
        preferences.edit().putLong("firstOpenTime", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours)).commit();
    }
}
