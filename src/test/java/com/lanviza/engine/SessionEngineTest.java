/*
 * Drives the engine directly through the HostApp base. One test runs a lifecycle round trip that
 * ends one session and starts another. The other checks that the Session turns bottom-up pixel
 * data into a bitmap that is the same on every copy.
 */
package com.lanviza.engine;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanviza.HostApp;
import com.lanviza.LanviZa;
import com.lanviza.modules.capture.PixelsData;
import com.lanviza.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's own rules that the facade does not reach directly.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionEngineTest extends HostApp {

    /**
     * The app's lifecycle reaches the engine through its tracker, as the activity monitor calls it.
     */
    @Test
    public void aSessionLeftInBackgroundPastItsTimeoutEndsAndTheReturnStartsANewOne() throws Exception {
        begin("brief-app-token");
        // Kept to tell the second session apart by its URL.
        String first = LanviZa.getSessionUrl();

        engine.getLifecycleListener().appMovedToBackground();
        // Waits until the service holds an event of type 17 among this session's events.
        StubServer.await(() -> service.received(token, "events").toString().contains("{\"type\":17}"));
        engine.getLifecycleListener().appMovedToForeground(app);
        // A new session shows up as a non-null URL different from the first.
        StubServer.await(() -> LanviZa.getSessionUrl() != null && !LanviZa.getSessionUrl().equals(first));
    }

    /**
     * The GL capture hands the session pixel data: rows bottom first, each pixel as the bytes R, G,
     * B, A. Every copy is the same upright image.
     */
    @Test
    public void eachCopyOfTheSessionsPixelDataIsTheSameUprightImage() {
        Session session = new Session();
        // The data is one pixel wide and two rows high. The first int is the bottom row, so it
        // must appear at y = 1 and the second at y = 0.
        session.setCurrentBitmap(new PixelsData(new int[]{0xff0000ff, 0xff00ff00}, 1, 2));
        // A second copy would differ if taking a copy changed the stored pixels.
        for (int copy = 0; copy < 2; copy++) {
            Bitmap image = session.getCurrentBitmapCopy();
            assertEquals(Color.GREEN, image.getPixel(0, 0));
            assertEquals(Color.RED, image.getPixel(0, 1));
        }
    }
}
