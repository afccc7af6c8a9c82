/*
 * A session-scoped battery listener. onSessionStarted registers a receiver on the application
 * context when the options allow it, onStopSession removes it, and onBatteryChanged turns each
 * broadcast into a percent, status and plug reading. The last reading is kept as a string and
 * compared so duplicates are dropped. It is cleared on stop, so each session queues its first
 * reading.
 */
package com.lanviza.modules.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.config.Options;
import com.lanviza.events.Event;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * While a session runs with the battery option on, listens to the battery broadcast and queues
 * event type 7 with the charge level (percent), charging status and power source whenever one of
 * them changed. It starts listening when the session has started and stops when it stops.
 */
public class BatteryLogger extends LifecycleCallbacks {

    private static final String LEVEL = "level";
    private static final String STATUS = "status";
    private static final String PLUGGED = "plugged";

    private final AppStateProvider appState;
    private Context context;
    /**
     * The key for change detection, e.g. "57 2 1"; null until the first reading of a session.
     */
    private String last = null;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(intent);
        }
    };

    public BatteryLogger(AppStateProvider appState) {
        this.appState = appState;
    }

    @Override
    public void onSessionStarted(Context context, JSONObject jsonObject) {
        // Unregisters any receiver left from an earlier start first, so a second onSessionStarted
        // never registers the receiver twice.
        onStopSession();
        Options options = appState.getOptions();
        if (options != null && options.isBatteryEnabled()) {
            // Kept so that onStopSession unregisters from the same context the receiver was
            // registered with.
            this.context = context.getApplicationContext();
            // ACTION_BATTERY_CHANGED is sticky, so the current state reaches the receiver right
            // after registration and is queued as the session's first reading.
            this.context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    @Override
    public void onStopSession() {
        // context is non-null only while the receiver is registered, so a stop before any start,
        // or a repeated stop, does nothing.
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
            last = null;
        }
    }

    private void onBatteryChanged(Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales the raw level to a percent with integer division: level 57 on scale 200 gives
        // 5700 / 200 = 28. A scale of 0 or less gives -1.
        int level = scale > 0 ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale : -1;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        String reading = level + " " + status + " " + plugged;
        if (reading.equals(last)) {
            return;
        }
        last = reading;

        Map<String, Object> values = new HashMap<String, Object>(3);
        values.put(LEVEL, level);
        values.put(STATUS, status);
        values.put(PLUGGED, plugged);
        appState.getEventQueue().add(new Event(Event.EVENT_TYPE_BATTERY, values));
    }
}
