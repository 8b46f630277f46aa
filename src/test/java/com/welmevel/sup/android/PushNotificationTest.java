/*
 * Checks how push notification data travels into the game page as JavaScript calls, whether it
 * arrives on the launch intent, on a new intent or through the messaging service. Each test starts
 * the app through RunningApp and drives it with intents, service callbacks or the bridge's ready
 * signal. It then reads the scripts the game web view was asked to evaluate. Click data is
 * expected to wait until the page reports ready for the matching game, so tests call
 * deliverNotificationData both before and after clientReady and compare counts.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Prefixes of the page calls: scriptsWith counts every evaluated script containing one, and
     * argumentOf reads the JSON argument that follows it.
     */
    private static final String CLICKED = "nativeAppInterface.onNotificationClicked(";
    private static final String RECEIVED = "nativeAppInterface.onNotificationReceived(";

    /** The intent a tapped notification opens the app with: the push message's fields as extras. */
    private static Intent notification(String gameID, String additionalUrlParameters) {
        // The gameID extra decides whether the open game takes the data directly or another game
        // is loaded. The eventKey value shows up as the type in the logged opened-from-push event.
        Intent intent = new Intent(RunningApp.context(), MainActivity.class)
                .putExtra("google.message_id", "0:1700000000000%" + gameID)
                .putExtra("gameID", gameID)
                .putExtra("eventKey", "attackWarning");
        // Null omits the extra entirely instead of storing a null string, as the running-app test
        // does.
        if (additionalUrlParameters != null) {
            intent.putExtra("additional_url_parameters", additionalUrlParameters);
        }
        return intent;
    }

    /** Lets the web view manager's executor hand over the notification data it was given. */
    private static void deliverNotificationData(RunningApp app) throws Exception {
        // The empty task is a barrier: get blocks until it has run. After five seconds it throws
        // TimeoutException and fails the test instead of hanging.
        app.activity.appContext.getSupWebViewManager().executorService.submit(() -> { }).get(5, TimeUnit.SECONDS);
        // Work the executor posted to the main looper only runs when that looper is drained, so
        // scripts evaluated there appear after this.
        RunningApp.idle();
    }

    private static JSONObject argumentOf(String script, String call) throws Exception {
        return new JSONObject(PageWebView.argumentOf(script, call));
    }

    @Test
    public void openedFromANotificationTheGameLoadsAndTheDataReachesThePageOnceItIsReady() throws Exception {
        // The loaded URL must end with the game ID and then the extra parameters copied verbatim,
        // so the value has to carry its own leading ampersand.
        RunningApp app = RunningApp.launchWith(notification("4711", "&panel=news"));

        String loaded = app.page().getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("https://www.example.com/play.php?l=1"));
        assertTrue(loaded, loaded.endsWith("&gameID=4711&panel=news"));
        assertTrue(RunningApp.logged("AppsFlyer").contains("Event sent: af_opened_from_push_notification {type=attackWarning}"));
        deliverNotificationData(app);
        // Before the page is ready the data is held back: delivering it yields no click call yet.
        assertTrue(app.page().scriptsWith(CLICKED).isEmpty());

        // Once game 4711 is ready, the held data arrives as exactly one click call carrying both
        // fields.
        app.clientReady("4711");
        deliverNotificationData(app);

        List<String> clicked = app.page().scriptsWith(CLICKED);
        assertEquals(1, clicked.size());
        JSONObject data = argumentOf(clicked.get(0), CLICKED);
        assertEquals("4711", data.getString("gameID"));
        assertEquals("&panel=news", data.getString("additional_url_parameters"));
    }

    @Test
    public void aNotificationTappedWhileRunningGoesToTheOpenGameOrReloadsWithItsOwn() throws Exception {
        RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));
        // Launched without a notification, the open game is whatever the page reports ready: here
        // 4711.
        app.clientReady("4711");
        String openGameUrl = app.page().getLastLoadedUrl();

        // the same game is open: the data goes straight to the page
        app.controller.newIntent(notification("4711", null));
        // For the same game the URL stays unchanged and a single click call follows.
        deliverNotificationData(app);
        assertEquals(openGameUrl, app.page().getLastLoadedUrl());
        assertEquals(1, app.page().scriptsWith(CLICKED).size());

        // another game: it is loaded, and its data reaches the page once that game is ready
        app.controller.newIntent(notification("5000", null));
        // The reload to game 5000 is posted, so the looper is idled before the URL is read.
        RunningApp.idle();
        String loaded = app.page().getLastLoadedUrl();
        assertTrue(loaded, loaded.contains("/play.php?") && loaded.endsWith("&gameID=5000"));
        deliverNotificationData(app);
        // Still one: that count is the earlier call for 4711, because game 5000 is not ready yet.
        assertEquals(1, app.page().scriptsWith(CLICKED).size());

        app.clientReady("5000");
        deliverNotificationData(app);
        List<String> clicked = app.page().scriptsWith(CLICKED);
        // The scripts accumulate over the page's life, so the new call for 5000 is the second
        // entry.
        assertEquals(2, clicked.size());
        assertEquals("5000", argumentOf(clicked.get(1), CLICKED).getString("gameID"));
    }

    @Test
    public void aMessageReceivedWhileTheAppIsStartedReachesThePage() throws Exception {
        RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));
        app.clientReady("4711");
        // The service is built through its lifecycle and fed a message bundle directly, with no
        // real delivery involved.
        SupFirebaseMessagingService service = Robolectric.setupService(SupFirebaseMessagingService.class);
        Bundle message = new Bundle();
        message.putString("google.message_id", "0:1700000000001%4711");
        message.putString("body", "Your capital is under attack");

        service.onMessageReceived(new RemoteMessage(message));
        RunningApp.idle();
        deliverNotificationData(app);

        List<String> received = app.page().scriptsWith(RECEIVED);
        assertEquals(1, received.size());
        assertEquals("Your capital is under attack", argumentOf(received.get(0), RECEIVED).getString("body"));

        // once the app is stopped its receiver is gone
        app.controller.pause().stop();
        service.onMessageReceived(new RemoteMessage(message));
        RunningApp.idle();
        deliverNotificationData(app);
        // The message after stop produces no second received call.
        assertEquals(1, app.page().scriptsWith(RECEIVED).size());
    }

    @Test
    public void eachShownNotificationOpensTheAppWithItsOwnFieldsNumbersIncluded() throws Exception {
        RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));
        // One gameID is a JSON number and the other a string. Both must arrive on the
        // notification's intent as string extras.
        SupPushNotificationManager manager = app.activity.appContext.getSupNotificationManager();

        manager.showPushNotification(new JSONObject("{\"title\":\"Attack\",\"body\":\"Your capital is under attack\",\"gameID\":4711}"));
        manager.showPushNotification(new JSONObject("{\"title\":\"News\",\"body\":\"A new map\",\"gameID\":\"5000\"}"));
        // The notifications are posted from the activity's executor, so an empty task is waited on
        // as a barrier first.
        app.activity.executorService.submit(() -> { }).get(5, TimeUnit.SECONDS);

        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        Map<String, String> gameByTitle = new HashMap<>();
        // Results are keyed by title, so the order the notification manager lists them in does not
        // matter.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            gameByTitle.put(shadowOf(notification).getContentTitle().toString(),
                    shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("gameID"));
        }
        assertEquals(Map.of("Attack", "4711", "News", "5000"), gameByTitle);
    }

    @Test
    public void theFirebaseTokenReachesThePageOnceItIsReady() {
        RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));
        // No token call may reach the page before it reports ready.
        assertFalse(app.page().scripts.stream().anyMatch(s -> s.contains("checkAndUpdateFirebaseToken")));

        app.clientReady("4711");

        // The expected call embeds the token the Firebase task reports, inside single quotes.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(1, app.page().scriptsWith("nativeAppInterface.checkAndUpdateFirebaseToken('" + token + "');").size());
    }
}
