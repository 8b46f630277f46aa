// Stand-in for the Firebase Cloud Messaging SDK's FirebaseMessagingService: plain, local; not the real library.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's subclass (declared with an intent filter for "com.google.firebase.MESSAGING_EVENT")
 * overrides onMessageReceived. An intent started at the service is handed over as a received
 * message, its extras being the message's fields.
 */
public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
