/*
 * Crashes a thread or native code while an app-level default handler is set, and checks what the
 * stub service receives, now or at the next start. Before each test appHandler becomes the default
 * handler. Afterwards the SDK handler is uninstalled, the earlier default is put back, and
 * CrashHandler's static crashed flag is cleared by reflection. restartApp from HostApp stands for
 * the next run, after which the tests read didLastSessionCrash, the start request and the uploads
 * kept per token. The last test shows that installing twice replaces the delegate instead of
 * chaining, and that uninstalling restores whatever handler was current at install.
 */
package com.lanviza.features.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.lanviza.HostApp;
import com.lanviza.LanviZa;
import com.lanviza.crashhandler.CrashDelegate;
import com.lanviza.crashhandler.CrashHelper;
import com.lanviza.modules.crash.NativeCrashHandler;
import com.lanviza.testing.StubServer;
import com.lanviza.utils.Strings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Java and native crashes of the app end as crash reports at the service stand-in; the app's next
 * run knows its last session crashed and sends (then removes) what the crash left.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest extends HostApp {
    /**
     * Errors that reached the app's own handler; the count shows each crash was passed on exactly
     * once.
     */
    private final List<Throwable> passedOn = new ArrayList<>();
    private final Thread.UncaughtExceptionHandler appHandler = (thread, error) -> passedOn.add(error);
    /**
     * The default handler found before the test, put back in restore.
     */
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void setAppHandler() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    @After
    public void restore() throws Exception {
        // Uninstalling first puts back the handler the SDK wrapped; the next line then restores
        // the JVM's original default handler.
        CrashHandler.uninstall();
        Thread.setDefaultUncaughtExceptionHandler(before);
        // The app of the next test has not crashed: a crashed app records no screens.
        Field crashed = CrashHandler.class.getDeclaredField("crashed");
        crashed.setAccessible(true);
        // The field is static, so the target object passed is null.
        crashed.set(null, false);
    }

    /**
     * The uncaught exception runs the default handler on the dying thread; join waits for it, so
     * the handlers have finished when this returns.
     */
    private static void crashOnAThread(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    @Test
    public void anUncaughtExceptionIsKeptAndSentAtTheNextStart() throws Exception {
        // The dying app reaches no service.
        LanviZa.setServerEndpoint("https://127.0.0.1:1/services/");
        LanviZa.installCrashHandler(app, APP);
        String message = "boom " + System.nanoTime();
        crashOnAThread(message);
        // The SDK's handler passed the error on to appHandler once.
        assertEquals(1, passedOn.size());

        restartApp();
        assertTrue(LanviZa.didLastSessionCrash(app));
        begin(APP);
        // The crash flag travels in the start request as the string "true" or "false", not as a
        // JSON boolean.
        assertEquals("true", received("start").getString(Strings.DID_LAST_SESSION_CRASH));
        assertTrue(received("start").has(Strings.TIME_SINCE_LAST_CRASH));
        // The nanoTime suffix makes the message unique, so reports left by other tests cannot
        // satisfy the wait.
        StubServer.await(() -> service.received("app:" + APP, "crashes").toString().contains(message));
        for (String crash : service.received("app:" + APP, "crashes")) {
            JSONObject report = new JSONObject(crash);
            // Only the report carrying this run's message is checked for the exception's class
            // name.
            if (report.getString("message").equals(message)) assertTrue(report.getString("stackTrace").contains("IllegalStateException"));
        }

        // A later session of the same run, after one that did not crash.
        LanviZa.stop();
        begin(APP);
        // After a stop and a begin within the same run, the flag reads false again.
        assertFalse(LanviZa.didLastSessionCrash(app));
        assertEquals("false", received("start").getString(Strings.DID_LAST_SESSION_CRASH));
    }

    @Test
    public void aNativeCrashIsReportedWithTheScreenWhichTheNextStartSends() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View red = new View(activity);
        red.setBackgroundColor(Color.RED);
        activity.setContentView(red);
        // Waits for layout, so the red view has a size and can be captured.
        StubServer.await(() -> red.getWidth() > 0);
        LanviZa.begin(activity, APP);
        awaitSession();

        NativeCrashHandler.crashIntentionally();

        // The report is read right after the native crash, in the same run.
        JSONObject report = received("crashes");
        assertTrue(report.getString("message").startsWith("Fatal signal 11 (SIGSEGV)"));
        String text = report.getString("stackTrace");
        assertTrue(text.startsWith("Incident Identifier: "));
        // Two spaces follow "Exception Type:", and the two lines must be adjacent.
        assertTrue(text.contains("Exception Type:  SIGSEGV\nException Codes: SEGV_MAPERR"));
        assertTrue(text.contains("liblanviza-lib.so"));
        assertTrue(text.contains("Binary Images:\n0x"));

        // Keeps the crashed session's token, because begin replaces token with the new session's.
        String crashed = token;
        restartApp();
        begin(APP);
        // The screen left by the crash is uploaded under the old session's token with seq 1000000.
        StubServer.await(() -> service.received(crashed, "screenshots").toString().contains("\"seq\":\"1000000\""));
        // Once the upload is done, no file in the files directory carries the old token in its
        // name.
        StubServer.await(() -> app.getFilesDir().list((dir, name) -> name.contains(crashed)).length == 0);
        assertEquals("true", received("start").getString(Strings.DID_LAST_SESSION_CRASH));
    }

    @Test
    public void aCrashInASessionWithoutVideoIsRemembered() throws Exception {
        // With video off there is no screen to keep, yet the crash flag must still survive the
        // restart.
        LanviZa.disableVideo();
        begin(APP);
        crashOnAThread("boom");
        received("crashes");
        restartApp();
        assertTrue(LanviZa.didLastSessionCrash(app));
    }

    @Test
    public void installingAgainDoesNotWrapTheHandler() throws Exception {
        List<Throwable> first = new ArrayList<>();
        List<Throwable> second = new ArrayList<>();
        CrashHelper.install((thread, error) -> first.add(error));
        CrashDelegate delegate = (thread, error) -> second.add(error);
        // The second install replaces the first delegate: the crash reaches only second, and
        // appHandler once.
        CrashHelper.install(delegate);

        crashOnAThread("boom");
        assertEquals(0, first.size());
        assertEquals(1, second.size());
        assertEquals(1, passedOn.size());
        CrashHelper.uninstall();
        // Uninstalling restores appHandler itself, not a wrapper around it.
        assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());

        // The app sets its own handler, which passes on to ours; installing again puts ours on top.
        CrashHelper.install(delegate);
        Thread.UncaughtExceptionHandler ours = Thread.getDefaultUncaughtExceptionHandler();
        // An app handler set after ours that forwards every crash to ours.
        Thread.UncaughtExceptionHandler appWrapper = (thread, error) -> ours.uncaughtException(thread, error);
        Thread.setDefaultUncaughtExceptionHandler(appWrapper);
        // Installing again puts ours on top of appWrapper without wrapping twice: second and
        // passedOn each grow by exactly one.
        CrashHelper.install(delegate);
        crashOnAThread("boom");
        assertEquals(2, second.size());
        assertEquals(2, passedOn.size());

        CrashHelper.uninstall();
        // Uninstall restores appWrapper, the handler that was current at the last install.
        assertSame(appWrapper, Thread.getDefaultUncaughtExceptionHandler());
    }
}
