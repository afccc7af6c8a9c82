/*
 * A read-only view of the running engine handed to its modules: whether a session has started, the
 * session itself, the app-endpoint client, the event queue and the stored start information.
 */
package com.lanviza.core;

import com.lanviza.engine.Session;
import com.lanviza.engine.SessionInfo;
import com.lanviza.platform.http.ApiClient;
import com.lanviza.queue.EventQueue;

/**
 * What an engine module may read of the running engine.
 */
public interface Engine {

    boolean isSessionStarted();

    Session getSession();

    /**
     * @return the client for the app endpoint
     */
    ApiClient getRestClient();

    EventQueue getEventQueue();

    SessionInfo getSessionInfo();
}
