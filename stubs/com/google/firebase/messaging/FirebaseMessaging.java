// Stand-in for the Firebase Cloud Messaging SDK's FirebaseMessaging: plain, local; not the real library.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/** The registration token is made once per install and kept in this stand-in's preferences. */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("FirebaseMessaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString("token", token).apply();
            Log.i("FirebaseMessaging", "Created registration token " + token);
        }
        return CompletedTask.succeeded(token);
    }
}
