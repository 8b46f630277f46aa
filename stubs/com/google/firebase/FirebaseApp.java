// Stand-in for Firebase's FirebaseApp: plain, local; not the real library.
package com.google.firebase;

import android.content.Context;

/** Holds the application context, set by FirebaseInitProvider when the app process starts. */
public final class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** A process has one application; a different one (a new Robolectric test's) replaces the old. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) {
            instance = new FirebaseApp(applicationContext);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process: "
                    + "is com.google.firebase.provider.FirebaseInitProvider in the manifest?");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
