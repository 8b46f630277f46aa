/*
 * Wraps the app-wide Firebase Remote Config instance for the prediction tracker and other callers.
 * The constructor applies a fetch interval and in-app defaults, then starts fetchAndActivate; when
 * that task completes it runs every registered success or fail callback in turn. Callers register
 * callbacks through onFetchSuccess and onFetchFail before completion, and read values afterwards
 * through getBoolean and getString.
 */
package com.welmevel.sup.android;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;

public class SupRemoteConfig {

    final private List<Runnable> fetchSuccessCallbacks = new ArrayList<>();
    final private List<Runnable> fetchFailCallbacks = new ArrayList<>();
    private final FirebaseRemoteConfig firebaseRemoteConfig;

    // ***********************************************************************************************
    // PACKAGE
    // ***********************************************************************************************
    SupRemoteConfig(SupMainActivity mainActivity) {
        // Uses the shared app-wide Remote Config instance.
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // 3600 seconds is one hour; a fetch within that window of the last successful one is
        // served from the locally cached values instead of the server.
        final FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Passing the activity scopes the listener to it, so if the activity stops before the task
        // completes, neither callback list runs.
        firebaseRemoteConfig
                .fetchAndActivate()
                .addOnCompleteListener(mainActivity, task -> {
                    if (task.isSuccessful()) {
                        onFetchSuccess();
                    } else {
                        onFetchFail();
                    }
                });
    }

    // ***********************************************************************************************
    // PRIVATE
    // ***********************************************************************************************
    private void onFetchFail() {
        // Runs on the main thread, where the activity-scoped listener delivers its result.
        for (Runnable callback : fetchFailCallbacks) {
            callback.run();
        }
    }

    private void onFetchSuccess() {
        for (Runnable callback : fetchSuccessCallbacks) {
            callback.run();
        }
    }

    // ***********************************************************************************************
    // PUBLIC
    // ***********************************************************************************************
    public boolean getBoolean(String key) {
        // Before a fetch is activated this reads the defaults from remote_config_defaults, and
        // gives false for a key found in neither.
        return firebaseRemoteConfig.getBoolean(key);
    }
    public String getString(String key) {
        return firebaseRemoteConfig.getString(key);
    }

    /**
     * Callbacks run once per completed fetch, in registration order. A callback added after
     * completion is not called for that fetch.
     */
    public void onFetchFail(Runnable runnable) {
        fetchFailCallbacks.add(runnable);
    }
    public void onFetchSuccess(Runnable runnable) {
        fetchSuccessCallbacks.add(runnable);
    }
}
