/*
 * Puts a red view above a blue one in a Robolectric Activity, begins the SDK there and inspects
 * the JPEGs the stub service receives. Pixels are sampled at each view's on-screen center, with
 * tolerances that absorb JPEG loss. With a public key set, the AES key and IV arrive RSA-wrapped
 * in a type 28 meta event, and they open both the encrypted upload and an encrypted log line.
 * Other tests cover a key too short to wrap, a PIN field, pausing, hiding a screen by class name,
 * the app's drawing hook, and a hook that never delivers.
 */
package com.lanviza.modules.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanviza.HostApp;
import com.lanviza.LanviZa;
import com.lanviza.testing.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Screen recording of a session whose options enable video (the stand-in's example app), with an
 * Activity on screen: what arrives, masked, encrypted, nothing while paused, the app's own capture
 * and drawing hook.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTaskTest extends HostApp {
    /** A 256-bit RSA public key (X.509): it parses, but is too short to wrap the AES key. */
    private static final String SHORT_KEY = "MDwwDQYJKoZIhvcNAQEBBQADKwAwKAIhALChv9NRWUc4b9u6n0xIUoLu2yn2Y8gjLQ/AW2YlZVVtAgMBAAE=";
    /**
     * The red view; its center is sampled in the uploads.
     */
    private View shown;
    /**
     * The blue view, the one the tests mask.
     */
    private View hidden;

    /** The app shows its screen, a red view above a blue one, and begins there; the session starts in awaitSession. */
    private Activity beginShowingTheScreen() throws Exception {
        // The layout is two 100 by 100 views stacked vertically, so each has its own center to
        // sample.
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
        // Waits for layout, so both views have positions and sizes before the SDK begins.
        StubServer.await(() -> hidden.getWidth() > 0);
        LanviZa.begin(activity, APP);
        return activity;
    }

    @Test
    public void theScreenArrivesAsJpegOfTheSessionWithHiddenViewsMasked() throws Exception {
        beginShowingTheScreen();
        // Hidden after begin but before the session is up; the upload must still mask it.
        LanviZa.hideView(hidden);
        awaitSession();
        JSONObject upload = received("screenshots");
        assertEquals(token, upload.getString("sessionToken"));
        byte[] jpeg = fetch(upload.getString("url"));
        // JPEG data starts with the bytes FF D8; read little-endian as 16 bits, that is 0xd8ff.
        assertEquals(0xd8ff, (jpeg[0] & 0xff) | (jpeg[1] & 0xff) << 8);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(Color.red(pixelAt(image, shown)) > 200 && Color.blue(pixelAt(image, shown)) < 60);
        // At the hidden view's center the red channel is above 200, so its blue no longer shows.
        assertTrue(Color.red(pixelAt(image, hidden)) > 200);
        // Masking leaves the live view's alpha at 1.
        assertEquals(1f, hidden.getAlpha(), 0f);
    }

    @Test
    public void withAPublicKeyTheScreenAndLogLinesGoEncryptedAndOpenWithTheKeyOfMetaEvent28() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key is passed as base64 of its X.509 encoding.
        LanviZa.setPublicKey(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT));
        beginShowingTheScreen();
        awaitSession();
        JSONObject upload = received("encryptedScreenshots");
        // The key event may follow the first upload, so the test waits for meta type 28 among the
        // events.
        StubServer.await(() -> metaTypes(events()).contains(28));
        JSONObject keys = null;
        for (JSONObject event : ofType(events(), 16)) {
            // When more than one type 28 event arrives, the last one wins.
            if (event.getJSONObject("data").getInt("type") == 28) keys = event.getJSONObject("data");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Both the key and the IV are RSA-wrapped; unwrap returns their raw bytes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unwrap(pair.getPrivate(), keys.getString("aesKey")), "AES"),
                new IvParameterSpec(unwrap(pair.getPrivate(), keys.getString("aesIv"))));
        byte[] jpeg = cipher.doFinal(fetch(upload.getString("url")));
        assertTrue(Color.red(pixelAt(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), shown)) > 200);
        // With a key set, no plain screenshot is uploaded for the session.
        assertTrue(service.received(token, "screenshots").isEmpty());

        LanviZa.log("shop", "secret log line");
        // The log line arrives as a type 29 event: the tag stays plain, and the text is base64 of
        // the AES ciphertext under the same key and IV.
        JSONObject line = ofType(stopAndReadEvents(), 29).get(0).getJSONObject("data");
        assertEquals("shop", line.getString("tag"));
        assertEquals("secret log line", new String(cipher.doFinal(Base64.decode(line.getString("text"), Base64.DEFAULT)), "UTF-8"));
    }

    @Test
    public void aKeyThatCannotWrapTheAesKeyEncryptsNothing() throws Exception {
        // The key parses, so encryption is attempted, but it cannot wrap the AES key.
        LanviZa.setPublicKey(SHORT_KEY);
        beginShowingTheScreen();
        awaitSession();
        LanviZa.log("shop", "secret log line");
        List<JSONObject> events = stopAndReadEvents();
        // Meta type 29 is recorded, yet no event of type 29 is sent, and nothing encrypted is
        // uploaded.
        assertTrue(metaTypes(events).contains(29));
        assertTrue(ofType(events, 29).isEmpty());
        assertTrue(service.received(token, "encryptedScreenshots").isEmpty());
    }

    @Test
    public void aPinFieldIsMasked() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText pin = new EditText(activity);
        // A numeric password field is masked without any hideView call.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setText("1234");
        pin.setTextSize(40);
        pin.setTextColor(Color.BLACK);
        pin.setBackgroundColor(Color.WHITE);
        activity.setContentView(pin, new LinearLayout.LayoutParams(300, 150));
        StubServer.await(() -> pin.getWidth() > 0);
        LanviZa.begin(activity, APP);
        awaitSession();
        byte[] jpeg = fetch(received("screenshots").getString("url"));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int[] at = new int[2];
        pin.getLocationOnScreen(at);
        // Every pixel inside the field must have red above 200, so the dark digits cannot appear
        // anywhere.
        for (int x = at[0]; x < at[0] + pin.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + pin.getHeight(); y++) assertTrue(Color.red(image.getPixel(x, y)) > 200);
        }
    }

    @Test
    public void nothingIsSentWhilePaused() throws Exception {
        beginShowingTheScreen();
        awaitSession();
        received("screenshots");
        LanviZa.pause();
        waitMillis(500); // a capture begun before the pause ends
        // Counted once the capture in flight has ended.
        int before = service.received(token, "screenshots").size();
        // A changed screen would be uploaded if capturing went on while paused.
        shown.setBackgroundColor(Color.GREEN);
        waitMillis(2000);
        assertEquals(before, service.received(token, "screenshots").size());
        LanviZa.resume();
        // After resume, uploads start again.
        StubServer.await(() -> service.received(token, "screenshots").size() > before);
    }

    /** A screen the app hides by its name. */
    public static class PrivateScreen extends Activity {
    }

    @Test
    public void takeScreenshotWithListenerGivesTheScreenLeavingOutHiddenScreens() throws Exception {
        Activity activity = beginShowingTheScreen();
        awaitSession();
        Activity cover = Robolectric.buildActivity(PrivateScreen.class).setup().get();
        View blue = new View(cover);
        blue.setBackgroundColor(Color.BLUE);
        cover.setContentView(blue);
        // Hides a screen by its class name; this Activity sits on top of the first one.
        LanviZa.hideViewsMatching(PrivateScreen.class.getName());
        StubServer.await(() -> blue.getWidth() > 0);
        final Bitmap[] taken = new Bitmap[1];
        // The listener receives the bitmap asynchronously, so the test polls for it.
        LanviZa.takeScreenshotWithListener(activity, bitmap -> taken[0] = bitmap);
        StubServer.await(() -> taken[0] != null);
        // At shown's position the bitmap holds the red view, not the blue cover.
        assertTrue(Color.red(pixelAt(taken[0], shown)) > 200);
    }

    @Test
    public void theAppsHookDrawsTheScreen() throws Exception {
        final Bitmap drawn = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.GREEN);
        // The hook supplies its own bitmap in place of drawing the screen.
        LanviZa.setScreenshotHook(() -> LanviZa.addScreenshotBitmap(drawn));
        beginShowingTheScreen();
        awaitSession();
        byte[] jpeg = fetch(received("screenshots").getString("url"));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A width of 40 shows the upload is the hook's 40 by 30 bitmap.
        assertEquals(40, image.getWidth());
        assertTrue(Color.green(image.getPixel(20, 15)) > 200);
    }

    @Test
    public void aCaptureThatDoesNotEndStopsRecordingAsTooSlow() throws Exception {
        // A hook that never adds a bitmap, so the capture never ends.
        LanviZa.setScreenshotHook(() -> { });
        beginShowingTheScreen();
        awaitSession();
        // Waits one second past the capture timeout.
        waitMillis(ScreenshotTask.CAPTURE_TIMEOUT_MS + 1000);
        // Meta type 11 is recorded, and no screenshot was uploaded.
        assertTrue(metaTypes(stopAndReadEvents()).contains(11));
        assertTrue(service.received(token, "screenshots").isEmpty());
    }

    private static void waitMillis(long millis) throws Exception {
        // StubServer.await polls until the wall clock passes end.
        long end = System.currentTimeMillis() + millis;
        StubServer.await(() -> System.currentTimeMillis() > end);
    }

    private static byte[] unwrap(PrivateKey key, String wrapped) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        // The RSA-decrypted payload is itself base64, so it is decoded again to get the raw bytes.
        return Base64.decode(rsa.doFinal(Base64.decode(wrapped, Base64.DEFAULT)), Base64.DEFAULT);
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static int pixelAt(Bitmap image, View view) {
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        // With zero width the sample would fall on the view's corner instead of its center.
        assertNotEquals(0, view.getWidth());
        // Samples the pixel at the view's on-screen center.
        return image.getPixel(position[0] + view.getWidth() / 2, position[1] + view.getHeight() / 2);
    }
}
