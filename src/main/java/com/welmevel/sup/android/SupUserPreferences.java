/*
 * Wraps the app's private SharedPreferences for first-launch state, a stable install ID, counters
 * and a few stored strings. The constructor must run first: it reads and clears the first-open
 * flag and records the first-open time. Every write goes through one shared editor with apply, so
 * it is saved asynchronously.
 */
package com.welmevel.sup.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SupUserPreferences {

    private Boolean isFirstOpen = false;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * The flag is read and reset here, so only the first instance created after install sees true;
     * later instances see false.
     */
    @SuppressLint("CommitPrefEdits")
    SupUserPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("BL_PREFERENCES", Context.MODE_PRIVATE);
        editor = preferences.edit();
        setupFirstOpening();
        if (getFirstOpen())
            setFirstOpenTime();

    }

    private void setupFirstOpening() {
        setFirstOpen(preferences.getBoolean("isFirstOpen", true));
        // Written back as false right after the read, so the next launch reads false.
        editor.putBoolean("isFirstOpen", false).apply();
    }

    public Boolean getFirstOpen() {
        return isFirstOpen;
    }

    /**
     * Created on the first call and stored, so every later call returns the same ID until the app
     * data is cleared.
     */
    public String getBLUniqueID() {
        String id = preferences.getString("uniqueID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            editor.putString("uniqueID", id).apply();
        }
        return id;
    }

    private void setFirstOpenTime() {
        editor.putLong("firstOpenTime", System.currentTimeMillis()).apply();
    }

    public long getFirstOpenTime() {
        // 0 when no first-open time was stored.
        return preferences.getLong("firstOpenTime", 0);
    }


    private void setFirstOpen(Boolean firstOpen) {
        isFirstOpen = firstOpen;
    }

    public int getURLLoadCount() {
        return preferences.getInt("urlLoadCount", 0);
    }

    public void setURLLoadCount(int number) {
        editor.putInt("urlLoadCount", number).apply();
    }

    public int getPurchaseCount() {
        return preferences.getInt("purchaseCount", 0);
    }

    public void setPurchaseCount(int number) {
        editor.putInt("purchaseCount", number).apply();
    }

    public void setString(String key, String value) {
        editor.putString(key, value).apply();
    }

    /**
     * Returns "" for a key never set, not null.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void setGAID(String gaid){
        editor.putString("GAID", gaid).apply();
    }

    public String getGAID(){
        return preferences.getString("GAID", "");
    }

    /**
     * The Huawei advertising ID; "" where none was stored, as on devices without Huawei services.
     */
    public String getHAID(){
        return preferences.getString("HAID", "");
    }

    public void setLastAttemtedGameID(String gameId){
        setString("lastAttemtedGameID", gameId);
    }

    public String getLastAttemtedGameID(){
        return getString("lastAttemtedGameID");
    }

}
