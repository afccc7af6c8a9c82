/*
 * Declares the getters through which modules and tasks read the engine's session, app, device and
 * client state. It also satisfies two Engine methods by default: isSessionStarted reports
 * isSessionActive, and getRestClient returns getApiClient. An implementer therefore supplies only
 * this interface's own getters, and the two names stay in step.
 */
package com.lanviza.lifecycle;

import com.lanviza.config.Options;
import com.lanviza.core.Engine;
import com.lanviza.engine.Session;
import com.lanviza.engine.SessionInfo;
import com.lanviza.modules.capture.ViewFilter;
import com.lanviza.platform.http.ApiClient;
import com.lanviza.platform.http.ApiClientFactory;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.crypto.Encryptor;

import java.util.Map;

import org.json.JSONObject;

/**
 * Read-only view of the running engine's state, handed to its modules and tasks.
 */
public interface Environment extends Engine {

    boolean hasAppCrashed();

    SessionInfo getSessionInfo();

    Session getSession();

    String getFilesDir();

    JSONObject getDeviceData();

    boolean isSessionActive();

    long getSessionStartTime();

    String getSessionUrl();

    String getUserId();

    String getScreenName();

    String getEndpoint();

    String getAppToken();

    String getBuildId();

    String getVersionCode();

    String getVersionName();

    String getAppLabel();

    String getPackageName();

    String getLastSessionUrl();

    Options getOptions();

    ApiClientFactory getClientFactory();

    EventQueue getEventQueue();

    ApiClient getApiClient();

    ViewFilter getViewFilter();

    Map<String, String> getUserAttributes();

    Encryptor getEncryptor();

    /**
     * An implementer that overrides either default should keep it equal to its counterpart, since
     * EnvironmentState reads the counterparts directly.
     */
    @Override
    default boolean isSessionStarted() {
        return isSessionActive();
    }

    @Override
    default ApiClient getRestClient() {
        return getApiClient();
    }
}
