/*
 * Exposes the SDK as static methods, each a one-line pass-through to the shared engine field with
 * arguments and return values unchanged. The facade keeps no state of its own and adds no checks,
 * locking or thread switching. The field is static and package-private, so every caller in the
 * process reaches the same engine, and code in the package can replace it; a replacement affects
 * all later calls. The engine is built when the class is first initialised, that is, on the first
 * call to any method here.
 */
package com.lanviza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;

import com.lanviza.engine.SessionEngine;

import java.io.File;
import java.net.URI;
import java.util.Map;

/**
 * The public facade of the SDK: each static method forwards to the one engine behind it, a
 * {@link SessionEngine}. An app starts recording with {@link #begin(Context, String)}.
 */
public class LanviZa {

    /**
     * The engine every call goes to; the tests give each test a fresh one.
     */
    static EngineApi engine = new SessionEngine();

    /**
     * A log filter for the engine's log capture; the same as {@link com.lanviza.LogEventFilter}.
     */
    public interface LogEventFilter extends com.lanviza.LogEventFilter {
    }

    /**
     * The example host calls this before begin, then calls setUserId after begin.
     */
    public static void setServerEndpoint(String appEndpoint) {
        engine.setServerEndpoint(appEndpoint);
    }

    /**
     * The Context is passed on exactly as given; the example passes its Activity.
     */
    public static void begin(Context context, String token) {
        engine.begin(context, token);
    }

    /**
     * Like begin, plus a map of string options that is passed on unchanged; which keys matter is
     * up to the engine.
     */
    public static void beginWithOptions(Context context, String token, Map<String, String> options) {
        engine.beginWithOptions(context, token, options);
    }

    /**
     * pause, resume and stop do no bookkeeping here, so any rule about their order is enforced by
     * the engine alone.
     */
    public static void pause() {
        engine.pause();
    }

    public static void resume() {
        engine.resume();
    }

    public static void stop() {
        engine.stop();
    }

    public static void addCheckpoint(String name) {
        engine.addCheckpoint(name);
    }

    public static void setUserId(String userId) {
        engine.setUserId(userId);
    }

    /**
     * The boolean is the engine's own result, returned unchanged.
     */
    public static boolean setAttribute(String key, String value) {
        return engine.setAttribute(key, value);
    }

    public static void identify(String userId, Map<String, Object> attributes) {
        engine.identify(userId, attributes);
    }

    /**
     * The example run treats null as "no session yet" and polls until a URL appears.
     */
    public static String getSessionUrl() {
        return engine.getSessionUrl();
    }

    public static void log(String tag, String message) {
        engine.log(tag, message);
    }

    public static void logThrowable(Throwable exception) {
        engine.logThrowable(exception);
    }

    public static void reportMessage(String message) {
        engine.reportMessage(message);
    }

    public static void hideViewsMatching(String screenName) {
        engine.hideViewsMatching(screenName);
    }

    public static void hideView(View view) {
        engine.hideView(view);
    }

    /**
     * The id is a boxed Integer, so null can be passed and reaches the engine as null.
     */
    public static void hideViewId(Integer id) {
        engine.hideViewId(id);
    }

    public static void addScreenshotBitmap(Bitmap bitmap) {
        engine.addScreenshotBitmap(bitmap);
    }

    public static void setScreenshotHook(Runnable hook) {
        engine.setScreenshotHook(hook);
    }

    public static void setHiddenRectsProvider(Consumer<Consumer<Rect[]>> provider) {
        engine.setHiddenRectsProvider(provider);
    }

    public static void addAudioSample(AudioSample sample) {
        engine.addAudioSample(sample);
    }

    /**
     * The eight values are positional and in the same order as in EngineApi, so swapping startTime
     * and endTime, or the two sizes, would still compile but send wrong data.
     */
    public static void addNetworkEvent(URI uri, String httpMethod, int responseCode, long startTime, long endTime, long uploadSize, long downloadSize, String errorMessage) {
        engine.addNetworkEvent(uri, httpMethod, responseCode, startTime, endTime, uploadSize, downloadSize, errorMessage);
    }

    public static void addNetworkEventWithContent(URI uri, String httpMethod, int responseCode, long startTime, long endTime, long uploadSize, long downloadSize, String errorMessage, String requestHeaders, byte[] requestBody, String responseHeaders, byte[] responseBody) {
        engine.addNetworkEventWithContent(uri, httpMethod, responseCode, startTime, endTime, uploadSize, downloadSize, errorMessage, requestHeaders, requestBody, responseHeaders, responseBody);
    }

    public static void showFeedbackForm() {
        engine.showFeedbackForm();
    }

    public static void showFeedbackFormWithScreenshot(Bitmap image) {
        engine.showFeedbackFormWithScreenshot(image);
    }

    /**
     * Here withScreenshot is only a flag; the next method takes the image itself.
     */
    public static void showFeedbackFormWithToken(Context context, String appToken, boolean withScreenshot) {
        engine.showFeedbackFormWithToken(context, appToken, withScreenshot);
    }

    public static void showFeedbackFormWithTokenAndScreenshot(Context context, String appToken, Bitmap image) {
        engine.showFeedbackFormWithTokenAndScreenshot(context, appToken, image);
    }

