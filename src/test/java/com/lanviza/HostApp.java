/*
 * Base class that gives each test a fresh app and engine aimed at the shared StubService. startApp
 * grants INTERNET and calls restartApp, which installs a new SessionEngine in the facade and
 * registers a proxy listener that logs into heard. begin sets token from the session URL, and the
 * helpers read back what the service stored under that token, as whole requests or as flattened
 * events filtered by type.
 */
package com.lanviza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lanviza.engine.SessionEngine;
import com.lanviza.stubs.StubService;
import com.lanviza.testing.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The app that embeds the SDK, for the tests that reach it as an app does: INTERNET granted as an
 * installer would, a new engine behind the facade, pointed at the service stand-in, and what the
 * stand-in received for the session. Native graphics, so its screens draw (and every test that
 * loads the native crash library runs in one sandbox).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostApp {
    protected static final String APP = "example-app-token";
    /** An app whose service options turn on the recording dot, network content, responsiveness and the capture settings. */
    protected static final String SETTINGS = "settings-app-token";
    protected StubService service;
    protected Application app;
    /** The engine behind the facade. */
    protected SessionEngine engine;
    /** The token of the session begun last. */
    protected String token;
    /** Each SessionStateListener call the app heard: the method's name and its argument. */
    protected final List<String> heard = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        service = StubServer.get();
        app = RuntimeEnvironment.getApplication();
        // INTERNET is granted because the engine refuses to begin without it, as
        // beginWithoutInternetIsRefused shows.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        restartApp();
    }

    @After
    public void stopSession() {
        // Stopping after each test keeps a running session from carrying into the next.
        LanviZa.stop();
    }

    /** The app's process ends (its session with it) and starts again: a new engine, pointed at the stand-in, told of the session's states. */
    protected void restartApp() {
        // Stopping first ends any session on the old engine before the facade's engine is
        // replaced.
        LanviZa.stop();
        LanviZa.engine = engine = new SessionEngine();
        LanviZa.setServerEndpoint(service.endpoint());
        // A dynamic proxy records every listener method, so assertions on heard see the full
        // sequence.
        LanviZa.addSessionStateListener((SessionStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SessionStateListener.class}, (proxy, method, args) -> {
                    // A call without arguments adds just its name, such as onSessionStopped; one
                    // with an argument appends it, such as onSessionStarted followed by the
                    // session URL.
                    heard.add(method.getName() + (args != null ? args[0] : ""));
                    return null;
                }));
    }

    protected void begin(String appToken) throws Exception {
        LanviZa.begin(app, appToken);
        awaitSession();
    }

    /** Waits for the session's start; the session URL the service hands out ends in its token. */
    protected void awaitSession() throws Exception {
        StubServer.await(() -> LanviZa.getSessionUrl() != null);
        String url = LanviZa.getSessionUrl();
        // For a URL ending in /sessions/abc, token becomes abc.
        token = url.substring(url.lastIndexOf('/') + 1);
    }

    /** The first thing of this kind the service received for the session, once it is there. */
    protected JSONObject received(String kind) throws Exception {
        StubServer.await(() -> !service.received(token, kind).isEmpty());
        // Only the first matching request is parsed; later ones of the same kind need
        // service.received directly.
        return new JSONObject(service.received(token, kind).get(0));
    }

    protected List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String batch : service.received(token, "events")) {
            // Each events request carries an events array; the batches are concatenated in the
            // order received returns them.
            JSONArray array = new JSONObject(batch).getJSONArray("events");
            for (int i = 0; i < array.length(); i++) events.add(array.getJSONObject(i));
        }
        return events;
    }

    /** Stops the session, which sends what is queued ending with meta event 19, and returns the events the service got. */
    protected List<JSONObject> stopAndReadEvents() throws Exception {
        LanviZa.stop();
        // Waits until meta event 19 appears among the received events before reading them.
        StubServer.await(() -> metaTypes(events()).contains(19));
        return events();
    }

    protected static List<JSONObject> ofType(List<JSONObject> events, int type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events) if (event.getInt("type") == type) found.add(event);
        return found;
    }

    protected static List<Integer> metaTypes(List<JSONObject> events) throws Exception {
        List<Integer> types = new ArrayList<>();
        // Events of type 16 carry their own subtype in data.type; for example, a stop puts 19 in
        // this list.
        for (JSONObject event : ofType(events, 16)) types.add(event.getJSONObject("data").getInt("type"));
        return types;
    }
}
