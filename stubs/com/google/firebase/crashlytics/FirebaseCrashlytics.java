// Stand-in for the Firebase Crashlytics SDK: plain, local; not the real library.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Non-fatals go to the log under "FirebaseCrashlytics"; there is no report server. */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w("FirebaseCrashlytics", "recordException was given null; nothing recorded");
            return;
        }
        Log.e("FirebaseCrashlytics", "Non-fatal recorded", throwable);
    }
}
