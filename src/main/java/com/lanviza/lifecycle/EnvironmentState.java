/*
 * Adapts an Environment to AppStateProvider by forwarding each call to the matching getter, often
 * under another name. It holds no state of its own, so every call reads the environment's current
 * value. Two methods return null, and getAttributesAsJson builds a fresh object.
 */
package com.lanviza.lifecycle;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.engine.SessionAsset;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.queue.EventQueue;

import org.json.JSONObject;

import java.util.Map;

/**
 * The running engine's {@link Environment} under the names of {@link AppStateProvider}, for the
 * classes that read the engine's state through that interface.
 */
public class EnvironmentState implements AppStateProvider {

    private final Environment environment;

    public EnvironmentState(Environment environment) {
        this.environment = environment;
    }

    @Override
    public boolean hasAppCrashed() {
        return environment.hasAppCrashed();
    }

    /**
     * The running engine keeps its session data in SessionInfo; no caller of this view reads it.
     */
    @Override
    public SessionAsset sessionAsset() {
        return null;
    }

    @Override
    public Session session() {
        return environment.getSession();
    }

    @Override
    public String filesDirPath() {
        return environment.getFilesDir();
    }

    @Override
    public JSONObject getDeviceData() {
        return environment.getDeviceData();
    }

    @Override
    public boolean isValidSession() {
        // Session validity is the environment's isSessionActive, the same value
        // Engine.isSessionStarted gives.
        return environment.isSessionActive();
    }

    @Override
    public long getSessionStartTime() {
        return environment.getSessionStartTime();
    }

    @Override
    public String getSessionUrl() {
        return environment.getSessionUrl();
    }

    @Override
    public String getCurrentActivityName() {
        // The activity name reported here is the environment's screen name.
        return environment.getScreenName();
    }

    @Override
    public String getAppServerEndpoint() {
        return environment.getEndpoint();
    }

    @Override
    public String getUser() {
        return environment.getUserId();
    }

    @Override
    public String getAppToken() {
        return environment.getAppToken();
    }

    /**
     * The platform reported to callers, for example BuildInfoReporter's platform field, is the
     * environment's build id.
     */
    @Override
    public String getPlatform() {
        return environment.getBuildId();
    }

    /**
     * The bundle version maps to the version code, and the short version, below, maps to the
     * version name.
     */
    @Override
    public String getBundleVersion() {
        return environment.getVersionCode();
    }

    @Override
    public String getBundleShortVersion() {
        return environment.getVersionName();
    }

    @Override
    public String getBundleDisplayName() {
        return environment.getAppLabel();
    }

    @Override
    public String getBundleIdentifier() {
        return environment.getPackageName();
    }

    /**
     * The running engine sends no tester id.
     */
    @Override
    public String getTesterId() {
        return null;
    }

    @Override
    public Options getOptions() {
        return environment.getOptions();
    }

    @Override
    public RestClientFactory getRestClientFactory() {
        // An ApiClientFactory is returned as a RestClientFactory. Likewise, ApiClient is returned
        // as RestClient below, and ViewFilter as HiddenViews further down.
        return environment.getClientFactory();
    }

    @Override
    public RestClient getAppClient() {
        return environment.getApiClient();
    }

    @Override
    public EventQueue getEventQueue() {
        return environment.getEventQueue();
    }

    @Override
    public HiddenViews getHiddenViews() {
        return environment.getViewFilter();
    }

    @Override
    public JSONObject getAttributesAsJson() {
        Map<String, String> attributes = environment.getUserAttributes();
        // A null map yields an empty object, so callers never get null. The object is built anew
        // on each call, so changing it does not change the environment's attributes.
        return attributes == null ? new JSONObject() : new JSONObject(attributes);
    }
}
