/*
 * Bridges push notifications between Android and the web client hosted in the WebView.
 * Notification data arrives in three ways: as extras of the launch intent read in the constructor,
 * as extras of a clicked notification's intent in onNotificationClicked, and as local broadcasts
 * caught while the receiver is registered between onStart and onStop. When the client cannot take
 * the data yet, it is held in cachedNotificationData and handed over once onClientReady is called.
 * showPushNotification builds and posts a system notification whose click intent carries the JSON
 * fields as extras, so a click feeds the same path.
 */
package com.welmevel.sup.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SupPushNotificationManager {

    private static final String DEBUG_TAG = "Welmevel";
    /**
     * Notification data waiting for the web client; set when the client is not ready or a reload
     * is started, and cleared after delivery in onClientReady.
     */
    private Map<String, String> cachedNotificationData = null;
    private SupMainActivity activity;
    private SupWebViewManager supWebViewManager;
    private final SupAnalytics supAnalytics;
    private final SupJavascriptInterface jsInterface;
    private final SupResourceProvider resourceProvider;

    SupPushNotificationManager(SupMainActivity mainActivity, SupWebViewManager supWebViewManager, SupAnalytics supAnalytics, SupJavascriptInterface jsInterface, SupResourceProvider resourceProvider) {
        activity = mainActivity;
        this.supWebViewManager = supWebViewManager;
        this.supAnalytics = supAnalytics;
        this.jsInterface = jsInterface;
        this.resourceProvider = resourceProvider;

        // For a launch from a notification, the game and URL parameters are set before the first
        // page load, and the data is kept until the client reports ready. Any exception goes to
        // the JavaScript interface instead of stopping construction.
        if (isOpenedFromNotification(activity.getIntent())) {
            try {
                Intent intent = activity.getIntent();
                Map<String, String> data = getNotificationData(intent);
                supAnalytics.logPNOpening(data.get("eventKey"));
                supWebViewManager.setURLParameters(data.get("gameID"), data.get("additional_url_parameters"));
                cachedNotificationData = data;
            } catch (Exception e) {
                jsInterface.onJavaException(e.getMessage(), e.getStackTrace());
            }
        }
    }

    /**
     * Must be paired with onStop, so the receiver only gets broadcasts while the activity is
     * started.
     */
    protected void onStart() {
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("MyOnMessageReceivedIntent"));
    }

    protected void onStop() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }


    /**
     * Forwards broadcast data straight to the client with false, unlike the true used for
     * notifications the user opened; the action is checked again although the filter already
     * limits it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(DEBUG_TAG, "onReceive");
            if (Objects.equals(intent.getAction(), "MyOnMessageReceivedIntent")) {
                Map<String, String> data = getNotificationData(intent);
                supWebViewManager.passNotificationDataToClient(data, false);
            }
        }
    };

    /**
     * Delivers the held data at most once, then drops it so a later ready signal does not resend
     * it.
     */
    public void onClientReady() {
        if (cachedNotificationData != null) {
            supWebViewManager.passNotificationDataToClient(cachedNotificationData, true);
            cachedNotificationData = null;
        }
    }


    /**
     * A launch counts as from a notification when the extra named by the resource provider is
     * present; a null intent throws inside the try and gives false.
     */
    public boolean isOpenedFromNotification(Intent intent) {
        try {
            if (intent.getStringExtra(resourceProvider.getPushNotificationIDField()) != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies each extra with Bundle.getString, so an extra that is not a String is stored as null;
     * an intent without extras gives an empty map.
     */
    private Map<String, String> getNotificationData(Intent intent) {
        Map<String, String> data = new HashMap<>();
        if ( intent.getExtras()== null)
            return data;

        for (String key : intent.getExtras().keySet()) {
            String value = intent.getExtras().getString(key);
            data.put(key, value);
        }
        return data;
    }

    public void onNotificationClicked(Intent intent) {
        Map<String, String> data = getNotificationData(intent);
        if (data == null)
            return;
        String push_notification_url_parameters = data.get("additional_url_parameters");
        String push_notification_gameID = data.get("gameID");

        supAnalytics.logPNOpening(data.get("eventKey"));
        supWebViewManager.setURLParameters(push_notification_gameID, push_notification_url_parameters);

        // A reload is needed when the client is not ready yet, when the notification names a
        // different game, or when it brings URL parameters. For example, with the client ready,
        // current gameID "7", notification gameID "7" and no parameters, there is no reload and
        // the data goes to the client at once.
        boolean reloadNeed = !jsInterface.isClientReady ||
                (push_notification_gameID != null && !supWebViewManager.gameID.equals(push_notification_gameID)) ||
                push_notification_url_parameters != null;
        if (data.get("external_url") != null) {
            reloadNeed = false;
        }// external_url notifications don't need a reload


        // On reload the data is cached so onClientReady passes it to the freshly loaded client;
        // without a reload it is passed now, or cached when the client is not ready, which here
        // only happens for external_url notifications.
        if (reloadNeed) {
            cachedNotificationData = data;
            supWebViewManager.loadURLWithDeepLinkToWebView();
        } else if (jsInterface.isClientReady) {
            supWebViewManager.passNotificationDataToClient(data, true);
        } else {
            cachedNotificationData = data;
        }
    }

    public void showPushNotification(final JSONObject json) {
        // Runs on the activity's executor, so the notification is built off the caller's thread.
        activity.executorService.submit(new Runnable() {
            @Override
            public void run() {
                Log.i(DEBUG_TAG, "showPushNotification: " + json.toString());
                String title = "";
                String body = "";

                // optString gives "" for a missing title, while a missing body throws and leaves
                // body as "".
                try {
                    title = json.optString("title");
                    body = json.get("body").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Context context = activity.getApplicationContext();
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a
                // new one, so the click arrives as a new intent.
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();
                // Each JSON field becomes a string extra, so the click intent carries the same
                // keys that getNotificationData reads; a field that getString rejects is skipped.
                for (int i = 0; i < json.names().length(); i++) {
                    try {
                        String key = json.names().getString(i);
                        bundle.putString(key, json.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                intent.putExtras(bundle);

                // A random 32-bit value taken from a UUID's 128 bits. It serves as both the
                // notification ID and the PendingIntent request code, so each notification stays
                // separate and FLAG_UPDATE_CURRENT does not overwrite the extras of another
                // pending notification with an equal intent.
                int notificationID = Math.abs(new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16).intValue());
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID /* Request code */, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);
                notificationBuilder.setContentIntent(pendingIntent);

                // The theme-aware getColor overload only exists from Marshmallow on; older
                // versions use the one without a theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    notificationBuilder.setColor(activity.getResources().getColor(R.color.colorNotification, activity.getApplication().getTheme()));
                } else {
                    notificationBuilder.setColor(activity.getResources().getColor(R.color.colorNotification));
                }
                Notification notification = notificationBuilder.build();
                NotificationManagerCompat managerCompat = NotificationManagerCompat.from(activity.getApplicationContext());
                managerCompat.notify(notificationID, notification);

            }
        });
    }

    /**
     * Cancels every notification this app has posted, including those from showPushNotification.
     */
    void RemoveAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
