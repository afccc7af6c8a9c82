package com.lanviza.engine;

import com.lanviza.HostApp;
import com.lanviza.LanviZa;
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
        String first = LanviZa.getSessionUrl();

        engine.getLifecycleListener().appMovedToBackground();
        StubServer.await(() -> service.received(token, "events").toString().contains("{\"type\":17}"));
        engine.getLifecycleListener().appMovedToForeground(app);
        StubServer.await(() -> LanviZa.getSessionUrl() != null && !LanviZa.getSessionUrl().equals(first));
    }
}
