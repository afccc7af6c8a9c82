package com.lanviza.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.stubs.StubService;

import java.io.File;

/**
 * The service stand-in (stubs/service) for tests: started once per test JVM on an ephemeral port of
 * 127.0.0.1 over HTTPS, with the key the build made in target/ (surefire trusts it). Tests point the
 * SDK at {@link StubService#endpoint()} and read back what arrived with
 * {@link StubService#received(String, String)}.
 */
public final class StubServer {
    private static StubService service;

    public static synchronized StubService get() throws Exception {
        if (service == null) {
            service = StubService.start(0, new File("stubs/service/apps.properties"), new File("target/stub-keystore.p12"));
        }
        return service;
    }

    /** Runs the main Looper until the condition holds, for callbacks delivered there. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
