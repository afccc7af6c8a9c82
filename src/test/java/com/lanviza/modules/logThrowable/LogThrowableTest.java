/*
 * Checks that logged throwables reach the queue given out by the app state, with the cause chain
 * in the event text, and that only five are queued in one session. Starting a new session lifts
 * that cap, so a sixth event, given as plain trace text, is queued.
 */
package com.lanviza.modules.logThrowable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.queue.EventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * Developer throwables go to the queue with their whole trace, five per session.
 */
@RunWith(RobolectricTestRunner.class)
public class LogThrowableTest {

    @Test
    public void fiveThrowablesASessionAreQueuedWithTheirTrace() throws Exception {
        final EventQueue queue = new EventQueue();
        // Every method call on this proxy returns the same queue, so any queue the module asks the
        // app state for is the one the test reads.
        AppStateProvider state = (AppStateProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppStateProvider.class}, (proxy, method, args) -> queue);
        LogThrowable logThrowable = new LogThrowable(state);

        // Seven throwables against a limit of five: the last two must be dropped.
        for (int i = 0; i < 7; i++) {
            logThrowable.onLogThrowable(new IllegalStateException("boom", new RuntimeException("cause")));
        }
        assertEquals(5, queue.getPendingEvents().size());
        String event = queue.getPendingEvents().get(0).toJSONObject().toString();
        assertTrue(event.contains("boom") && event.contains("Caused by: java.lang.RuntimeException: cause"));

        logThrowable.onStartNewSession(RuntimeEnvironment.getApplication());
        logThrowable.onLogThrowable("a trace as text");
        assertEquals(6, queue.getPendingEvents().size());
    }
}
