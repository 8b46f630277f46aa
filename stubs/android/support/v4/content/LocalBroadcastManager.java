// Stand-in for the old Android support library's LocalBroadcastManager: plain, local; not the real library.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An in-process dispatcher: matching receivers get onReceive on the main looper. */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One manager per application (a new Robolectric test's application gets a new one). */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            // Unlike the support library, which keeps the first instance it makes for the whole
            // process, this stub makes a new manager whenever the application context differs,
            // dropping every receiver registered with the old one.
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.computeIfAbsent(receiver, r -> new ArrayList<>()).add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    /** Returns whether any registered receiver's filter matched the intent. */
    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                        matched.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (BroadcastReceiver receiver : matched) {
            Intent copy = new Intent(intent);
            mainHandler.post(() -> {
                boolean stillRegistered;
                synchronized (receivers) {
                    stillRegistered = receivers.containsKey(receiver);
                }
                if (stillRegistered) {
                    receiver.onReceive(appContext, copy);
                }
            });
        }
        return !matched.isEmpty();
    }
}
