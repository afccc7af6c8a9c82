package com.lanviza.features.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.config.OptionsImpl;
import com.lanviza.crashhandler.CrashDelegate;
import com.lanviza.crashhandler.CrashHelper;
import com.lanviza.engine.LifecycleDispatcher;
import com.lanviza.engine.Session;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.crash.LastCrashReporter;
import com.lanviza.modules.crash.LastScreenshotReporter;
import com.lanviza.modules.crash.NativeCrashHandler;
import com.lanviza.stubs.StubService;
import com.lanviza.testing.StubServer;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.common.CrashPaths;
import com.lanviza.utils.errors.StackTraceFormatter;
import com.lanviza.utils.images.Screenshot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java and native crashes end as crash reports at the service stand-in; the next session knows the
 * last one crashed and sends its crash screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String filesDir = context.getFilesDir().getPath();
    private final List<Throwable> passedOn = new ArrayList<>();
    private final Thread.UncaughtExceptionHandler appHandler = (thread, error) -> passedOn.add(error);
    private Thread.UncaughtExceptionHandler before;

    /** Reports each crash the way the engine's didCrash does. */
    public static class Engine implements CrashListener {
        private final CrashReporter reporter;
        private final String sessionToken;

        Engine(CrashReporter reporter, String sessionToken) {
            this.reporter = reporter;
            this.sessionToken = sessionToken;
        }

        @Override
        public void didCrash(Thread thread, Throwable error) {
            didCrash(error.getMessage(), StackTraceFormatter.format(error));
        }

        @Override
        public void didCrash(String message, String stackTrace) {
            Map<String, String> params = new HashMap<>();
            params.put(Strings.TOKEN, "example-app-token");
            params.put("message", message);
            params.put("stackTrace", stackTrace);
            reporter.report(sessionToken, params);
        }
    }

    @Before
    public void setAppHandler() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    @After
    public void restore() throws Exception {
        CrashHandler.uninstall();
        Thread.setDefaultUncaughtExceptionHandler(before);
        // The app of the next test has not crashed: a crashed app records no screens.
        Field crashed = CrashHandler.class.getDeclaredField("crashed");
        crashed.setAccessible(true);
        crashed.set(null, false);
    }

    private static void crashOnAThread() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtExceptionIsStoredAndSentAtTheNextStart() throws Exception {
        StubService service = StubServer.get();
        String token = StubServer.startSession().getString("sessionToken");
        // The dying app's own send does not get through.
        RestClient unreachable = new RestClient("https://127.0.0.1:1/services/");
        CrashHandler.install(new Engine(new CrashReporter(unreachable, filesDir), token), CrashPaths.getCrashPath(filesDir, null));

        crashOnAThread();

        assertTrue(CrashHandler.hasAppCrashed());
        assertEquals(1, passedOn.size());
        File[] stored = new File(filesDir).listFiles((dir, name) -> name.startsWith(Strings.STACKTRACE_FILENAME_PREFIX + "." + token));
        assertEquals(1, stored.length);

        new com.lanviza.crashhandler.CrashReporter(new RestClient(service.endpoint()), filesDir).uploadStackTraces();

        StubServer.await(() -> !stored[0].exists());
        List<String> crashes = service.received(token, "crashes");
        assertEquals(1, crashes.size());
        JSONObject report = new JSONObject(crashes.get(0));
        assertEquals("boom", report.getString("message"));
        assertTrue(report.getString("stackTrace").contains("IllegalStateException"));
    }

    @Test
    public void installingAgainDoesNotWrapTheHandler() throws Exception {
        List<Throwable> first = new ArrayList<>();
        List<Throwable> second = new ArrayList<>();
        CrashHelper.install((thread, error) -> first.add(error));
        CrashDelegate delegate = (thread, error) -> second.add(error);
        CrashHelper.install(delegate);

        crashOnAThread();
        assertEquals(0, first.size());
        assertEquals(1, second.size());
        assertEquals(1, passedOn.size());
        CrashHelper.uninstall();
        assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());

        // The app sets its own handler, which passes on to ours; installing again puts ours on top.
        CrashHelper.install(delegate);
        Thread.UncaughtExceptionHandler ours = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler appWrapper = (thread, error) -> ours.uncaughtException(thread, error);
        Thread.setDefaultUncaughtExceptionHandler(appWrapper);
        CrashHelper.install(delegate);
        crashOnAThread();
        assertEquals(2, second.size());
        assertEquals(2, passedOn.size());

        CrashHelper.uninstall();
        assertSame(appWrapper, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void nextSessionKnowsTheLastOneCrashed() {
        LifecycleDispatcher crashedRun = new LifecycleDispatcher();
        crashedRun.register(new CrashState());
        crashedRun.onSessionStarting(context);
        long crashTime = System.currentTimeMillis();
        crashedRun.onCrashScreenshot(context, null);

        LastCrashReporter state = new LastCrashReporter();
        LifecycleDispatcher nextRun = new LifecycleDispatcher();
        nextRun.register(state);
        assertTrue(state.didLastSessionCrash(context));
        nextRun.onSessionStarting(context);
        assertTrue(state.didLastSessionCrash(context));
        assertTrue(state.lastSessionCrashedTime(context) >= crashTime);

        // A later session of the same run, after one that did not crash.
        nextRun.onSessionStarting(context);
        assertFalse(state.didLastSessionCrash(context));
        assertEquals(0, state.lastSessionCrashedTime(context));
    }

    @Test
    public void nativeCrashBecomesTheUniversalReport() throws Exception {
        StubService service = StubServer.get();
        String token = StubServer.startSession().getString("sessionToken");
        Engine engine = new Engine(new CrashReporter(new RestClient(service.endpoint()), filesDir), token);
        CrashHandler.install(engine, CrashPaths.getCrashPath(filesDir, null));
        CrashHandler.setCrashLocation(CrashPaths.getCrashPath(filesDir, token), token);

        NativeCrashHandler.crashIntentionally();

        StubServer.await(() -> !service.received(token, "crashes").isEmpty());
        JSONObject report = new JSONObject(service.received(token, "crashes").get(0));
        assertTrue(report.getString("message").startsWith("Fatal signal 11 (SIGSEGV)"));
        String text = report.getString("stackTrace");
        assertTrue(text.startsWith("Incident Identifier: "));
        assertTrue(text.contains("Exception Type:  SIGSEGV\nException Codes: SEGV_MAPERR"));
        assertTrue(text.contains("liblanviza-lib.so"));
        assertTrue(text.contains("Binary Images:\n0x"));
    }

    @Test
    public void crashScreenIsSentAtTheNextStartAndRemoved() throws Exception {
        StubService service = StubServer.get();
        String token = StubServer.startSession().getString("sessionToken");
        Session session = new Session();
        session.init(token, new RestClientFactory(), service.endpoint());
        OptionsImpl options = new OptionsImpl();
        options.setVideoEnabled(true);
        Map<String, Object> state = new HashMap<>();
        state.put("filesDirPath", filesDir);
        state.put("isValidSession", true);
        state.put("getOptions", options);
        state.put("session", session);
        state.put("getRestClientFactory", new RestClientFactory());
        AppStateProvider provider = (AppStateProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppStateProvider.class}, (proxy, method, args) -> state.get(method.getName()));
        LifecycleDispatcher dispatcher = new LifecycleDispatcher();
        dispatcher.register(new LastScreenshotReporter(provider));

        dispatcher.onCrashScreenshot(context, new Screenshot(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new ViewNode()));
        assertEquals(3, new File(filesDir).list((dir, name) -> name.contains(token)).length);
        dispatcher.onSessionStarting(context);

        StubServer.await(() -> new File(filesDir).list((dir, name) -> name.contains(token)).length == 0);
        assertEquals(1, service.received(token, "screenshots").size());
        assertTrue(service.received(token, "events").get(0).contains("\"type\":23"));
    }
}
