package com.lanviza.engine.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorManager;

import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.engine.SessionAsset;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.lifecycle.ActivityLifecycleMonitor;
import com.lanviza.lifecycle.Environment;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.Strings;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The running engine's name for {@link FeedbackManager}: shake detection, the shake dialog and the
 * feedback screen, reading the engine's state through its {@link Environment}.
 */
public class FeedbackController extends FeedbackManager {

    private boolean withScreenshot = true;
    private Bitmap screenshot;
    private FeedbackVerifier verifier;

    public FeedbackController(ActivityLifecycleMonitor monitor, Environment environment, Context context, SensorManager sensorManager) {
        super(monitor, new EnvironmentState(environment), context, sensorManager);
    }

    /**
     * Opens the feedback screen. Without a screenshot the form offers none; with one, the given
     * bitmap is attached, or the screen is captured when it is null.
     */
    public void show(boolean withScreenshot, Bitmap screenshot) {
        this.withScreenshot = withScreenshot;
        this.screenshot = screenshot;
        try {
            showFeedbackActivity();
        } finally {
            this.withScreenshot = true;
            this.screenshot = null;
        }
    }

    @Override
    public HashMap<String, Object> createBundle() {
        HashMap<String, Object> bundle = super.createBundle();
        if (!withScreenshot) {
            bundle.put(Strings.INTENT_EXTRA_SCREENSHOT_BITMAP, null);
        } else if (screenshot != null) {
            bundle.put(Strings.INTENT_EXTRA_SCREENSHOT_BITMAP, screenshot);
        }
        return bundle;
    }

    public void setOptions(FeedbackOptions options) {
        setFeedbackOptions(options);
    }

    public void setVerifier(FeedbackVerifier verifier) {
        this.verifier = verifier;
    }

    public void startShakeDetection() {
        register();
    }

    public void stopShakeDetection() {
        unregister();
    }

    /**
     * The form of this SDK offers no "record, then send" request, so none is ever pending.
     */
    public boolean isRecordingRequested() {
        return false;
    }

    /**
     * The engine's state under the names FeedbackManager reads.
     */
    private static class EnvironmentState implements AppStateProvider {

        private final Environment environment;

        EnvironmentState(Environment environment) {
            this.environment = environment;
        }

        @Override
        public boolean hasAppCrashed() {
            return environment.hasAppCrashed();
        }

        /**
         * The running engine keeps its session data in SessionInfo; no feedback path reads this.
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

        @Override
        public String getPlatform() {
            return environment.getBuildId();
        }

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
            return attributes == null ? new JSONObject() : new JSONObject(attributes);
        }
    }
}
