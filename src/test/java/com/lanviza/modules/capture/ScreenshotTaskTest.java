package com.lanviza.modules.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.lanviza.config.OptionsImpl;
import com.lanviza.engine.Session;
import com.lanviza.lifecycle.ActivityLifecycleMonitor;
import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.network.sender.EventSender;
import com.lanviza.stubs.StubService;
import com.lanviza.testing.StubServer;
import com.lanviza.utils.crypto.AesEncryptor;
import com.lanviza.utils.images.Screenshot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Timer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The screenshot task on an Activity's screen, against the service stand-in: what arrives, masked,
 * encrypted, and nothing while muted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTaskTest {

    private final ViewFilter filter = new ViewFilter();
    private final Timer timer = new Timer();
    private StubService service;
    private String token;
    private View shown;
    private View hidden;
    private Environment environment;
    private ActivityLifecycleMonitor monitor;
    private ScreenshotTask task;
    private volatile long tooSlow;

    @Before
    public void setUp() throws Exception {
        service = StubServer.get();
        JSONObject started = StubServer.startSession();
        token = started.getString("sessionToken");
        final Session session = new Session();
        session.start(token, EventSender::new, started.getString("endpointAddress"));
        final OptionsImpl options = new OptionsImpl();
        options.setVideoEnabled(true);
        // the engine's state: a running session with this filter and these options
        environment = (Environment) Proxy.newProxyInstance(Environment.class.getClassLoader(), new Class<?>[] {Environment.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSession": return session;
                case "getViewFilter": return filter;
                case "getOptions": return options;
                case "isSessionActive": return true;
                default: return method.getReturnType() == boolean.class ? false : null;
            }
        });
        monitor = new ActivityLifecycleMonitor(RuntimeEnvironment.getApplication(), new LifecycleListener() { });

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        shown = new View(activity);
        shown.setBackgroundColor(Color.RED);
        hidden = new View(activity);
        hidden.setBackgroundColor(Color.BLUE);
        screen.addView(shown, new LinearLayout.LayoutParams(100, 100));
        screen.addView(hidden, new LinearLayout.LayoutParams(100, 100));
        activity.setContentView(screen);

        task = new ScreenshotTask(null, options, environment, monitor, new ScreenshotTask.Listener() {
            @Override public void onDataUnavailable() { }
            @Override public void onScreenshotTooSlow(long timeTaken) { tooSlow = timeTaken; }
            @Override public void onScreenshotSent(int size) { }
        });
    }

    @After
    public void tearDown() {
        timer.cancel();
        task.quit();
    }

    @Test
    public void uploadsTheScreenAsJpegOfTheSessionWithHiddenViewsMasked() throws Exception {
        filter.hideView(hidden);
        JSONObject upload = record("screenshots");
        assertEquals(token, upload.getString("sessionToken"));
        byte[] jpeg = fetch(upload.getString("url"));
        assertEquals(0xd8ff, (jpeg[0] & 0xff) | (jpeg[1] & 0xff) << 8);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(Color.red(pixelAt(image, shown)) > 200 && Color.blue(pixelAt(image, shown)) < 60);
        assertTrue(Color.red(pixelAt(image, hidden)) > 200);
        assertEquals(1f, hidden.getAlpha(), 0f);
    }

    @Test
    public void encryptsTheUploadWithTheEncryptorsKey() throws Exception {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 7);
        Arrays.fill(iv, (byte) 3);
        task.setEncryptor(new AesEncryptor(key, iv, false));
        JSONObject upload = record("encryptedScreenshots");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] jpeg = cipher.doFinal(fetch(upload.getString("url")));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(Color.red(pixelAt(image, shown)) > 200);
        assertTrue(service.received(token, "screenshots").isEmpty());
    }

    @Test
    public void sendsNothingWhileMuted() throws Exception {
        task.mute();
        timer.schedule(task, 0L, 250L);
        long end = System.currentTimeMillis() + 2000;
        StubServer.await(() -> System.currentTimeMillis() > end);
        assertTrue(service.received(token, "screenshots").isEmpty());
        task.unmute();
        StubServer.await(() -> !service.received(token, "screenshots").isEmpty());
    }

    @Test
    public void uploadsWhatTheHookDraws() throws Exception {
        final Bitmap drawn = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.GREEN);
        task.setHook(() -> task.addBitmap(drawn));
        byte[] jpeg = fetch(record("screenshots").getString("url"));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, image.getWidth());
        assertTrue(Color.green(image.getPixel(20, 15)) > 200);
    }

    @Test
    public void reportsACaptureThatDoesNotEndAsTooSlow() throws Exception {
        task.setHook(() -> { });
        timer.schedule(task, 0L, 250L);
        StubServer.await(() -> tooSlow > ScreenshotTask.CAPTURE_TIMEOUT_MS);
    }

    /** A screen the app hides by its name. */
    public static class PrivateScreen extends Activity {
    }

    @Test
    public void capturesOnceForACallbackLeavingOutHiddenScreens() throws Exception {
        Activity cover = Robolectric.buildActivity(PrivateScreen.class).setup().get();
        View blue = new View(cover);
        blue.setBackgroundColor(Color.BLUE);
        cover.setContentView(blue);
        filter.hideViewsMatching(PrivateScreen.class.getName());
        StubServer.await(() -> blue.getWidth() > 0);
        final Screenshot[] taken = new Screenshot[1];
        ScreenshotTask.captureScreenshot(environment, monitor, screenshot -> taken[0] = screenshot);
        assertTrue(Color.red(pixelAt(taken[0].getBitmap(), shown)) > 200);
    }

    /** Runs the task as the engine does, every 250 ms, until the stand-in holds an upload. */
    private JSONObject record(String kind) throws Exception {
        timer.schedule(task, 0L, 250L);
        StubServer.await(() -> !service.received(token, kind).isEmpty());
        return new JSONObject(service.received(token, kind).get(0));
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static int pixelAt(Bitmap image, View view) {
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        assertNotEquals(0, view.getWidth());
        return image.getPixel(position[0] + view.getWidth() / 2, position[1] + view.getHeight() / 2);
    }
}
