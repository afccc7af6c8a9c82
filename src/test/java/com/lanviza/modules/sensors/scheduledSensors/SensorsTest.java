/*
 * Drives each scheduled sensor, the location sensor, the battery logger and the lifecycle monitor
 * against Robolectric's simulated device, and checks which event kinds land in the shared queue.
 * setDevice writes one full set of readings: a proc-style stat file, memory, Wi-Fi, disk and
 * connectivity. queued() reports only the kinds added since its previous call, so each assertion
 * covers one round. The two shadows serve per-app memory and traffic from static fields that the
 * tests assign.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.config.OptionsImpl;
import com.lanviza.events.Event;
import com.lanviza.features.monitors.AppLifecycleMonitor;
import com.lanviza.features.monitors.SensorScheduler;
import com.lanviza.modules.sensors.BatteryLogger;
import com.lanviza.modules.sensors.SensorsCollectorTask;
import com.lanviza.queue.EventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The sensors against Robolectric's device: each queues its event when its reading changed and not
 * otherwise. Robolectric has no per-app memory or traffic figures, so the two shadows below supply
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SensorsTest.DeviceMemory.class, SensorsTest.DeviceTraffic.class})
public class SensorsTest {

    @Implements(ActivityManager.class)
    public static class DeviceMemory extends ShadowActivityManager {
        /**
         * Dalvik PSS returned for any query; setDevice changes it between rounds so the memory
         * sensor sees a new reading.
         */
        static int pss;

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = pss;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Implements(TrafficStats.class)
    public static class DeviceTraffic extends ShadowTrafficStats {
        /**
         * Received and sent byte counts returned for any uid; tests raise them to give the
         * throughput sensor traffic.
         */
        static long rx;
        static long tx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final EventQueue queue = new EventQueue();
    // Index into the queue's pending list up to which queued() has already reported events.
    private int seen = 0;

    /** The kinds queued since the last call, sorted: the type, or "m" and the subtype of a meta event. */
    private List<String> queued() throws Exception {
        List<String> kinds = new ArrayList<String>();
        List<Event> events = queue.getPendingEvents();
        // Only events past seen are reported; seen then moves to the current end so the next call
        // starts after them.
        for (Event event : events.subList(seen, events.size())) {
            kinds.add(event.getType() == Event.EVENT_TYPE_META ? "m" + event.getData().getInt("type") : String.valueOf(event.getType()));
        }
        seen = events.size();
        // Sorting makes the check independent of the order the sensors ran in; it is a string
        // sort, so "19" precedes "2" and "m13" comes after the digits.
        Collections.sort(kinds);
        return kinds;
    }

    // Builds a SignalStrength holding one GSM cell strength with the given RSSI, for the phone
    // signal sensor.
    private static SignalStrength signal(int rssi) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build();
    }

    private void setDevice(File stat, int utime, int pss, int rssi, int freeBlocks, boolean wifi) throws Exception {
        // Only the utime argument varies in this line, so the CPU sensor sees 30 and then 31
        // across rounds.
        Files.write(stat.toPath(), ("42 (my app) S 1 42 42 0 -1 4194560 100 0 0 0 " + utime + " 7 0 0 20 0 12 0 100").getBytes());
        DeviceMemory.pss = pss;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(
                new WifiInfo.Builder().setRssi(rssi).setSsid("lab".getBytes()).build());
        // Free and available blocks out of 1000 for the data directory; 500 then 400 gives the
        // disk sensor a changed reading.
        ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1000, freeBlocks, freeBlocks);
        // The last argument of newInstance is the connected flag; switching it from false to true
        // changes what the connection type sensor reads.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
    }

    @Test
    public void everyScheduledSensorQueuesItsEventOnlyWhenItsReadingChanged() throws Exception {
        File stat = File.createTempFile("stat", null);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // First-round readings: utime 30, PSS 100, Wi-Fi RSSI -60, 500 free blocks, Wi-Fi not
        // connected.
        setDevice(stat, 30, 100, -60, 500, false);

        SensorScheduler scheduler = new SensorScheduler();
        scheduler.addSensor(new CpuPerformanceSensor(queue, stat));
        scheduler.addSensor(new NetworkThroughputSensor(queue));
        scheduler.addSensor(new MemoryUsageSensor(queue, (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)));
        scheduler.addSensor(new PhoneSignalSensor(queue, telephony));
        scheduler.addSensor(new PhoneStateSensor(queue, telephony));
        scheduler.addSensor(new WifiSensor(queue, (WifiManager) app.getSystemService(Context.WIFI_SERVICE)));
        scheduler.addSensor(new DiskUsageSensor(queue));
        scheduler.addSensor(new ConnectionTypeSensor(queue, (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)));
        // Set after the throughput sensor was built, so its first collect sees a rise in received
        // bytes.
        DeviceTraffic.rx = 1000;
        shadowOf(telephony).setSignalStrength(signal(-80));
        scheduler.run();
        // All eight sensors queue on the first run because every reading is new: two events are
        // type 8 and one is a meta event of subtype 13.
        assertEquals(Arrays.asList("13", "14", "19", "2", "21", "8", "8", "m13"), queued());

        // Same strength as before and unchanged device readings, so no sensor queues anything.
        shadowOf(telephony).setSignalStrength(signal(-80));
        scheduler.run();
        assertEquals(Collections.emptyList(), queued());

        // Every reading moves: CPU time, PSS, Wi-Fi RSSI, free blocks, connection state, sent
        // bytes and signal strength.
        setDevice(stat, 31, 120, -50, 400, true);
        DeviceTraffic.tx = 10;
        shadowOf(telephony).setSignalStrength(signal(-70));
        scheduler.run();
        // Same kinds as the first round except the meta subtype, which is 12 instead of 13 after
        // the changed readings.
        assertEquals(Arrays.asList("13", "14", "19", "2", "21", "8", "8", "m12"), queued());
    }

    @Test
    public void throughputSubtractsTheRegisteredOverheadOnce() throws Exception {
        NetworkThroughputSensor sensor = new NetworkThroughputSensor(queue);
        // Registers 100 bytes of overhead under the second argument. The first collect reports
        // 1000 - 100 = 900 sent bytes and the second the full 1000, so the overhead is taken off
        // once.
        sensor.addOverheadRxTx(0, 100);
        // Raised with += because the field is static and may already hold a value; the sensor is
        // expected to report the increase.
        DeviceTraffic.tx += 1000;
        sensor.collect();
        DeviceTraffic.tx += 1000;
        sensor.collect();
        List<Event> events = queue.getPendingEvents();
        assertEquals(900, events.get(0).getData().getLong("tx"));
        assertEquals(1000, events.get(1).getData().getLong("tx"));
    }

    @Test
    public void schedulerStopsCallingSensorsWhileMutedAndOnceQuit() {
        final int[] calls = {0};
        // A SensorsCollectorTask used through its SensorScheduler type, holding one sensor that
        // counts its collect calls.
        SensorScheduler scheduler = new SensorsCollectorTask();
        scheduler.addSensor(new BaseSensor(queue) {
            @Override
            public void collect() {
                calls[0]++;
            }
        });
        scheduler.run();
        scheduler.mute();
        scheduler.run();
        scheduler.unmute();
        scheduler.run();
        scheduler.quit();
        scheduler.run();
        // Four runs: before mute, while muted, after unmute and after quit. Only the first and
        // third call collect, which gives 2.
        assertEquals(2, calls[0]);
    }

    private static Location at(double latitude) {
        Location location = new Location("app");
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        return location;
    }

    private void battery(int level, int plugged) {
        // Sticky, so a receiver registered later still gets the latest battery state; idling the
        // main looper delivers it to receivers already registered.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationAndBatteryQueueChangedReadingsWhileRecording() throws Exception {
        LocationSensor location = new LocationSensor(queue);
        // The same fix twice, then a muted fix and a fix after quit. Only the first 52.5 and the
        // 48.1 after unmute are queued: two type 6 events.
        location.onLocation(at(52.5));
        location.onLocation(at(52.5));
        location.mute();
        location.onLocation(at(48.1));
        location.unmute();
        location.onLocation(at(48.1));
        location.quit();
        location.onLocation(at(40.0));
        assertEquals(Arrays.asList("6", "6"), queued());

        final OptionsImpl options = new OptionsImpl();
        options.setBatteryEnabled(true);
        AppStateProvider appState = (AppStateProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppStateProvider.class},
                (proxy, method, args) -> method.getName().equals("getOptions") ? options : queue);
        BatteryLogger logger = new BatteryLogger(appState);
        // State before the session starts. Of the readings 80 at start, 80 again, 79 while plugged
        // in and 78 after stop, two type 7 events are expected: the repeat and the post-stop
        // reading add none.
        battery(80, 0);
        logger.onSessionStarted(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        battery(80, 0);
        battery(79, BatteryManager.BATTERY_PLUGGED_USB);
        logger.onStopSession();
        battery(78, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(Arrays.asList("7", "7"), queued());
    }

    @Test
    public void appStateAtTheStartIsSentOncePerSession() throws Exception {
        AppLifecycleMonitor monitor = new AppLifecycleMonitor();
        // Two sendInitialState calls in one attachment give one event. After reset and a fresh
        // attach, with this process marked cached, one event of another subtype follows: m4 and
        // m5.
        monitor.attach(app, queue);
        monitor.sendInitialState(app, queue);
        monitor.sendInitialState(app, queue);
        ActivityManager.RunningAppProcessInfo hidden = new ActivityManager.RunningAppProcessInfo();
        hidden.pid = android.os.Process.myPid();
        hidden.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(hidden));
        monitor.reset();
        monitor.attach(app, queue);
        monitor.sendInitialState(app, queue);
        assertEquals(Arrays.asList("m4", "m5"), queued());
    }
}
