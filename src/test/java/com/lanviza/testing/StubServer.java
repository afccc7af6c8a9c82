/*
 * Shared test helper around the stub service: one lazily started instance per JVM, a blocking
 * wrapper for single HTTP requests, and a wait that pumps the main looper. call() and
 * startSession() block on a latch until the response handler finishes. await() polls a condition
 * and drains the main looper between polls, so callbacks posted there can run.
 */
package com.lanviza.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;
import com.lanviza.stubs.StubService;
import com.lanviza.utils.Strings;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The service stand-in (stubs/service) for tests: started once per test JVM on an ephemeral port of
 * 127.0.0.1 over HTTPS, with the key the build made in target/ (surefire trusts it). Tests point the
 * SDK at {@link StubService#endpoint()} and read back what arrived with
 * {@link StubService#received(String, String)}.
 */
public final class StubServer {
    private static StubService service;

    public static synchronized StubService get() throws Exception {
        // Synchronized with a null check, so only the first get() starts the service; port 0 lets
        // the system choose a free port.
        if (service == null) {
            service = StubService.start(0, new File("stubs/service/apps.properties"), new File("target/stub-keystore.p12"));
        }
        return service;
    }

    /**
     * Makes one request with a handler created off the main thread (so its callbacks run inline),
     * waits for onFinish and returns the body of a success, or null after a failure.
     */
    public static String call(Consumer<AsyncHttpResponseHandler> request) throws Exception {
        final String[] content = new String[1];
        final CountDownLatch finished = new CountDownLatch(1);
        final AsyncHttpResponseHandler[] handler = new AsyncHttpResponseHandler[1];
        // The handler is built on a short-lived thread, and the join guarantees it exists before
        // the request uses it.
        Thread thread = new Thread(() -> handler[0] = new AsyncHttpResponseHandler() {
            @Override public void onSuccess(String body) { content[0] = body; }
            @Override public void onFinish() { finished.countDown(); }
        });
        thread.start();
        thread.join();
        request.accept(handler[0]);
        // Gives onFinish 20 seconds; a missing answer fails the test instead of hanging it.
        if (!finished.await(20, TimeUnit.SECONDS)) throw new AssertionError("no answer");
        // Stays null when onSuccess never ran, which is how a failed request shows.
        return content[0];
    }

    /** Starts a session of the apps file's example app through RestClient; returns the answer. */
    public static JSONObject startSession() throws Exception {
        RequestParams params = new RequestParams();
        // A fixed token for the example app listed in the apps file.
        params.put(Strings.TOKEN, "example-app-token");
        String endpoint = get().endpoint();
        return new JSONObject(call(h -> new RestClient(endpoint).startSession(params, h)));
    }

    /** Runs the main Looper until the condition holds, for callbacks delivered there. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 30-second deadline. Each round idles the main looper and sleeps 20 ms, so conditions met
        // by background threads are also seen.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
