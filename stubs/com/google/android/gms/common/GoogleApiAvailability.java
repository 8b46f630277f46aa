// Stand-in for Google Play services' GoogleApiAvailability: plain, local; not the real library.
package com.google.android.gms.common;

import android.content.Context;

/** The stand-in Play services ship with the app, so they are always present. */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
