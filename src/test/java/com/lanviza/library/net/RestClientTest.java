package com.lanviza.library.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.stubs.StubService;
import com.lanviza.testing.StubServer;
import com.lanviza.utils.Strings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * RestClient against the service stand-in: a session start, an event batch (gzip body), a raw
 * screenshot and a multipart file; and the callback order on a refused connection.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /** Records the callbacks; created off the main thread it has no Looper, so they run inline. */
    static class Recorder extends AsyncHttpResponseHandler {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch finished = new CountDownLatch(1);
        volatile String content;
        volatile Thread thread;

        @Override public void onStart() { calls.add("start"); }
        @Override public void onSuccess(String content) { this.content = content; calls.add("success"); }
        @Override public void onFailure(Throwable error, String content) { calls.add("failure"); }
        @Override public void onFinish() { thread = Thread.currentThread(); calls.add("finish"); finished.countDown(); }
    }

    private static Recorder send(java.util.function.Consumer<Recorder> request) throws Exception {
        final Recorder[] recorder = new Recorder[1];
        Thread thread = new Thread(() -> recorder[0] = new Recorder());
        thread.start();
        thread.join();
        request.accept(recorder[0]);
        assertTrue(recorder[0].finished.await(20, TimeUnit.SECONDS));
        assertEquals("success", recorder[0].calls.get(1));
        return recorder[0];
    }

    @Test
    public void startsASessionAndUploadsEventsScreenshotAndFile() throws Exception {
        StubService service = StubServer.get();
        RequestParams start = new RequestParams();
        start.put(Strings.TOKEN, "example-app-token");
        start.put("bundleVersion", "1");
        JSONObject started = new JSONObject(send(h -> new RestClient(service.endpoint()).startSession(start, h)).content);
        assertEquals("ok", started.getString("status"));
        String token = started.getString("sessionToken");
        RestClient events = new RestClientFactory().create(started.getString("endpointAddress"));

        StringBuilder batch = new StringBuilder("{\"events\":[");
        for (int i = 0; i < 500; i++) batch.append(i > 0 ? "," : "").append("{\"id\":").append(i).append(",\"type\":0,\"ts\":1.5}");
        String json = batch.append("]}").toString();
        send(h -> events.addEvents("build", token, json, h));
        assertEquals(Collections.singletonList(json), service.received(token, "events"));

        Map<String, String> query = new HashMap<>();
        query.put("sessionToken", token);
        query.put("seq", "1");
        send(h -> events.addScreenshot(query, new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2}, h));
        assertEquals(4, new JSONObject(service.received(token, "screenshots").get(0)).getInt("bytes"));

        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "attached text".getBytes(StandardCharsets.UTF_8));
        RequestParams attach = new RequestParams();
        attach.put("file", file);
        attach.put("name", "notes.txt");
        attach.put("sessionToken", token);
        JSONObject answer = new JSONObject(send(h -> events.attachFile(attach, h)).content);
        JSONObject listed = new JSONObject(service.received(token, "files").get(0));
        assertEquals("notes.txt", listed.getString("name"));
        assertEquals(13, listed.getInt("bytes"));
        assertEquals(answer.getString("url"), listed.getString("url"));
    }

    @Test
    public void refusedConnectionGivesFailureThenFinishOnTheCreatingLooper() throws Exception {
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        Recorder recorder = new Recorder();
        new RestClient("https://127.0.0.1:" + closedPort + "/services/").resumeSession(new RequestParams(), recorder);

        StubServer.await(() -> recorder.finished.getCount() == 0);
        assertEquals(java.util.Arrays.asList("start", "failure", "finish"), recorder.calls);
        assertEquals(Looper.getMainLooper().getThread(), recorder.thread);
    }
}
