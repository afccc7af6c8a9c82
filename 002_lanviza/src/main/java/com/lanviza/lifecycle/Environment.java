package com.lanviza.lifecycle;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.config.Options;
import com.lanviza.core.Engine;
import com.lanviza.engine.Session;
import com.lanviza.engine.SessionAsset;
import com.lanviza.engine.SessionInfo;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.modules.capture.ViewFilter;
import com.lanviza.platform.http.ApiClient;
import com.lanviza.platform.http.ApiClientFactory;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.crypto.Encryptor;

import java.util.Map;

import org.json.JSONObject;

/**
 * Read-only view of the running engine's state, handed to its modules and tasks. It is also the
 * AppStateProvider that the 001/003 modules the engine runs read, under their names.
 */
public interface Environment extends Engine, AppStateProvider {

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

    @Override
    default boolean isSessionStarted() {
        return isSessionActive();
    }

    @Override
    default ApiClient getRestClient() {
        return getApiClient();
    }

    // The AppStateProvider names, each read from the member above that holds the same state.

    /** The running engine keeps its session data in SessionInfo. */
    @Override
    default SessionAsset sessionAsset() {
        return null;
    }

    @Override
    default Session session() {
        return getSession();
    }

    @Override
    default String filesDirPath() {
        return getFilesDir();
    }

    @Override
    default boolean isValidSession() {
        return isSessionActive();
    }

    @Override
    default String getCurrentActivityName() {
        return getScreenName();
    }

    @Override
    default String getAppServerEndpoint() {
        return getEndpoint();
    }

    @Override
    default String getUser() {
        return getUserId();
    }

    @Override
    default String getPlatform() {
        return getBuildId();
    }

    @Override
    default String getBundleVersion() {
        return getVersionCode();
    }

    @Override
    default String getBundleShortVersion() {
        return getVersionName();
    }

    @Override
    default String getBundleDisplayName() {
        return getAppLabel();
    }

    @Override
    default String getBundleIdentifier() {
        return getPackageName();
    }

    /** The running engine sends no tester id. */
    @Override
    default String getTesterId() {
        return null;
    }

    @Override
    default ApiClientFactory getRestClientFactory() {
        return getClientFactory();
    }

    @Override
    default ApiClient getAppClient() {
        return getApiClient();
    }

    @Override
    default HiddenViews getHiddenViews() {
        return getViewFilter();
    }

    @Override
    default JSONObject getAttributesAsJson() {
        Map<String, String> attributes = getUserAttributes();
        return attributes == null ? new JSONObject() : new JSONObject(attributes);
    }
}
