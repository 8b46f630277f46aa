// Stand-in for the Firebase Remote Config SDK: plain, local; not the real library.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.CompletedTask;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Values come from the app's defaults XML. There is no Remote Config server: a fetch succeeds
 * with no remote values, so after activation the defaults are what the getters return.
 */
public class FirebaseRemoteConfig {

    private static final Set<String> TRUE_VALUES = Set.of("true", "1", "yes", "on");
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            FirebaseApp.getInstance(); // like the real SDK, this needs the app initialized
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return CompletedTask.succeeded(null);
    }

    /** Reads {@code <defaultsMap><entry><key/><value/></entry>...</defaultsMap>} from res/xml. */
    public synchronized Task<Void> setDefaultsAsync(int xmlResId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlResId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null) {
                        read.put(key, value == null ? "" : value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "Could not read the defaults XML", e);
            return CompletedTask.failed(e);
        }
        defaults.clear();
        defaults.putAll(read);
        return CompletedTask.succeeded(null);
    }

    /** The result is whether activation changed the active values. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = new HashMap<>(); // no server, so nothing remote
        Log.i("FirebaseRemoteConfig", "Fetched no remote values (no server; minimum fetch interval "
                + settings.minimumFetchIntervalInSeconds + " s); the defaults stay in effect");
        boolean changed = !fetched.equals(activated);
        activated.clear();
        activated.putAll(fetched);
        return CompletedTask.succeeded(changed);
    }

    public synchronized boolean getBoolean(String key) {
        return TRUE_VALUES.contains(getString(key).toLowerCase(Locale.ROOT));
    }

    public synchronized String getString(String key) {
        String value = activated.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }
}
