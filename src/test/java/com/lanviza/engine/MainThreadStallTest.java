/*
 * Drives AnrSensor and AdditionalSensorTask by hand on one shared EventQueue, advancing
 * Robolectric's clock between calls and letting the main looper run only once. The pending events
 * are then labelled and compared as one ordered list. That checks both what each tick adds and the
 * point where each watcher goes silent.
 */
package com.lanviza.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.events.Event;
import com.lanviza.modules.sensors.scheduledSensors.AnrSensor;
import com.lanviza.queue.EventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main-thread watchers on Robolectric's paused main looper: a ping stays unanswered until the
 * looper runs, while the clock moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainThreadStallTest {

    private final EventQueue queue = new EventQueue();
    /**
     * Read by the state provider on every collect, so flipping it mid-test changes what the ANR
     * sensor does next.
     */
    private boolean crashed = false;

    private final AnrSensor anr = new AnrSensor(queue, new AnrSensor.AnrSensorStateProvider() {
        @Override
        public boolean hasAppCrashed() {
            return crashed;
        }

        @Override
        public long getSessionStartTime() {
            // The session always looks a minute old, however far the shadow clock moves.
            return System.currentTimeMillis() - 60000;
        }
    });
    private final AdditionalSensorTask responsiveness = new AdditionalSensorTask(queue);

    private void tick(int seconds) {
        // The clock moves first, then the ANR sensor collects, then the responsiveness task runs,
        // so an ANR lands ahead of that tick's delay.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        anr.collect();
        responsiveness.run();
    }

    private List<String> queued() throws Exception {
        List<String> kinds = new ArrayList<String>();
        for (Event event : queue.getPendingEvents()) {
            // Meta events are the ANR reports; every other event is labelled by its delay value.
            kinds.add(event.getType() == Event.EVENT_TYPE_META ? "anr" : "delay " + event.getData().getLong("delay"));
        }
        return kinds;
    }

    @Test
    public void aStalledMainThreadIsReportedOncePerStallUnlessTheAppCrashed() throws Exception {
        // With the looper paused, the clock reads 0, 1, 4, 5 and 6 after these ticks, matching the
        // delays reported. The ANR appears only at 5, not at 4, and not again at 6.
        tick(0);
        tick(1);
        tick(3);
        tick(1);
        tick(1);
        // Running the looper answers the outstanding ping and ends the stall.
        shadowOf(Looper.getMainLooper()).idle();
        tick(1);
        // After the idle only one more "delay 0" is expected. Muted, then crashed, then quit, the
        // watchers add nothing over a fresh six-second stall.
        responsiveness.mute();
        crashed = true;
        tick(6);
        tick(0);
        responsiveness.quit();
        tick(1);
        assertEquals(List.of("delay 0", "delay 1", "delay 4", "anr", "delay 5", "delay 6", "delay 0"), queued());
    }
}
