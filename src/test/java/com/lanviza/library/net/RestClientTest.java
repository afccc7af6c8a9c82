/*
 * Calls RestClient's request methods against the stub service and reads back what the service
 * recorded under the session token. A session is started first, and its endpointAddress is the
 * base for the event, screenshot and file calls. StubServer.call runs each request with a handler
 * and waits for its content. A second test points a client at a port nothing listens on and
 * records the handler's callbacks and the thread each one runs on.
 */
package com.lanviza.library.net;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.stubs.StubService;
import com.lanviza.testing.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RestClient against the service stand-in: a session start, an event batch (gzip body), a raw
 * screenshot and a multipart file; and the callbacks on a refused connection.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    @Test
    public void startsASessionAndUploadsEventsScreenshotAndFile() throws Exception {
        StubService service = StubServer.get();
        // The answer carries status, sessionToken and endpointAddress; later calls go to the
        // endpoint address, not the service base.
        JSONObject started = StubServer.startSession();
        assertEquals("ok", started.getString("status"));
        String token = started.getString("sessionToken");
        RestClient events = new RestClientFactory().create(started.getString("endpointAddress"));

        StringBuilder batch = new StringBuilder("{\"events\":[");
        // 500 minimal events make a large body; the service must record exactly the string that
        // was built.
        for (int i = 0; i < 500; i++) batch.append(i > 0 ? "," : "").append("{\"id\":").append(i).append(",\"type\":0,\"ts\":1.5}");
        String json = batch.append("]}").toString();
        StubServer.call(h -> events.addEvents("build", token, json, h));
        assertEquals(Collections.singletonList(json), service.received(token, "events"));

        Map<String, String> query = new HashMap<>();
        query.put("sessionToken", token);
        // Four raw bytes; the service records only their count, which comes back as 4.
        StubServer.call(h -> events.addScreenshot(query, new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2}, h));
        assertEquals(4, new JSONObject(service.received(token, "screenshots").get(0)).getInt("bytes"));

        File file = File.createTempFile("notes", ".txt");
        // "attached text" is 13 bytes in UTF-8, the size the service must list.
        Files.write(file.toPath(), "attached text".getBytes(StandardCharsets.UTF_8));
        RequestParams attach = new RequestParams();
        attach.put("file", file);
        attach.put("name", "notes.txt");
        attach.put("sessionToken", token);
        // The URL in the upload answer must equal the one listed for the session's files.
        JSONObject answer = new JSONObject(StubServer.call(h -> events.attachFile(attach, h)));
        JSONObject listed = new JSONObject(service.received(token, "files").get(0));
        assertEquals("notes.txt", listed.getString("name"));
        assertEquals(13, listed.getInt("bytes"));
        assertEquals(answer.getString("url"), listed.getString("url"));
    }

    @Test
    public void refusedConnectionGivesFailureThenFinishOnTheCreatingLooper() throws Exception {
        // Port 0 picks a free port; closing the socket leaves a port with no listener, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // Synchronized, because the callbacks may run on threads other than the test's.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override public void onStart() { calls.add("start"); }
            @Override public void onFailure(Throwable error, String content) { calls.add("failure"); }
            // Records whether onFinish ran on the main looper's thread, the thread that created
            // the handler.
            @Override public void onFinish() { calls.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? "finish" : "elsewhere"); }
        };
        new RestClient("https://127.0.0.1:" + socket.getLocalPort() + "/services/").resumeSession(new RequestParams(), handler);

        StubServer.await(() -> calls.size() == 3);
        // The order is start, then failure, then finish, and finish ran on the main thread.
        assertEquals(Arrays.asList("start", "failure", "finish"), calls);
    }
}
