/*
 * Runs UpdateScreenShotTask on a fixed Activity holding one EditText, without starting the SDK.
 * The engine's state is a dynamic proxy of AppStateProvider that returns a real Session, the
 * shared options object and an empty HiddenViews. The static takeScreenshot is called on the main
 * thread and from another thread. For the periodic path, start schedules a task on the timer; the
 * tests then read the stub service's uploads, which may be encrypted or resent after the service
 * is made unreachable. darkest decides whether the field's text is visible by finding the lowest
 * green level inside the field.
 */
package com.lanviza.modules.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.config.OptionsImpl;
import com.lanviza.engine.Session;
import com.lanviza.lifecycle.ActivityLifecycleMonitor;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.network.sender.EventSender;
import com.lanviza.queue.EventQueue;
import com.lanviza.stubs.StubService;
import com.lanviza.testing.StubServer;
import com.lanviza.utils.AesEncipher;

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
 * The older engine's capture path on an Activity's text field: the one-off capture for feedback
 * and crashes, and the periodic task's uploads to the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateScreenShotTaskTest {

    /**
     * Tests change these options before capturing or starting; the proxy hands out this same
     * object.
     */
    private final OptionsImpl options = new OptionsImpl();
    /**
     * Runs the periodic task; cancelled in tearDown.
     */
    private final Timer timer = new Timer();
    private StubService service;
    private String token;
    private AppStateProvider state;
    private ActivityLifecycleMonitor lifecycle;
    private EditText input;
    /**
     * Volatile because the timer thread increments it while the test thread polls it.
     */
    private volatile int failures;

    @Before
    public void setUp() throws Exception {
        service = StubServer.get();
        JSONObject started = StubServer.startSession();
        token = started.getString("sessionToken");
        final Session session = new Session();
        // The session sends to the endpoint address from the start answer, using EventSender.
        session.start(token, EventSender::new, started.getString("endpointAddress"));
        final HiddenViews hiddenViews = new HiddenViews();
        // the engine's state: a running session with these options and no hidden views
        state = (AppStateProvider) Proxy.newProxyInstance(AppStateProvider.class.getClassLoader(), new Class<?>[] {AppStateProvider.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "session": return session;
                case "getOptions": return options;
                case "getHiddenViews": return hiddenViews;
                case "isValidSession": return true;
                default: return method.getReturnType() == boolean.class ? false : null;
            }
        });
        lifecycle = new ActivityLifecycleMonitor(RuntimeEnvironment.getApplication(), new LifecycleListener() { });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        input = new EditText(activity);
        // Wide dark glyphs at size 40, so darkest() finds near-black pixels wherever the text
        // shows.
        input.setText("WWWW");
        input.setTextSize(40);
        input.setTextColor(Color.BLACK);
        input.setBackgroundColor(Color.WHITE);
        LinearLayout screen = new LinearLayout(activity);
        screen.addView(input, new LinearLayout.LayoutParams(300, 150));
        activity.setContentView(screen);
        // Waits for layout, so the field has a position and size to sample.
        StubServer.await(() -> input.getWidth() > 0);
    }

    @After
    public void tearDown() {
        timer.cancel();
        // Restored because one test makes the service unreachable.
        service.setReachable(true);
    }

    @Test
    public void aSingleUseCaptureReturnsTheScreenOnTheMainThreadAndFromAnother() throws Exception {
        // Below 80 means the text is visible in the capture.
        assertTrue(darkest(UpdateScreenShotTask.takeScreenshot(state, lifecycle).getBitmap()) < 80);
        final BitmapAndViewNode[] fromCrashThread = new BitmapAndViewNode[1];
        // The same capture taken from a thread that is not the main thread.
        Thread thread = new Thread(() -> fromCrashThread[0] = UpdateScreenShotTask.takeScreenshot(state, lifecycle));
        thread.start();
        StubServer.await(() -> !thread.isAlive());
        assertTrue(darkest(fromCrashThread[0].getBitmap()) < 80);
    }

    @Test
    public void aNumericPinIsMaskedInTheScreenAndItsViewTree() throws Exception {
        // Records the view tree, so the capture carries a view node to check.
        options.setRecordViewTree(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setText("1234");
        BitmapAndViewNode captured = UpdateScreenShotTask.takeScreenshot(state, lifecycle);
        // Above 200 means no dark pixel, so the digits are masked.
        assertTrue(darkest(captured.getBitmap()) > 200);
        assertFalse(captured.getViewNode().toString().contains("1234"));
    }

    @Test
    public void uploadsTheScreenWithTextInputHiddenWhenTheOptionSaysSo() throws Exception {
        options.setHideUserInputEnabled(true);
        start();
        StubServer.await(() -> !service.received(token, "screenshots").isEmpty());
        byte[] jpeg = fetch(new JSONObject(service.received(token, "screenshots").get(0)).getString("url"));
        assertTrue(darkest(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)) > 200);
        // Hiding input in the upload leaves the live field's text color unchanged.
        assertEquals(Color.BLACK, input.getCurrentTextColor());
    }

    @Test
    public void resendsAFailedEncryptedUploadEncrypted() throws Exception {
        // A 32-byte AES key and a 16-byte IV, both filled with fixed bytes so the test can
        // decrypt.
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 5);
        Arrays.fill(iv, (byte) 9);
        // Unreachable first, so the first encrypted upload fails.
        service.setReachable(false);
        // The encipher is set right after scheduling, before the first run, which comes 250 ms
        // later.
        start().setEncipher(new AesEncipher(key, iv, false));
        // Each failed upload calls onNetworkUnavailable.
        StubServer.await(() -> failures > 0);
        service.setReachable(true);
        StubServer.await(() -> !service.received(token, "encryptedScreenshots").isEmpty());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] jpeg = cipher.doFinal(fetch(new JSONObject(service.received(token, "encryptedScreenshots").get(0)).getString("url")));
        // The decrypted upload starts with the JPEG marker bytes.
        assertEquals(0xd8ff, (jpeg[0] & 0xff) | (jpeg[1] & 0xff) << 8);
    }

    /** The capture draws the next screen of the same size into the bitmap it drew the last one in. */
    @Test
    public void aLaterScreenOfTheSameSizeKeepsNothingOfTheFormerWherePartsAreTransparent() throws Exception {
        ((Activity) input.getContext()).getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        start();
        StubServer.await(() -> !service.received(token, "screenshots").isEmpty());
        // White text on a transparent field: if the former white screen showed through, no dark
        // pixel would remain.
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setTextColor(Color.WHITE);
        StubServer.await(() -> service.received(token, "screenshots").size() > 1);
        byte[] jpeg = fetch(new JSONObject(service.received(token, "screenshots").get(1)).getString("url"));
        // Below 80 means the transparent parts come out dark in the second upload, not the former
        // white.
        assertTrue(darkest(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)) < 80);
    }

    /** The periodic task as the engine runs it, every 250 ms. */
    private UpdateScreenShotTask start() {
        // Only network failures are counted; the other callbacks are ignored.
        UpdateScreenShotTask task = new UpdateScreenShotTask(new EventQueue(), options, state, lifecycle, new UpdateScreenShotTask.UpdateScreenShotTaskCallback() {
            @Override public void onScreenshotTooLong(long timeToTakeScreenshot) { }
            @Override public void onScreenshotSentSuccessfully(int screenshotSize) { }
            @Override public void onNetworkUnavailable() { failures++; }
        });
        // The first run comes after 250 ms, then one every 250 ms.
        timer.schedule(task, 250L, 250L);
        return task;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The darkest grey level within the text field's text area. */
    private int darkest(Bitmap image) {
        int[] at = new int[2];
        input.getLocationOnScreen(at);
        int darkest = 255;
        // Stays 20 px in from each edge so only the text area is sampled, and reads the green
        // channel as the grey level.
        for (int x = at[0] + 20; x < at[0] + input.getWidth() - 20; x++) {
            for (int y = at[1] + 20; y < at[1] + input.getHeight() - 20; y++) {
                darkest = Math.min(darkest, Color.green(image.getPixel(x, y)));
            }
        }
        return darkest;
    }
}
