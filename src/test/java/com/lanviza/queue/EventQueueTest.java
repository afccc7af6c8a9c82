/*
 * Runs a real Session against the HTTPS stub service and wires an EventQueue to it both ways, with
 * a batch size chosen per test and a temporary directory for persisted batches. Each test adds
 * events, flushes or quits, then polls until the service has recorded an upload or a file appears.
 * The service is shared, so the @After hook makes it reachable again before quitting the session;
 * a test that cut it off leaves no trace for the next one.
 */
package com.lanviza.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.config.OptionsImpl;
import com.lanviza.engine.Session;
import com.lanviza.events.Event;
import com.lanviza.events.LogEvent;
import com.lanviza.events.MarkerEvent;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.stubs.StubService;
import com.lanviza.testing.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * A session's queue uploads through the session's sender to the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    private StubService service;
    private Session session;
    private EventQueue queue;
    private String token;
    private File dir;

    /**
     * prepare() precedes start() on the session, and the queue gets options, a persistent
     * directory and its session before its own start().
     */
    private void startQueue(final int batchSize) throws Exception {
        service = StubServer.get();
        JSONObject started = StubServer.startSession();
        token = started.getString("sessionToken");
        session = new Session();
        assertFalse(session.isActive());
        session.prepare();
        session.start(token, new RestClientFactory(), started.getString("endpointAddress"));
        assertTrue(session.isActive());
        dir = Files.createTempDirectory("queue").toFile();
        queue = new EventQueue();
        // The anonymous subclass overrides only the batch size; other options keep their defaults.
        queue.setOptions(new OptionsImpl() {
            @Override public int getEventBatchSize() { return batchSize; }
        });
        queue.setPersistentLocation(dir.getPath());
        queue.setSession(session);
        session.setEventQueue(queue);
        queue.start();
    }

    @After
    public void quit() {
        service.setReachable(true);
        session.quit();
        assertFalse(session.isActive());
    }

    private JSONArray uploaded(int batch) throws Exception {
        // Waits until more than batch uploads arrived for this token, then parses the upload at
        // index batch and returns its events array.
        StubServer.await(() -> service.received(token, "events").size() > batch);
        return new JSONObject(service.received(token, "events").get(batch)).getJSONArray("events");
    }

    @Test
    public void eventsArriveAsOneBatchInOrderWithLogTimesInSessionSeconds() throws Exception {
        startQueue(64);
        for (int i = 0; i < 5; i++) queue.add(new Event(25, Collections.singletonMap("name", "step" + i)));
        LogEvent first = new LogEvent(LogEvent.Level.I, "first");
        LogEvent second = new LogEvent(LogEvent.Level.I, "second");
        // Both log events carry the same time, 1500 ms after session start. They come out as 1.5
        // and 1.500001 seconds, so equal times are kept in order one microsecond apart.
        queue.add(first, session.getStartTimeMillis() + 1500);
        queue.add(second, session.getStartTimeMillis() + 1500);
        queue.flush();

        JSONArray events = uploaded(0);
        assertEquals(7, events.length());
        for (int i = 0; i < 5; i++) assertEquals("step" + i, events.getJSONObject(i).getJSONObject("data").getString("name"));
        assertEquals(1.5, events.getJSONObject(5).getDouble("ts"), 0);
        assertEquals(1.500001, events.getJSONObject(6).getDouble("ts"), 1e-9);
    }

    @Test
    public void failedBatchIsWrittenToDiskAndSentWithItsTokenOnceTheServiceIsBack() throws Exception {
        startQueue(64);
        service.setReachable(false);
        queue.add(new Event(25, Collections.singletonMap("name", "offline")));
        queue.flush();
        // Expected file for the first saved batch: a fixed prefix, the session token and sequence
        // 000001.
        final File saved = new File(dir, "lanviza-events." + token + ".000001");
        StubServer.await(saved::exists);
        assertEquals(Collections.emptyList(), service.received(token, "events"));

        service.setReachable(true);
        // Once the service is reachable, the saved batch is uploaded without another flush, and
        // its file is removed afterwards.
        assertEquals("offline", uploaded(0).getJSONObject(0).getJSONObject("data").getString("name"));
        StubServer.await(() -> !saved.exists());
    }

    @Test
    public void aBatchThatFailsWhileTheQueueQuitsIsWrittenToDisk() throws Exception {
        startQueue(64);
        service.setReachable(false);
        queue.add(new Event(25, Collections.singletonMap("name", "last")));
        // Quit without a flush: the pending event is still sent, fails, and ends up in the same
        // first file.
        queue.quit();
        StubServer.await(new File(dir, "lanviza-events." + token + ".000001")::exists);
    }

    @Test
    public void fullQueueAddsTheMarkerToTheBatch() throws Exception {
        startQueue(4096);
        // 5000 events against a batch size of 4096: the upload holds 4096 events plus one
        // queue-full marker at index 4096, stamped with the first event's time.
        for (int i = 0; i < 5000; i++) queue.add(new Event(0));
        queue.flush();

        JSONArray events = uploaded(0);
        assertEquals(4097, events.length());
        JSONObject marker = events.getJSONObject(4096);
        assertEquals(MarkerEvent.META_TYPE_QUEUE_FULL, marker.getJSONObject("data").getInt("type"));
        assertEquals(events.getJSONObject(0).getDouble("ts"), marker.getDouble("ts"), 0);
    }
}
