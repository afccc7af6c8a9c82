/*
 * Drives the public LanviZa facade as an app would and checks what the StubService stored for the
 * session. Most tests begin a session, call the facade, then stop it so queued events are sent,
 * and select the received events by their type number. A few instead check a single request kind,
 * such as start, files or audio.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.lanviza.testing.StubServer;
import com.lanviza.utils.Strings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The public facade over the running engine, against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LanviZaTest extends HostApp {

    /** Begins with a developer option. */
    private void begin() throws Exception {
        // The METRICS option is expected as a field of the start request, which the first test
        // asserts.
        LanviZa.beginWithOptions(app, APP, Collections.singletonMap(Strings.METRICS, "cpu"));
        awaitSession();
    }

    @Test
    public void beginStartsASessionWithDeviceDataAndOptionsAndReportsTheBuild() throws Exception {
        begin();
        JSONObject start = received("start");
        assertEquals(APP, start.getString(Strings.TOKEN));
        assertEquals("cpu", start.getString(Strings.METRICS));
        // Device data arrives as a JSON string inside the start request, so it is parsed a second
        // time to read the model.
        assertEquals(android.os.Build.MODEL, new JSONObject(start.getString(Strings.DEVICE_DATA)).getString("model"));
        assertEquals(app.getPackageName(), received("buildInfo").getString("bundleIdentifier"));
    }

    @Test
    public void pauseResumeAndStopAreRecorded() throws Exception {
        begin();
        LanviZa.pause();
        LanviZa.resume();
        List<Integer> meta = metaTypes(stopAndReadEvents());
        // Requires 34, 35 and 19 in that order; a missing one gives indexOf -1, which fails either
        // 0 <= 34's index or the next less-than check.
        assertTrue(meta.toString(), 0 <= meta.indexOf(34) && meta.indexOf(34) < meta.indexOf(35) && meta.indexOf(35) < meta.indexOf(19));
        assertNull(LanviZa.getSessionUrl());
    }

    @Test
    public void userIdIsSentWithTheStartThenIdentityAndAttributesDuringTheSession() throws Exception {
        // Set before begin, so the id travels in the start request's identity.
        LanviZa.setUserId("user-1");
        begin();
        assertEquals("user-1", new JSONObject(received("start").getString(Strings.IDENTITY)).getString("correlationId"));
        assertTrue(LanviZa.setAttribute("plan", "pro"));
        LanviZa.identify("user-2", Collections.<String, Object>singletonMap("email", "user2@example.com"));
        JSONObject user = new JSONObject(received("userData").getString("data"));
        assertEquals("user-2", user.getString("correlationId"));
        assertEquals("user2@example.com", user.getString("email"));
        Map<String, Object> attributes = new HashMap<>();
        // Keeps meta subtype 20 events, each holding one attribute once its type key is removed;
        // identify's email appears here alongside plan.
        for (JSONObject event : ofType(stopAndReadEvents(), 16)) {
            JSONObject data = event.getJSONObject("data");
            if (data.getInt("type") != 20) continue;
            data.remove("type");
            String key = data.keys().next();
            attributes.put(key, data.get(key));
        }
        // The expected map has no correlationId, so identify's id is not among these attribute
        // events.
        assertEquals(Map.of("plan", "pro", "email", "user2@example.com"), attributes);
    }

    @Test
    public void customEventsCheckpointsAndScreenNamesAreRecordedOnce() throws Exception {
        // Called before begin; the assertion of exactly two type 22 events shows that this early
        // call is not recorded.
        LanviZa.addEvent("opened");
        begin();
        LanviZa.addEvent("opened");
        LanviZa.addEventWithValues("bought", "item", "book", "count", 2);
        LanviZa.addCheckpoint("checkout");
        LanviZa.setScreenName("Cart");
        // Repeating the name must not add a second Cart: the test expects two type 18 events in
        // total, the last one named Cart.
        LanviZa.setScreenName("Cart");
        List<JSONObject> events = stopAndReadEvents();
        List<JSONObject> custom = ofType(events, 22);
        assertEquals(2, custom.size());
        assertEquals("opened", custom.get(0).getJSONObject("data").getString("name"));
        // Attribute values come back as strings, so the integer 2 is compared as "2".
        assertEquals("2", custom.get(1).getJSONObject("data").getJSONObject("attributes").getString("count"));
        assertEquals("checkout", ofType(events, 25).get(0).getJSONObject("data").getString("name"));
        List<JSONObject> screens = ofType(events, 18);
        assertEquals("Cart", screens.get(screens.size() - 1).getJSONObject("data").getString("name"));
        assertEquals(2, screens.size());
    }

    @Test
    public void logLinesPassTheAppsFilter() throws Exception {
        // The filter returns false for any text containing secret, so only the first log call
        // below should reach the service.
        LanviZa.setLogEventFilter((level, tag, text) -> !text.contains("secret"));
        begin();
        LanviZa.log("shop", "cart opened");
        LanviZa.log("shop", "the secret code");
        List<JSONObject> lines = ofType(stopAndReadEvents(), 1);
        assertEquals(1, lines.size());
        assertEquals("shop", lines.get(0).getJSONObject("data").getString("tag"));
        assertEquals("cart opened", lines.get(0).getJSONObject("data").getString("text"));
    }

    @Test
    public void throwablesAndMessagesAreReported() throws Exception {
        begin();
        LanviZa.logThrowable(new IllegalStateException("broken cart"));
        LanviZa.reportMessage("payment declined");
        List<String> reported = new ArrayList<>();
        for (JSONObject event : ofType(stopAndReadEvents(), 16)) {
            JSONObject data = event.getJSONObject("data");
            // Subtype 24 nests its payload in another data object whose throwable field holds the
            // formatted trace for a Throwable, or the plain text for a message.
            if (data.getInt("type") == 24) reported.add(data.getJSONObject("data").getString("throwable"));
        }
        assertEquals(2, reported.size());
        // The printed trace contains the class and message in the usual form, e.g.
        // java.lang.IllegalStateException: broken cart.
        assertTrue(reported.get(0), reported.get(0).contains("IllegalStateException: broken cart"));
        assertEquals("payment declined", reported.get(1));
    }

    @Test
    public void networkEventsAreRecordedAndTheirContentOnlyWhereTheOptionsAllow() throws Exception {
        // Reported before begin, so it is not one of the two calls expected below.
        LanviZa.addNetworkEvent(URI.create("https://api.example.com/early"), "GET", 200, 0, 1, 0, 0, null);
        begin();
        long start = System.currentTimeMillis();
        LanviZa.addNetworkEvent(URI.create("https://api.example.com/items?id=1"), "GET", 200, start, start + 120, 10, 2048, null);
        LanviZa.addNetworkEventWithContent(URI.create("https://api.example.com/pay"), "POST", 500, start, start + 40, 3, 0, "server error",
                "Accept: */*", new byte[]{1, 2, 3}, "Server: x", new byte[0]);
        List<JSONObject> calls = ofType(stopAndReadEvents(), 24);
        assertEquals(2, calls.size());
        JSONObject get = calls.get(0).getJSONObject("data");
        assertEquals("api.example.com", get.getString("host"));
        assertEquals("https://api.example.com/items?id=1", get.getString("url"));
        // responseTime is end minus start, 120 ms here, and numbers are sent as strings.
        assertEquals("120", get.getString("responseTime"));
        assertEquals("2048", get.getString("received"));
        JSONObject post = calls.get(1).getJSONObject("data");
        assertEquals("500", post.getString("responseCode"));
        assertEquals("server error", post.getString("errorMessage"));
        // With APP's options the request body is left out, even though one was passed.
        assertFalse(post.has("requestBody"));
    }

    @Test
    public void networkContentBelowTheSizeLimitIsRecordedWhereTheOptionsTurnItOn() throws Exception {
        begin(SETTINGS);
        long start = System.currentTimeMillis();
        // The 102400-byte response body is expected to be dropped, while the 3-byte request body
        // is kept.
        LanviZa.addNetworkEventWithContent(URI.create("https://api.example.com/pay"), "POST", 200, start, start + 40, 3, 102400, null,
                "Accept: */*", new byte[]{1, 2, 3}, "Server: x", new byte[102400]);
        JSONObject post = ofType(stopAndReadEvents(), 24).get(0).getJSONObject("data");
        assertEquals("Accept: */*", post.getString("requestHeaders"));
        // The request body is expected Base64-encoded: bytes 1, 2, 3 give AQID.
        assertEquals("AQID", post.getString("requestBody"));
        assertEquals("Server: x", post.getString("responseHeaders"));
        assertFalse(post.has("responseBody"));
    }

    @Test
    public void aStalledMainThreadGivesResponsivenessEventsWhereTheOptionsTurnThemOn() throws Exception {
        begin(SETTINGS);
        Thread.sleep(1100); // a ping waits for the main thread, which runs nothing while 3 s pass
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // The second sleep gives the late ping time to finish and its event time to be queued
        // before the stop.
        Thread.sleep(1100);
        List<Long> delays = new ArrayList<>();
        for (JSONObject event : ofType(stopAndReadEvents(), 20)) delays.add(event.getJSONObject("data").getLong("delay"));
        // The delay is compared in seconds, so the 3 s advance is expected to appear as 3.
        assertTrue(delays.toString(), delays.contains(3L));
    }

    @Test
    public void attachedFileIsUploadedAndNamedInTheSession() throws Exception {
        begin();
        // A fresh temporary directory lets the file carry an exact name, notes.txt, which the
        // upload must keep.
        File file = new File(Files.createTempDirectory("attach").toFile(), "notes.txt");
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        LanviZa.attachFile(file);
        JSONObject stored = received("files");
        assertEquals("notes.txt", stored.getString("name"));
        // 5 is the byte length of hello in UTF-8.
        assertEquals(5, stored.getInt("bytes"));
        File plain = new File(file.getParentFile(), "notes");
        Files.write(plain.toPath(), "hello".getBytes("UTF-8"));
        // A second file without an extension checks that its name is kept exactly as notes.
        LanviZa.attachFile(plain);
        StubServer.await(() -> service.received(token, "files").size() == 2);
        assertEquals("notes", new JSONObject(service.received(token, "files").get(1)).getString("name"));
        Thread.sleep(1000); // the answer reaches the upload task, which queues the event
        boolean named = false;
        for (JSONObject event : ofType(stopAndReadEvents(), 16)) {
            JSONObject data = event.getJSONObject("data");
            // Meta subtype 23 must name the first upload by the URL the service returned for it.
            named |= data.getInt("type") == 23 && data.getString("url").equals(stored.getString("url"));
        }
        assertTrue(named);
    }

    @Test
    public void audioSamplesAreUploaded() throws Exception {
        begin();
        LanviZa.addAudioSample(new AudioSample(new byte[]{1, 2, 3}, "audio/aac", System.currentTimeMillis()));
        JSONObject audio = received("audio");
        assertEquals("audio/aac", audio.getString("contentType"));
        // The service records the payload length under audio.bytes: 3 for the three bytes sent.
        assertEquals(3, audio.getInt("audio.bytes"));
    }

    @Test
    public void listenersHearTheStartAndTheStop() throws Exception {
        begin();
        LanviZa.stop();
        // The exact list also checks order and that nothing else was heard; the start carries the
        // full session URL built from the service's base.
        assertEquals(Arrays.asList("onSessionStarted" + service.base() + "sessions/" + token, "onNoAutoUpdateAvailable", "onSessionStopped"), heard);
    }

    @Test
    public void beginWithoutInternetIsRefused() throws Exception {
        // Denying INTERNET, which startApp granted, should make begin refuse.
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        String before = service.listing();
        LanviZa.begin(app, APP);
        // Sleeping and then idling the main looper gives work on another thread and work posted to
        // the main thread a chance to run before the asserts.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LanviZa.getSessionUrl());
        // An unchanged listing shows that no request reached the service.
        assertEquals(before, service.listing());
    }
}
