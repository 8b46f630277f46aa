/*
 * Turns remote-config flags into analytics prediction events. The constructor creates a
 * SupRemoteConfig and registers fetch callbacks on it. A successful fetch reads a JSON array of
 * name, event and type entries and appends them to remotePredictionConfigs. It then checks each
 * boolean flag and logs that entry's event when the flag is true. A missing config, parse errors
 * and unsupported types are logged and recorded to Crashlytics instead of being thrown.
 */
package com.welmevel.sup.android;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupPredictionTracker {

    /**
     * Remote-config key whose string value holds the JSON array read by parsePredictionMap.
     */
    final static public String REMOTE_PREDICTION_CONFIG_EVENT_MAP_KEY = "prediction_config_event_map";

    final private SupRemoteConfig remoteConfig;
    final private SupAnalytics supAnalytics;
    /**
     * Only parsePredictionMap adds entries here, and it appends without clearing, so each
     * successful fetch adds to the entries already held.
     */
    final private List<RemotePredictionConfig> remotePredictionConfigs = new ArrayList<>();

    /**
     * Callbacks must be registered before the fetch completes, because SupRemoteConfig only runs
     * the callbacks it holds when the result arrives. The fetch SupRemoteConfig starts completes
     * on a later main-loop turn, so registering right after creating it is in time.
     */
    SupPredictionTracker(SupMainActivity activity, SupResourceProvider resourceProvider, SupAnalytics supAnalytics, SupLogger logger, SupUtils utils) {
        this.remoteConfig = new SupRemoteConfig(activity);
        this.supAnalytics = supAnalytics;

        remoteConfig.onFetchSuccess(this::onFetchSuccess);
        remoteConfig.onFetchFail(this::onFetchFail);

    }

    public List<RemotePredictionConfig> getRemotePredictionConfigs() {
        // Returns the live list rather than a copy, so callers see entries added later.
        return remotePredictionConfigs;
    }
    // ***********************************************************************************************
    // PACKAGE
    // ***********************************************************************************************

    void logPredictionEvents() {
        // Every held config is evaluated on each call, including those parsed on earlier fetches.
        for (RemotePredictionConfig remotePredictionConfig : remotePredictionConfigs) {
            Log.d("Welmevel", "Remote Prediction Config: " + remotePredictionConfig.toString());
            // Only the "boolean" type is handled; the config's name is read as a boolean flag, and
            // a true value sends its configured event.
            if ("boolean".equals(remotePredictionConfig.getType())) {
                boolean value = remoteConfig.getBoolean(remotePredictionConfig.getName());
                if (value) {
                    String eventName = remotePredictionConfig.getEvent();
                    Log.d("Welmevel", "Remote Prediction Event: " + eventName);
                    supAnalytics.logPredictionEvent(eventName);
                }
            } else {
                // Other types are recorded without stopping the loop, so the remaining configs are
                // still evaluated.
                RuntimeException rte = new RuntimeException("Unsupported config type");
                Log.e("Welmevel", "Unsupported config type", rte);
                FirebaseCrashlytics.getInstance().recordException(rte);
            }
        }
    }

    void onFetchFail() {
        Log.d("Welmevel", "Remote Config Fetch Failed");
    }

    void onFetchSuccess() {
        Log.d("Welmevel", "Remote Config Fetch Succeeded");

        String remotePredictionMap = remoteConfig.getString(REMOTE_PREDICTION_CONFIG_EVENT_MAP_KEY);
        Log.d("Welmevel", "Remote Config Map: " + remotePredictionMap);
        // An empty string is treated as the key not being set up.
        if (remotePredictionMap.isEmpty()) {
            RuntimeException re = new RuntimeException("prediction_config_event_map config is not configured. Visit firebase console " +
                    "and setup 'prediction_config_event_map' config for com.welmevel.supremacy1914");
            Log.e("Welmevel", re.getMessage(), re);
            FirebaseCrashlytics.getInstance().recordException(re);
        } else {
            parsePredictionMap(remotePredictionMap);
            logPredictionEvents();
        }
    }

    /**
     * Expects input such as [{"name":"churn_flag","event":"churn_predicted","type":"boolean"}],
     * with name, event and type each required. A JSONException stops parsing, but entries added
     * before the bad element stay in the list.
     */
    void parsePredictionMap(String json) {
        try {
            JSONArray remoteConfigsJson = new JSONArray(json);
            for (int i = 0; i < remoteConfigsJson.length(); i++) {
                JSONObject remoteConfigJson = remoteConfigsJson.getJSONObject(i);
                RemotePredictionConfig remotePredictionConfig = new RemotePredictionConfig();
                remotePredictionConfig.setName(remoteConfigJson.getString("name"));
                remotePredictionConfig.setEvent(remoteConfigJson.getString("event"));
                remotePredictionConfig.setType(remoteConfigJson.getString("type"));
                remotePredictionConfigs.add(remotePredictionConfig);
            }
        } catch (JSONException e) {
            Log.e("Welmevel", "Remote Config Fetch | JSON parsing failed: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
