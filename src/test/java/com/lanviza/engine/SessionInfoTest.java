/*
 * Builds SessionInfo instances from start-response JSON and checks which values persist across
 * instances and static readers. These are the options, credentials, last session URL, a one-shot
 * session key and an update version code. A redirected endpoint must fall back to the default once
 * its expiry has passed.
 */
package com.lanviza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What one start response stores is read back by a later instance and by the static readers.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionInfoTest {

    /**
     * The default endpoint, handed to the endpoint reader as its fallback.
     */
    private static final String ENDPOINT = "https://127.0.0.1/services/";

    @Test
    public void storedSessionDataSurvivesANewInstance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionInfo first = new SessionInfo(context, new JSONObject(
                "{\"build\":7,\"options\":\"video,cpu\",\"sessionUrl\":\"https://s/1\",\"credentials\":{\"testerId\":\"t1\",\"secret\":\"x\"}}"), ENDPOINT);
        // Stores the key under "WIFI"; the second instance reads it back once.
        first.saveSessionKey("token-1", "WIFI");
        SessionInfo.setUpdateVersionCode(context, 42L);

        assertEquals("video,cpu", SessionInfo.getStoredOptions(context));
        assertEquals("https://s/1", SessionInfo.getStoredLastSessionUrl(context));

        // This response has no options or credentials, so the second instance must take them from
        // what the first one stored.
        SessionInfo second = new SessionInfo(context, new JSONObject("{\"build\":7,\"sessionUrl\":\"https://s/2\"}"), ENDPOINT);
        assertEquals("video,cpu", second.getOptions());
        assertEquals("t1", second.getTesterId());
        // Still the first response's URL, not the one in this response.
        assertEquals("https://s/1", second.getLastSessionUrl());
        assertEquals("token-1", second.takeSessionKey("WIFI"));
        // Taking the key removes it, so the second take finds nothing.
        assertNull(second.takeSessionKey("WIFI"));
        assertEquals(Long.valueOf(42L), SessionInfo.getUpdateVersionCode(context));
        SessionInfo.clearUpdateVersionCode(context);
        assertNull(SessionInfo.getUpdateVersionCode(context));
    }

    @Test
    public void aRedirectHoldsUntilItsExpirationDate() {
        Context context = RuntimeEnvironment.getApplication();
        // With no expiry given, the redirect is returned in place of the fallback.
        SessionInfo.storeEndpoint(context, "https://redirect/", null);
        assertEquals("https://redirect/", SessionInfo.getStoredEndpoint(context, ENDPOINT));

        // An expiry already in the past makes the reader return the endpoint passed in.
        SessionInfo.storeEndpoint(context, "https://redirect/", "2000-01-01");
        assertEquals(ENDPOINT, SessionInfo.getStoredEndpoint(context, ENDPOINT));
    }
}
