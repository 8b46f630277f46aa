// Stand-in for Google Play services' AdvertisingIdClient: plain, local; not the real library.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/** The advertising ID is a random UUID made once and kept in this stand-in's own preferences. */
public class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("AdvertisingIdClient", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString("advertising_id", null);
            if (id == null) {
                // Unlike Play services, which give one ID per device, this stub makes a random
                // UUID per app, kept in the app's own preferences and renewed when app data is
                // cleared.
                id = UUID.randomUUID().toString();
                prefs.edit().putString("advertising_id", id).commit();
                Log.i("AdvertisingIdClient", "Created advertising ID " + id);
            }
            return new Info(id);
        }
    }

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