    public static void initFeedback(Context context, String token) {
        engine.initFeedback(context, token);
    }

    public static void installFeedbackForm(Context context, String token) {
        engine.installFeedbackForm(context, token);
    }

    public static void uninstallFeedbackForm() {
        engine.uninstallFeedbackForm();
    }

    public static void setFeedbackOptions(FeedbackOptions options) {
        engine.setFeedbackOptions(options);
    }

    public static void setFeedbackVerifier(FeedbackVerifier verifier) {
        engine.setFeedbackVerifier(verifier);
    }

    public static void attachFile(File file) {
        engine.attachFile(file);
    }

    /**
     * No list of listeners is kept here, so the engine decides how repeated or duplicate listeners
     * are handled.
     */
    public static void addSessionStateListener(SessionStateListener listener) {
        engine.addSessionStateListener(listener);
    }

    public static void setPublicKey(String publicKey) {
        engine.setPublicKey(publicKey);
    }

    public static void setEncryptionPolicy(boolean encryptData, boolean encryptLocation) {
        engine.setEncryptionPolicy(encryptData, encryptLocation);
    }

    public static void addEvent(String eventName) {
        engine.addEvent(eventName);
    }

    /**
     * The varargs array is passed on as it is; a call with no values passes an empty array.
     */
    public static void addEventWithValues(String eventName, Object... keysAndValues) {
        engine.addEventWithValues(eventName, keysAndValues);
    }

    public static void addEventWithMap(String eventName, Map<String, String> attributes) {
        engine.addEventWithMap(eventName, attributes);
    }

    public static void addFeedbackOptionsEvent(String eventName, FeedbackOptions feedbackOptions) {
        engine.addFeedbackOptionsEvent(eventName, feedbackOptions);
    }

    public static boolean didLastSessionCrash(Context context) {
        return engine.didLastSessionCrash(context);
    }

    public static void enableCrashReporter() {
        engine.enableCrashReporter();
    }

    public static void disableCrashReporter() {
        engine.disableCrashReporter();
    }

    public static void disableMetric(String metric) {
        engine.disableMetric(metric);
    }

    public static void enableMetric(String metric) {
        engine.enableMetric(metric);
    }

    @Deprecated
    public static void enableVideoWithQuality(String policy, String quality, float fps) {
        // It is still passed on in full even though it is deprecated.
        engine.enableVideoWithQuality(policy, quality, fps);
    }

    public static void enableLogcat() {
        engine.enableLogcat();
    }

    public static void disableLogcat() {
        engine.disableLogcat();
    }

    public static void enableVideo(String policy) {
        engine.enableVideo(policy);
    }

    public static void disableVideo() {
        engine.disableVideo();
    }

    public static void enableFeedbackForm(String method) {
        engine.enableFeedbackForm(method);
    }

    public static void disableFeedbackForm() {
        engine.disableFeedbackForm();
    }

    public static void setMaxSessionLength(float maxLength) {
        engine.setMaxSessionLength(maxLength);
    }

    public static void disableAutoUpdate() {
        engine.disableAutoUpdate();
    }

    /**
     * The status arrives later through the listener; nothing is returned here.
     */
    public static void checkDistributionStatus(Context context, String appToken, DistributionStatusListener listener) {
        engine.checkDistributionStatus(context, appToken, listener);
    }

    /**
     * The name is fully qualified because, inside this class, the simple name LogEventFilter means
     * the nested interface. Since the nested interface extends the top-level one, filters that
     * implement either one are accepted.
     */
    public static void setLogEventFilter(com.lanviza.LogEventFilter eventFilter) {
        engine.setLogEventFilter(eventFilter);
    }

    public static void setScreenName(String screenName) {
        engine.setScreenName(screenName);
    }

    public static void addUserInteraction(UserInteractionKind kind, String source, Map<String, String> attributes) {
        engine.addUserInteraction(kind, source, attributes);
    }

    public static void takeScreenshot() {
        engine.takeScreenshot();
    }

    /**
     * The screenshot is delivered through the listener instead of being returned.
     */
    public static void takeScreenshotWithListener(Context context, TakeScreenshotListener listener) {
        engine.takeScreenshotWithListener(context, listener);
    }

    public static void sendUserFeedback(String feedback) {
        engine.sendUserFeedback(feedback);
    }

    public static void sendUserFeedbackWithScreenshot(String feedback, Bitmap image) {
        engine.sendUserFeedbackWithScreenshot(feedback, image);
    }

    public static void sendUserFeedbackWithToken(Context context, String token, String feedback) {
        engine.sendUserFeedbackWithToken(context, token, feedback);
    }

    public static void sendUserFeedbackWithTokenAndScreenshot(Context context, String token, String feedback, Bitmap screenshot) {
        engine.sendUserFeedbackWithTokenAndScreenshot(context, token, feedback, screenshot);
    }

    public static void updateLocation(Location location) {
        engine.updateLocation(location);
    }

    public static void installCrashHandler(Context context, String appToken) {
        engine.installCrashHandler(context, appToken);
    }
}
