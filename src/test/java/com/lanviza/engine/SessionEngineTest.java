package com.lanviza.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lanviza.stubs.StubService;
import com.lanviza.testing.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine's own rules that the facade does not reach directly.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionEngineTest {

    /**
     * The app's lifecycle reaches the engine through its tracker, as the activity monitor calls it.
     */
    @Test
    public void aSessionLeftInBackgroundPastItsTimeoutEndsAndTheReturnStartsANewOne() throws Exception {
        StubService service = StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        SessionEngine engine = new SessionEngine();
        engine.setServerEndpoint(service.endpoint());
        engine.begin(app, "brief-app-token");
        StubServer.await(() -> engine.getSessionUrl() != null);
        String first = engine.getSessionUrl();
        String token = first.substring(first.lastIndexOf('/') + 1);

        engine.getLifecycleListener().appMovedToBackground();
        StubServer.await(() -> service.received(token, "events").toString().contains("{\"type\":17}"));
        engine.getLifecycleListener().appMovedToForeground(app);
        StubServer.await(() -> engine.getSessionUrl() != null && !engine.getSessionUrl().equals(first));
        engine.stop();
    }
}
