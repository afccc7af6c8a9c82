/*
 * Declares every operation the SDK offers. LanviZa holds one implementation, a SessionEngine by
 * default, and passes each static call to the method of the same name with its arguments
 * unchanged. The facade depends only on this interface, so any implementation can take the
 * engine's place. The operations cover session control, identity and attributes, logs and events,
 * masking and screenshots, network capture, feedback, crash reporting, feature switches and
 * distribution checks.
 */
package com.lanviza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;

import java.io.File;
import java.net.URI;
import java.util.Map;

/**
 * What the engine offers the app; the facade {@link LanviZa} forwards each call to it.
 */
public interface EngineApi {

    void setServerEndpoint(String appEndpoint);

    void begin(Context context, String token);

    void beginWithOptions(Context context, String token, Map<String, String> options);

    void pause();

    void resume();

    void stop();

    void addCheckpoint(String screenName);

    void setUserId(String userId);

    boolean setAttribute(String key, String value);

    void identify(String userId, Map<String, Object> attributes);

    String getSessionUrl();

    void log(String tag, String message);

    void logThrowable(Throwable exception);

    void reportMessage(String message);

    void hideViewsMatching(String screenName);

    void hideView(View view);

    void hideViewId(Integer id);

    void addScreenshotBitmap(Bitmap bitmap);

    void setScreenshotHook(Runnable hook);

    /**
     * The provider is handed a callback and passes the rectangles to it, so it can answer later
     * instead of returning them at once; Consumer here is the package's own interface.
     */
    void setHiddenRectsProvider(Consumer<Consumer<Rect[]>> provider);

    void addAudioSample(AudioSample sample);

    void addNetworkEvent(URI uri, String httpMethod, int responseCode, long startTime, long endTime, long uploadSize, long downloadSize, String errorMessage);

    /**
     * Takes the same eight values as addNetworkEvent, then the request headers and body, then the
     * response headers and body, with each body as raw bytes.
     */
    void addNetworkEventWithContent(URI uri, String httpMethod, int responseCode, long startTime, long endTime, long uploadSize, long downloadSize, String errorMessage, String requestHeaders, byte[] requestBody, String responseHeaders, byte[] responseBody);

    void showFeedbackForm();

    void showFeedbackFormWithScreenshot(Bitmap image);

    /**
     * The token variants take the Context and app token as arguments, while the plain variants
     * take neither.
     */
    void showFeedbackFormWithToken(Context context, String appToken, boolean withScreenshot);

    void showFeedbackFormWithTokenAndScreenshot(Context context, String appToken, Bitmap image);

    void initFeedback(Context context, String token);

    void installFeedbackForm(Context context, String token);

    void uninstallFeedbackForm();

    void setFeedbackOptions(FeedbackOptions feedbackOptions);

    void setFeedbackVerifier(FeedbackVerifier verifier);

    void attachFile(File file);

    void addSessionStateListener(SessionStateListener listener);

    void setPublicKey(String publicKey);

    void setEncryptionPolicy(boolean encryptData, boolean encryptLocation);

    void addEvent(String eventName);

    /**
     * Any number of values may follow the name; they travel on as one array.
     */
    void addEventWithValues(String eventName, Object... payload);

    void addEventWithMap(String eventName, Map<String, String> payload);

    void addFeedbackOptionsEvent(String eventName, FeedbackOptions feedbackOptions);

    boolean didLastSessionCrash(Context context);

    void enableCrashReporter();

    void disableCrashReporter();

    void disableMetric(String metric);

    void enableMetric(String metric);

    /**
     * Deprecated both here and in the facade, so code that calls it gets a compiler warning.
     */
    @Deprecated
    void enableVideoWithQuality(String policy, String quality, float fps);

    void enableLogcat();

    void disableLogcat();

    void enableVideo(String policy);

    void disableVideo();

    void enableFeedbackForm(String method);

    void disableFeedbackForm();

    void setMaxSessionLength(float maxLength);

    void disableAutoUpdate();

    /**
     * The answer reaches the caller through the listener, not as a return value.
     */
    void checkDistributionStatus(Context context, String appToken, DistributionStatusListener listener);

    void setLogEventFilter(LogEventFilter eventFilter);

    void setScreenName(String screenName);

    void addUserInteraction(UserInteractionKind type, String source, Map<String, String> args);

    void takeScreenshot();

    void takeScreenshotWithListener(Context context, TakeScreenshotListener listener);

    void sendUserFeedback(String feedback);

    void sendUserFeedbackWithScreenshot(String feedback, Bitmap image);

    void sendUserFeedbackWithToken(Context context, String token, String feedback);

    void sendUserFeedbackWithTokenAndScreenshot(Context context, String token, String feedback, Bitmap screenshot);

    void updateLocation(Location location);

    void installCrashHandler(Context context, String appToken);
}
