package com.welmevel.sup.android;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Looks the Google advertising ID up off the main thread, as the lookup requires, and stores it
 * with setGAID on the main thread. A failed lookup stores null, which reads back as "".
 */
@SuppressWarnings("deprecation")
public class RetrieveGoogleAdvertisingIDAndStoreTask extends AsyncTask<Void, Void, String> {

    private static final String DEBUG_TAG = RetrieveGoogleAdvertisingIDAndStoreTask.class.getName();

    private final SupMainActivity activity;
    private final SupUserPreferences supUserPreferences;
    private final SupLogger logger;

    public RetrieveGoogleAdvertisingIDAndStoreTask(SupMainActivity activity, SupUserPreferences supUserPreferences, SupLogger logger) {
        this.activity = activity;
        this.supUserPreferences = supUserPreferences;
        this.logger = logger;
    }

    @Override
    protected String doInBackground(Void... voids) {
        AdvertisingIdClient.Info idInfo = null;

        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException | IOException | GooglePlayServicesRepairableException e) {
            logger.w(DEBUG_TAG, "advertising ID lookup failed", e);
        }
        return idInfo == null ? null : idInfo.getId();
    }

    @Override
    protected void onPostExecute(String advertId) {
        supUserPreferences.setGAID(advertId);
    }
}
