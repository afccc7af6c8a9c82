/*
 * Runs the engine of a session recorder for an Android app. begin or a foreground resume posts app
 * and device parameters to a service endpoint through appClient, and an "ok" answer in
 * onSessionStarted gives the session its token, points the shared EventQueue at the session's rest
 * client and schedules the sensor, touch, keep-alive, screenshot and length-cap tasks on the
 * session's recorder timer. Modules registered on the EventBus, and the stateProvider view, read
 * this object's live fields (session, options, sessionAsset, startTime), so those fields must be
 * set before the modules need them. Lifecycle callbacks pause recording when the app goes to the
 * background and stop the session after a delay, and a later resume starts a new one. Only one
 * start request may be in flight at a time, and uncaught crashes reach didCrash through
 * CrashHelper.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.DeveloperOptions;
import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.SessionStateListener;
import com.lanviza.LanviZa;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.Lifecycle;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.config.Options;
import com.lanviza.config.OptionsParser;
import com.lanviza.crashhandler.CrashDelegate;
import com.lanviza.crashhandler.CrashHelper;
import com.lanviza.crashhandler.CrashReporter;
import com.lanviza.engine.feedback.FeedbackManager;
import com.lanviza.events.AutoUpgradeIgnoredEvent;
import com.lanviza.events.EncryptedLogEvent;
import com.lanviza.events.Event;
import com.lanviza.events.LogEvent;
import com.lanviza.events.MetaEvent;
import com.lanviza.events.SessionCappedEvent;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.audio.AudioReporter;
import com.lanviza.AudioSample;
import com.lanviza.modules.buildInfoReporter.BuildInfoReporter;
import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.modules.capture.UpdateScreenShotTask;
import com.lanviza.modules.crash.LastCrashReporter;
import com.lanviza.modules.crash.LastScreenshotReporter;
import com.lanviza.modules.distribution.DistributionModule;
import com.lanviza.modules.feedback.FeedbackReporter;
import com.lanviza.modules.fileManager.FileManager;
import com.lanviza.modules.logThrowable.LogThrowable;
import com.lanviza.modules.logs.LogFileReader;
import com.lanviza.modules.logs.LogListener;
import com.lanviza.modules.logs.LogReader;
import com.lanviza.modules.logs.LogcatReader;
import com.lanviza.modules.logs.RedundantLogsFilter;
import com.lanviza.modules.sensors.BatteryLogger;
import com.lanviza.modules.sensors.FrameworkSensor;
import com.lanviza.modules.sensors.SensorsCollectorTask;
import com.lanviza.modules.sensors.scheduledSensors.AnrSensor;
import com.lanviza.modules.sensors.scheduledSensors.ConnectionTypeSensor;
import com.lanviza.modules.sensors.scheduledSensors.CpuPerformanceSensor;
import com.lanviza.modules.sensors.scheduledSensors.DiskInfoSensor;
import com.lanviza.modules.sensors.scheduledSensors.GpsLocationSensor;
import com.lanviza.modules.sensors.scheduledSensors.MemoryUsageSensor;
import com.lanviza.modules.sensors.scheduledSensors.NetworkThroughputSensor;
import com.lanviza.modules.sensors.scheduledSensors.PhoneStateSensor;
import com.lanviza.modules.sensors.scheduledSensors.WifiSensor;
import com.lanviza.modules.sessionAttributes.SessionAttributes;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.AesEncipher;
import com.lanviza.utils.Device;
import com.lanviza.utils.Encipher;
import com.lanviza.utils.EventBus;
import com.lanviza.utils.NullEncipher;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.ProcessUtils;
import com.lanviza.utils.RandomUtils;
import com.lanviza.utils.RsaEncipher;
import com.lanviza.utils.StackTraceUtils;
import com.lanviza.utils.Strings;
import com.lanviza.utils.TouchHelper;
import com.lanviza.utils.WindowManagerHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CrashDelegate so that CrashHelper.install(this) sends uncaught exceptions to
 * didCrash. One instance holds all session state, and the anonymous helpers inside it reach that
 * state through LanviZaImpl.this.
 */
public class LanviZaImpl implements CrashDelegate {
    public static final String TAG_DISCARD_TEST = "TS_DISCARD_TEST";
    private static final String LANVIZA_BASE_URL = "https://api.lanviza.com/services/";
    /**
     * Log lines with this tag are never recorded. SessionLogListener parses their text as an
     * integer view id and adds it to hiddenViews, and that set is shared with the touch and
     * screenshot code through stateProvider.
     */
    private static final String TAG_LANVIZA_SECURE_VIEWID = "lanviza-secure-viewid";
    /**
     * Parses the redirect expiration in getServerEndpoint as a date with no time part, so the
     * parsed Date falls at midnight of that day in the default time zone.
     */
    private static final SimpleDateFormat LANVIZA_DATE_ONLY_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Also registered on the event bus in the constructor. startNewSession asks it whether the
     * previous session crashed and when, and sends both answers in the start request.
     */
    private final LastCrashReporter lastSessionCrashed;
    /**
     * Replaced by a new Session in every stopSession. Its current instance is also the monitor for
     * the synchronized blocks in stopSession, onLogFailure and installHooks.
     */
    private Session session;
    private ServicesManagerHolder servicesManagerHolder;
    private HiddenViews hiddenViews;
    private AutoUpdateObject autoUpdate;
    /**
     * Starts as a no-op muter, so mute and unmute calls made before InstallTouchHelperTask
     * installs real touch callbacks have no effect.
     */
    private TouchHelper.TouchHelperMuter touchMuter = TouchHelper.noopMuter;
    /**
     * Filled by the map given to begin and by the enable and disable methods. It is read when
     * options are parsed in setOptions, and for crash reporter, metrics, auto-update and feedback
     * form settings during a start, so a change applies from the next parse or start.
     */
    private DeveloperOptions developerOptions = new DeveloperOptions();
    private CrashReporter crashReporter;
    private AudioReporter audioReporter;
    private RestClientFactory restClientFactory = new RestClientFactory();
    private final FrameworkSensor frameworks;
    private Lifecycle lifecycle;
    private FeedbackOptions feedbackOptions;
    private NetworkThroughputSensor networkThroughputSensor;
    private GpsLocationSensor gpsLocationSensor;
    private Device device = new Device();
    /**
     * Starts at the base URL. begin swaps it for a saved redirect if one is still valid, and
     * setAppServerEndpoint normalizes any new value. appClient is rebuilt from it each time it or
     * the factory changes.
     */
    String appServerEndpoint = LANVIZA_BASE_URL;
    RestClient appClient = restClientFactory.getRestClient(appServerEndpoint);
    /**
     * Stays null until the first setOptions call in startNewSession, which is why background
     * pausing, location updates and registerFeedbackManager check it for null.
     */
    private Options options;
    private SensorsCollectorTask sensorsCollectorTask;
    private String appToken;
    private Context appContext;
    /**
     * Two separate pause reasons. handleResume restarts recording only once both this flag and
     * sessionPausedDeveloper are false.
     */
    private boolean sessionPausedInBackground;
    private boolean sessionPausedDeveloper;
    private String currentScreenName;
    /**
     * Created in appMovedToBackground and cancelled by cancelBackgroundTimer. The field keeps the
     * cancelled task afterwards.
     */
    private TimerTask stopBackgroundSessionTask;
    private List<SessionStateListener> sessionStateListeners;
    /**
     * Wall-clock millis taken in startNewSession. Event times, log times and the feedback
     * timestamp are measured from it. It is 0 until the first start, and the key sender in
     * setPublicKey checks for that.
     */
    private long startTime;
    /**
     * The one queue used for the whole life of this object. It is never reassigned here:
     * stopSession quits it, and onSessionStarted gives it the new session, calls start and
     * flushes.
     */
    EventQueue eventQueue = new EventQueue();
    SessionAsset sessionAsset;
    LogReader logReader;
    /**
     * A single listener is reused by every log reader, including the LogcatReader swapped in by
     * onLogFailure, so its per-millisecond counter carries across readers and sessions.
     */
    final LogListener logListener = new SessionLogListener();
    private UpdateScreenShotTask screenShotTask;
    /**
     * Holds a provider set before any screenshot task exists. installHooks passes it to the new
     * task and clears it.
     */
    private Runnable externalScreenshotTrigger;
    private LanviZa.LogEventFilter logEventFilter;
    FeedbackManager feedbackManager;
    /**
     * Null means logs are queued as plain text. setPublicKey sets an AesEncipher, or a
     * NullEncipher when the key setup fails. Once it is non-null, setPublicKey refuses further
     * calls and every start request carries the encrypted flag.
     */
    private Encipher encipher;
    /**
     * Built by setPublicKey. startNewSession runs it before posting, so the key meta event is
     * queued ahead of the session's other events.
     */
    private Runnable sendEncryptionKeys;
    /**
     * Delay in milliseconds before a backgrounded app's session is stopped. A start response that
     * carries backgroundTimeUntilStopSession overrides it, and the new value applies from the next
     * move to the background.
     */
    public int backgroundTimeUntilStopSession;
    final SessionAttributes sessionAttributes;
    EventBus eventBus = new EventBus();
    private final Analytics analytics;
    /**
     * Captured by stopSession. handleResume passes it to startNewSession, which queues a meta
     * event linking the new session to the stopped one.
     */
    private String previousSessionUrl;

    LifecycleCallbacks lifecycleCallback;

    /**
     * A read-only view handed to the modules (file manager, session attributes, sensors,
     * screenshot task). Each call reads the current field of the outer object, so after
     * stopSession swaps the Session, session() and isValidSession() already see the new, tokenless
     * one.
     */
    final AppStateProvider stateProvider = new AppStateProvider() {
        @Override
        public boolean hasAppCrashed() {
            return CrashHelper.hasAppCrashed();
        }

        @Override
        public SessionAsset sessionAsset() {
            return LanviZaImpl.this.sessionAsset;
        }

        @Override
        public Session session() {
            return LanviZaImpl.this.session;
        }

        @Override
        public String filesDirPath() {
            File filesDir = LanviZaImpl.this.appContext.getFilesDir();
            // getFilesDir can return null, and this null then reaches CrashReporter,
            // FeedbackReporter and the queue's persistent location unchanged.
            return filesDir == null ? null : filesDir.getAbsolutePath();
        }

        @Override
        public JSONObject getDeviceData() {
            return LanviZaImpl.this.device.getDeviceData(LanviZaImpl.this.appContext);
        }

        @Override
        public boolean isValidSession() {
            // A Session only gets its token from init in onSessionStarted. A session that no "ok"
            // response has started is therefore invalid, whatever its start time.
            if (session().getToken() == null) {
                return false;
            }
            // A session is no longer valid once its length cap (if any) has passed
            if (LanviZaImpl.this.options.getSessionLengthCap() != -1L && System.currentTimeMillis()
                    > LanviZaImpl.this.startTime + LanviZaImpl.this.options.getSessionLengthCap()) {
                // With a cap of 600000 ms, a session started at T stays valid through T+600000 and
                // becomes invalid at T+600001. A cap of -1 skips this check.
                return false;
            }
            return true;
        }

        @Override
        public long getSessionStartTime() {
            return LanviZaImpl.this.startTime;
        }

        @Override
        public String getSessionUrl() {
            return session().getWebUrl();
        }

        @Override
        public String getUser() {
            return LanviZaImpl.this.sessionAttributes.getUserId();
        }

        @Override
        public String getCurrentActivityName() {
            return LanviZaImpl.this.currentScreenName;
        }

        @Override
        public String getAppServerEndpoint() {
            return LanviZaImpl.this.appServerEndpoint;
        }

        @Override
        public String getAppToken() {
            return LanviZaImpl.this.appToken;
        }

        @Override
        public String getPlatform() {
            // Fixed platform value, sent as the "platform" parameter in getBasicParams.
            return "0";
        }

        @Override
        public String getBundleVersion() {
            return String.valueOf(PackageUtils.getVersionCode(LanviZaImpl.this.appContext));
        }

        @Override
        public String getBundleShortVersion() {
            return PackageUtils.getVersionName(LanviZaImpl.this.appContext);
        }

        @Override
        public String getBundleDisplayName() {
            // Reads servicesManagerHolder.packageManager, so it needs startNewSession,
            // installCrashHandler or getDistributionStatus to have built the holder first.
            String packageName = PackageUtils.getPackageName(LanviZaImpl.this.appContext);
            return PackageUtils.getAppName(LanviZaImpl.this.servicesManagerHolder.packageManager, packageName);
        }

        @Override
        public String getBundleIdentifier() {
            return PackageUtils.getPackageName(LanviZaImpl.this.appContext);
        }

        @Override
        public String getTesterId() {
            // Taken from sessionAsset once a start response has arrived, and otherwise from the
            // "testerId" preference. A value of 0 or below becomes null, so the testerId parameter
            // is sent as null.
            int testerId = LanviZaImpl.this.pullTesterId(LanviZaImpl.this.appContext);
            return testerId > 0 ? String.valueOf(testerId) : null;
        }

        @Override
        public Options getOptions() {
            return LanviZaImpl.this.options;
        }

        @Override
        public RestClientFactory getRestClientFactory() {
            return LanviZaImpl.this.restClientFactory;
        }

        @Override
        public EventQueue getEventQueue() {
            return LanviZaImpl.this.eventQueue;
        }

        @Override
        public RestClient getAppClient() {
            return LanviZaImpl.this.appClient;
        }

        @Override
        public HiddenViews getHiddenViews() {
            return LanviZaImpl.this.hiddenViews;
        }

        @Override
        public JSONObject getAttributesAsJson() {
            return LanviZaImpl.this.sessionAttributes.getAttributesAsJson();
        }
    };

    /**
     * Builds the auto-update listener and the lifecycle callbacks, then registers the modules on
     * the event bus. Every field that the later dispatches read through stateProvider is set
     * before begin can be called.
     */
    public LanviZaImpl() {
        this.sessionPausedInBackground = false;
        this.sessionPausedDeveloper = false;
        this.currentScreenName = null;
        this.session = new Session();
        // Maps the reasons an auto update did not happen to listener callbacks: a user choosing no
        // or cancelling counts as dismissed, while permission, internal or activity errors count
        // as a failed download.
        this.autoUpdate = new AutoUpdateObject(new AutoUpdateObject.AutoUpdateListener() {
            @Override
            public void onError(int errorCode) {
                if (errorCode == AutoUpdateObject.NO_UPGRADE_REASON_USER_SELECTED_NO || errorCode == AutoUpdateObject.NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE) {
                    Iterator<SessionStateListener> iterator = LanviZaImpl.this.sessionStateListeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onAutoUpdateDismissed();
                    }
                }
                if (errorCode == AutoUpdateObject.NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS || errorCode == AutoUpdateObject.NO_UPGRADE_REASON_INTERNAL_ERROR
                        || errorCode == AutoUpdateObject.NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY || errorCode == AutoUpdateObject.NO_UPGRADE_REASON_NO_ACTIVITY) {
                    Iterator<SessionStateListener> iterator = LanviZaImpl.this.sessionStateListeners.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onAutoUpdateDownloadFailed();
                    }
                }
                // A code 101 answer leaves the session without a token, so after the user says no,
                // this branch sends a second start that asks the server to ignore the auto update,
                // and the app still gets a session.
                if (!LanviZaImpl.this.stateProvider.isValidSession()) {
                    LanviZaImpl.this.restartSessionWithNoUpgrade(errorCode);
                }
            }

            @Override
            public void onDownloadStarted() {
                Iterator<SessionStateListener> iterator = LanviZaImpl.this.sessionStateListeners.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onAutoUpdateDownloadStarted();
                }
            }

            @Override
            public void onCompleted() {
                Iterator<SessionStateListener> iterator = LanviZaImpl.this.sessionStateListeners.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onAutoUpdateDownloadCompleted();
                }
            }
        });
        this.stopBackgroundSessionTask = null;
        this.backgroundTimer = null;
        this.sessionStateListeners = new ArrayList();
        this.startTime = 0L;
        this.options = null;
        this.sessionAsset = null;
        // True means no start request is in flight, so the first begin may go ahead.
        this.isStartSessionFinished = true;
        this.logEventFilter = null;
        this.encipher = null;
        this.sendEncryptionKeys = null;
        this.backgroundTimeUntilStopSession = 180000000;
        this.analytics = new Analytics();
        // Handed to the Lifecycle that begin creates. These methods run on app and activity
        // transitions.
        this.lifecycleCallback = new LifecycleCallbacks() {
            @Override
            public void appMovedToBackground() {
                // The background marker is queued and flushed before recording pauses, so it goes
                // out with the events gathered up to this point.
                LanviZaImpl.this.eventQueue.addMetaEvent(Event.META_TYPE_APP_IN_BACKGROUND);
                LanviZaImpl.this.eventQueue.flush();
                LanviZaImpl.this.pauseInBackground();
                log("backgroundTimer started " + LanviZaImpl.this.backgroundTimeUntilStopSession + " (ms)");
                // A new named Timer each time. Its task stops the session once
                // backgroundTimeUntilStopSession ms have passed, unless appMovedToForeground
                // cancels it first.
                LanviZaImpl.this.backgroundTimer = new Timer("lanviza-background-timer");
                LanviZaImpl.this.stopBackgroundSessionTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The stopped-in-background marker is added only while the session is
                        // still valid, and the stop runs either way. The task then cancels its own
                        // timer, which ends that timer's thread.
                        if (LanviZaImpl.this.stateProvider.isValidSession()) {
                            LanviZaImpl.this.eventQueue.addMetaEvent(Event.META_TYPE_SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND);
                        }
                        LanviZaImpl.this.stopSession();
                        if (LanviZaImpl.this.backgroundTimer != null) {
                            LanviZaImpl.this.backgroundTimer.cancel();
                        }
                    }
                };
                LanviZaImpl.this.backgroundTimer.schedule(LanviZaImpl.this.stopBackgroundSessionTask, LanviZaImpl.this.backgroundTimeUntilStopSession);
            }

            @Override
            public void appMovedToForeground(Context context) {
                // Cancelling first keeps a pending stop from ending the session being resumed. If
                // the stop already ran, resumeFromBackground starts a new session through
                // handleResume.
                LanviZaImpl.this.cancelBackgroundTimer();
                LanviZaImpl.this.resumeFromBackground();
                if (LanviZaImpl.this.eventQueue != null) {
                    LanviZaImpl.this.eventQueue.addMetaEvent(Event.META_TYPE_APP_IN_FOREGROUND);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LanviZaImpl.this.eventBus.dispatchOnActivityPaused(activity);
                if (LanviZaImpl.this.feedbackManager != null) {
                    LanviZaImpl.this.feedbackManager.onActivityPaused();
                }
                // The update dialog is dismissed with the old activity and shown again in
                // onActivityResumed with the new one, while autoUpdate still reports that it
                // should be visible.
                if (LanviZaImpl.this.autoUpdate.isDialogShouldBeVisible()) {
                    LanviZaImpl.this.autoUpdate.dismissNewVersionDialog();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LanviZaImpl.this.eventBus.dispatchOnActivityResumed(activity);
                if (LanviZaImpl.this.feedbackManager != null) {
                    LanviZaImpl.this.feedbackManager.onActivityResumed();
                }
                if (LanviZaImpl.this.autoUpdate.isDialogShouldBeVisible()) {
                    LanviZaImpl.log("Recreating NewVersionDialog onActivityResumed");
                    LanviZaImpl.this.autoUpdate.showNewVersionDialog(activity, LanviZaImpl.this.lifecycle.isAppInBackground());
                }
            }

            @Override
            public void onActivityChanged(String screenName) {
                // setScreenName drops repeats, so an activity change that reports the current name
                // again adds no event.
                LanviZaImpl.this.setScreenName(screenName);
            }
        };
        this.frameworks = new FrameworkSensor();
        this.hiddenViews = new HiddenViews();
        this.fileManager = new FileManager(this.stateProvider);
        this.eventBus.addListener(this.fileManager);
        this.sessionAttributes = new SessionAttributes(this.stateProvider);
        this.lastSessionCrashed = new LastCrashReporter();
        this.eventBus.addListener(this.sessionAttributes);
        this.eventBus.addListener(this.lastSessionCrashed);
        this.eventBus.addListener(new LogThrowable(this.stateProvider));
        this.eventBus.addListener(new LastScreenshotReporter(this.stateProvider));
        this.eventBus.addListener(new BatteryLogger(this.stateProvider));
        this.eventBus.addListener(new BuildInfoReporter(this.stateProvider));
    }

    /**
     * Field initializers run before the constructor body in Java, so this null is set first and
     * the constructor then assigns the real FileManager.
     */
    FileManager fileManager = null;
    /**
     * Drops the event unless a session is valid. errorCode is always "-1", and responseTime is the
     * end minus the start in ms.
     */
    public void addNetworkEvent(final URI uri, String method, int responseCode, long requestStartTime, long requestEndTime, long bytesSent, long bytesReceived, String errorMessage) {
        if (!this.stateProvider.isValidSession()) {
            Log.d(Config.TAG, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }
        HashMap map = new HashMap(2);
        map.put("errorCode", String.valueOf(-1));
        map.put("errorMessage", errorMessage);
        map.put("host", uri.getHost());
        map.put("method", method);
        map.put("received", String.valueOf(bytesReceived));
        map.put("responseCode", String.valueOf(responseCode));
        map.put("responseTime", String.valueOf(requestEndTime - requestStartTime));
        map.put("sent", String.valueOf(bytesSent));
        map.put("url", uri.toString());
        Event event = new Event(Event.EVENT_TYPE_NETWORK_REQUESTS, map);
        // Long division gives whole seconds since the session start. For example, startTime 10000
        // and requestStartTime 12500 give 2500 / 1000 = 2.
        event.setEventTime((requestStartTime - this.startTime) / 1000);
        this.eventQueue.add(event);

    }

    public void showFeedbackActivity() {
        if (this.feedbackManager != null) {
            this.feedbackManager.showFeedbackActivity();
        }
    }

    public void trackMethod(String methodName) {
        this.analytics.trackMethod(methodName);
    }

    public boolean didLastSessionCrash(Context context) {
        return this.lastSessionCrashed.didLastSessionCrash(context);
    }

    /**
     * Like the other enable and disable methods below, this only changes developerOptions. Running
     * code sees the change at the next options parse or session start.
     */
    public void enableCrashHandler() {
        this.developerOptions.enableCrashHandler();
    }

    public void disableCrashHandler() {
        this.developerOptions.disableCrashHandler();
    }

    public void enableMetric(String metric) {
        this.developerOptions.enableMetric(metric);
    }

    public void disableMetric(String metric) {
        this.developerOptions.disableMetric(metric);
    }

    public void enableVideo(String policy, String quality, float interval) {
        this.developerOptions.enableVideo(policy, quality, interval);
    }

    public void disableVideo() {
        this.developerOptions.disableVideo();
    }

    public void enableFeedbackForm(String method) {
        this.developerOptions.enableFeedbackForm(method);
    }

    public void disableFeedbackForm() {
        this.developerOptions.disableFeedbackForm();
    }

    public void setMaxSessionLength(float seconds) {
        this.developerOptions.setMaxSessionLength(seconds);
    }

    public void disableAutoUpdate() {
        this.developerOptions.disableAutoUpdate();
    }

    /**
     * Works without begin, but sets appContext and servicesManagerHolder as a side effect. It uses
     * a saved redirect if one is still valid, through a separate client rather than appClient.
     */
    public void getDistributionStatus(Context context, String appToken, final DistributionStatusListener distributionStatusListener) {
        if (context == null) {
            Log.e(Config.TAG, "Context cannot be null");
            return;
        }
        this.appContext = context.getApplicationContext();
        this.servicesManagerHolder = new ServicesManagerHolder(this.appContext);
        String serverEndpoint = getServerEndpoint(context, this.appServerEndpoint);
        new DistributionModule(this.stateProvider, this.restClientFactory.getRestClient(serverEndpoint)).getDistributionStatus(appToken, distributionStatusListener);
    }

    /**
     * Turns each log line from the active reader into a queued log event, timed in seconds since
     * the session start.
     */
    class SessionLogListener implements LogListener {
        long lastLogTimestampMicro;
        int distinctMicroSec;
        RedundantLogsFilter redundantLogsFilter;

        SessionLogListener() {
            redundantLogsFilter = new RedundantLogsFilter();
            lastLogTimestampMicro = 0L;
            distinctMicroSec = 0;
        }

        @Override
        public void onNewLog(long timestamp, String level, String tag, String text) {
            try {
                // Checked before any filter, so a hide request is applied even when the user
                // filter would reject the line. A non-numeric text throws NumberFormatException,
                // which the catch below swallows.
                if (LanviZaImpl.TAG_LANVIZA_SECURE_VIEWID.equals(tag)) {
                    Integer viewId = Integer.valueOf(text);
                    LanviZaImpl.this.hiddenViews.hide(viewId);
                    return;
                }
                if (!this.redundantLogsFilter.accept(level, tag, text)) {
                    return;
                }
                LanviZa.LogEventFilter filter = LanviZaImpl.this.logEventFilter;
                if (filter != null && !filter.accept(level, tag, text)) {
                    return;
                }
                // Drops lines written before the session started, such as lines a reader reports
                // from before its start.
                if (timestamp < LanviZaImpl.this.stateProvider.getSessionStartTime()) {
                    return;
                }
                double uniqueTimeFromStartSessionSec = getUniqueTimeFromStartSessionSec(timestamp, LanviZaImpl.this.stateProvider.getSessionStartTime());
                // With an encipher set, the UTF-8 bytes of the text are encrypted and stored as
                // base64 in an EncryptedLogEvent. Any failure drops the line without notice.
                if (LanviZaImpl.this.encipher != null) {
                    LanviZaImpl.this.eventQueue.add(new EncryptedLogEvent(uniqueTimeFromStartSessionSec, level, tag, LanviZaImpl.this.encipher.encrypt64(text.getBytes("UTF-8"))));
                } else {
                    LanviZaImpl.this.eventQueue.add(new LogEvent(uniqueTimeFromStartSessionSec, level, tag, text));
                }
            } catch (Throwable th) {
            }
        }

        // Logs sharing the same millisecond are spread by one microsecond each so their order is kept
        double getUniqueTimeFromStartSessionSec(long timestamp, long sessionStartTime) {
            // With a session start of 1000 and three lines at 1500: the first gives 500000 µs (0.5
            // s), the second finds the same micros and gives 500001 µs (0.500001 s), and the third
            // gives 500002 µs. A line at 1501 resets the counter and gives 0.501 s.
            long micros = 1000 * (timestamp - sessionStartTime);
            if (lastLogTimestampMicro == micros) {
                distinctMicroSec++;
                micros += distinctMicroSec;
            } else {
                distinctMicroSec = 0;
                lastLogTimestampMicro = micros;
            }
            return micros / 1000000.0d;
        }

        @Override
        public void onLogFailure() {
            // When the file reader fails, it is swapped for a LogcatReader that keeps this same
            // listener. When any other reader fails, a missing-log-file meta event is flushed
            // instead.
            synchronized (LanviZaImpl.this.session) {
                if (LanviZaImpl.this.logReader instanceof LogFileReader) {
                    if (LanviZaImpl.this.session == null) {
                        LanviZaImpl.log("Don't start LogcatReader, there is no session!");
                    } else {
                        LanviZaImpl.log("LogFileReader fail, start LogcatReader");
                        LanviZaImpl.this.logReader.quit();
                        LanviZaImpl.this.logReader = new LogcatReader(this);
                        LanviZaImpl.this.logReader.start();
                        LanviZaImpl.log("Started a new log reader " + LanviZaImpl.this.logReader);
                    }
                } else {
                    LanviZaImpl.this.eventQueue.addMetaEvent(Event.META_TYPE_LOG_FILE_MISSING);
                    LanviZaImpl.this.eventQueue.flush();
                }
            }
        }
    }

    public void setLogEventFilter(LanviZa.LogEventFilter logEventFilter) {
        this.logEventFilter = logEventFilter;
    }

    public void setScreenName(String screenName) {
        // Only a change of name queues an event. For example, "A", "A", "B" gives two events.
        // While the current name is null, every call queues one.
        if (this.currentScreenName == null || !this.currentScreenName.equals(screenName)) {
            this.currentScreenName = screenName;
            Map map = new HashMap(2);
            map.put("name", screenName);
            this.eventQueue.add(new Event(Event.EVENT_TYPE_FOREGROUND_ACTIVITY, map));
        }
    }

    public void setRestClientFactory(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
    }

    /**
     * Unlike setRestClientFactory, this also rebuilds appClient at once. Otherwise the old client
     * stays in use until begin or setAppServerEndpoint runs.
     */
    public void setAppClientFactory(RestClientFactory restClientFactory) {
        setRestClientFactory(restClientFactory);
        this.appClient = this.restClientFactory.getRestClient(this.appServerEndpoint);
    }

    /**
     * The common parameters of the start, restart, feedback and crash requests. They need
     * appContext and servicesManagerHolder to be set.
     */
    private Map<String, String> getBasicParams() {
        HashMap hashMap = new HashMap();
        hashMap.put(Strings.TOKEN, this.appToken);
        hashMap.put(Strings.AGENT_VERSION, Config.BUILD + "-" + Config.SDK_VERSION);
        hashMap.put(Strings.VERSION, String.valueOf(2));
        hashMap.put("platform", this.stateProvider.getPlatform());
        hashMap.put("bundleVersion", this.stateProvider.getBundleVersion());
        hashMap.put("bundleShortVersion", this.stateProvider.getBundleShortVersion());
        hashMap.put("bundleDisplayName", this.stateProvider.getBundleDisplayName());
        hashMap.put("bundleIdentifier", this.stateProvider.getBundleIdentifier());
        hashMap.put("testerId", this.stateProvider.getTesterId());
        hashMap.put("isService", ProcessUtils.isService(this.appContext) ? "1" : "0");
        String packageName = PackageUtils.getPackageName(this.appContext);
        hashMap.put("targetSdkVersion", String.valueOf(PackageUtils.getTargetSdkVersion(this.servicesManagerHolder.packageManager, packageName)));
        hashMap.put(Strings.FRAMEWORKS, TextUtils.join(",", this.frameworks.getFrameworks()));
        return hashMap;
    }

    private String pullOptionsStringFromSharedPreferences(Context context) {
        // Uses the options from the last start response when sessionAsset exists, and otherwise
        // the cached "options" preference, or null if it is absent.
        return this.sessionAsset != null ? this.sessionAsset.getOptions() : context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE).getString("options", null);
    }

    private int pullTesterId(Context context) {
        return this.sessionAsset == null ? context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE).getInt("testerId", 0) : this.sessionAsset.getTesterId();
    }

    public void begin(Context context, String appToken) {
        begin(context, appToken, null);
    }

    public void begin(Context context, String appToken, Map<String, String> map) {
        // Refuses when a session is running and no start is in flight. When a start is in flight,
        // it goes on, and startNewSession itself rejects the parallel call.
        if (this.stateProvider.isValidSession() && isStartSessionFinished()) {
            log("Can't call begin, try calling LanviZa.stop() before");
        } else if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            Log.e(Config.TAG, "INTERNET permission is not granted, cannot use SDK");
        } else {
            this.developerOptions.setOptions(map);
            // Keeps a saved redirect endpoint while it has not expired, and otherwise keeps the
            // current endpoint.
            this.appServerEndpoint = getServerEndpoint(context, this.appServerEndpoint);
            this.appClient = this.restClientFactory.getRestClient(this.appServerEndpoint);
            this.appToken = appToken;
            // Lifecycle is created and registered once per instance, so a later begin after stop
            // reuses it.
            if (this.lifecycle == null) {
                this.lifecycle = new Lifecycle(context, this.lifecycleCallback);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this.lifecycle);
                }
            }
            startNewSession(context, null);
        }
    }

    /**
     * Shared by every session start and restart. The answer, success or failure, clears the
     * in-flight flag that startNewSession and restartSessionWithNoUpgrade check, before it is
     * handled, so a redirect's new start stays in flight until its own answer.
     */
    private AsyncHttpResponseHandler startSessionResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String response) {
            LanviZaImpl.this.isStartSessionFinished = true;
            LanviZaImpl.this.onSessionStarted(response);
        }

        @Override
        public void onFailure(Throwable error, String response) {
            LanviZaImpl.this.isStartSessionFinished = true;
            LanviZaImpl.log("Could not connect to server endpoint " + LanviZaImpl.this.appServerEndpoint + ", setting event queue to offline mode");
            // The offline-mode marker is queued before the queue switches to offline mode, so it
            // is recorded with the other events.
            LanviZaImpl.this.eventQueue.addMetaEvent(Event.META_TYPE_OFFLINE_MODE);
            LanviZaImpl.this.eventQueue.setOfflineMode();
            LanviZaImpl.this.eventBus.dispatchOnStartSessionFailure();
        }
    };
    boolean isStartSessionFinished;


    /**
     * Posts the same basic, device, installer, wifi and identity parameters as startNewSession,
     * plus options that ask the server to ignore the auto update. It leaves startTime unchanged,
     * so the earlier start time is sent again.
     */
    private void restartSessionWithNoUpgrade(int reason) {
        if (!isStartSessionFinished()) {
            log("Can't call more than 1 startSession in parallel");
            return;
        }
        this.isStartSessionFinished = false;
        log("Restarting Session With No Upgrade");
        RequestParams requestParams = new RequestParams(getBasicParams());
        requestParams.put(Strings.START_TIME, String.valueOf(this.startTime));
        requestParams.put(Strings.DEVICE_DATA, this.stateProvider.getDeviceData().toString());
        requestParams.put(Strings.INSTALLER_PACKAGE_NAME, PackageUtils.getInstallerPackageName(this.appContext));
        requestParams.put("wifi", NetworkStatus.hasWifi() ? "on" : "off");
        requestParams.put("identity", this.sessionAttributes.getIdentityParams());
        try {
            // org.json accepts the single quotes, and toString writes the object with double
            // quotes. The JSONException cannot happen for this fixed text, so the catch is empty.
            requestParams.put("options", new JSONObject("{'ignore-auto-update':true}").toString());
        } catch (JSONException e) {
        }
        this.appClient.startSession(requestParams, this.startSessionResponseHandler);
        if (this.eventQueue != null) {
            // The ignored-upgrade event carries the reason code from the auto-update listener and
            // is queued after the request is sent.
            this.eventQueue.add(new AutoUpgradeIgnoredEvent(reason));
        }
    }

    public void onSendUserFeedback(String text) {
        // Seconds since the session start, as a float. For example, 2500 ms after the start gives
        // 2.5.
        float timestamp = (System.currentTimeMillis() - this.startTime) / 1000.0f;
        RequestParams requestParams = new RequestParams(getBasicParams());
        requestParams.put("sessionToken", this.session.getToken());
        requestParams.put("text", text);
        requestParams.put("timestamp", String.valueOf(timestamp));
        this.appClient.addUserFeedback(requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.v(Config.TAG, "Nice! Feedback sent " + response);
            }

            @Override
            public void onFailure(Throwable error, String response) {
                Log.e(Config.TAG, "Failed to send user feedback: " + response, error);
            }
        });
    }

    public void onLocationChange(Location location) {

        // Location updates are ignored until options are parsed with GPS enabled. collect runs at
        // once for each update, outside the one-second sensor schedule.
        if (this.options != null && this.gpsLocationSensor != null && this.options.isGpsEnabled()) {
            this.gpsLocationSensor.onLocationChanged(location);
            this.gpsLocationSensor.collect();
        }
    }

    public void addAudioRecording(AudioSample audioSample) {
        if (this.audioReporter != null) {
            this.audioReporter.sendAudioRecording(audioSample);
        }
    }

    /**
     * Queues a checkpoint event carrying the given name, with no session check in this method.
     */
    public void addUserEvent(String name) {
        HashMap hashMap = new HashMap(1);
        hashMap.put("name", name);
        Event event = new Event(Event.EVENT_TYPE_CHECKPOINT, hashMap);
        this.eventQueue.add(event);
    }

    public void setUserId(String userId) {
        this.sessionAttributes.setUserId(userId);
    }

    public boolean setAttribute(String key, String value) {
        return this.sessionAttributes.setAttribute(key, value);
    }

    public void identify(String correlationId, Map<String, Object> map) {
        this.sessionAttributes.identify(correlationId, map);
    }

    public String sessionUrl() {
        return this.stateProvider.getSessionUrl();
    }

    public void stop() {
        // The programmatic-stop marker is queued only for a valid session, while stopSession runs
        // in every case.
        if (this.stateProvider.isValidSession()) {
            this.eventQueue.addMetaEvent(Event.META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY);
        }
        stopSession();
    }

    private void stopSession() {
        synchronized (this.session) {
            // Event bus modules are told before any teardown, while the old session and its URL
            // can still be read.
            this.eventBus.dispatchStopSession();
            Session session = this.session;
            // Read before the Session swap below, so the URL belongs to the session being stopped.
            this.previousSessionUrl = sessionUrl();
            log("Stop session: " + this.previousSessionUrl);
            Timer recorderTimer = session.getRecorderTimer();
            if (recorderTimer != null) {
                // Cancelling the recorder timer ends every task that installHooks scheduled on it:
                // sensors, touch, keep-alive, crash check, screenshots and the cap.
                recorderTimer.cancel();
                recorderTimer.purge();
            }
            if (this.eventQueue != null) {
                this.eventQueue.quit();
            }
            if (this.screenShotTask != null) {
                this.screenShotTask.quit();
                this.screenShotTask = null;
            }
            if (this.logReader != null) {
                this.logReader.quit();
                this.logReader = null;
            }
            cancelBackgroundTimer();
            // The new Session has no token, so isValidSession is false from here until the next
            // "ok" response.
            this.session = new Session();
            Iterator<SessionStateListener> iterator = this.sessionStateListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onSessionStopped();
            }
        }
    }

    public void logThrowable(Throwable throwable) {
        this.eventBus.dispatchOnLogThrowable(throwable);
    }

    public void logThrowable(String message) {
        this.eventBus.dispatchOnLogThrowable(message);
    }

    void startNewSession(Context context) {
        startNewSession(context, null);
    }

    /**
     * Only one start may be in flight. The flag is cleared when the response handler gets the
     * answer.
     */
    void startNewSession(Context context, String previousSessionUrl) {
        // The flag is cleared only by the response handler, so a second call made before the
        // server answers just logs and returns.
        if (!isStartSessionFinished()) {
            log("Can't call more than 1 startSession in parallel");
            return;
        }
        log("Using LanviZa server endpoint: " + this.appServerEndpoint);
        this.isStartSessionFinished = false;
        StringBuilder sb = new StringBuilder();
        sb.append("Starting new session, ").append(this).append(", previous session url = ").append(previousSessionUrl).append(". ");
        sb.append(Config.SDK_VERSION);
        log(sb.toString());
        // Set before modules are notified of the start, so they and the key sender see this
        // session's start time.
        this.startTime = System.currentTimeMillis();
        this.analytics.setEventQueue(this.eventQueue);
        this.appContext = context.getApplicationContext();
        this.eventBus.dispatchOnStartNewSession(this.appContext);
        if (previousSessionUrl != null) {
            this.eventQueue.addMetaEvent(Event.META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND, "previousSessionUrl", previousSessionUrl);
        }
        // Records the class of the given context as the first screen. An Activity gives its own
        // class name, and an application context gives the application's class name.
        setScreenName(context.getClass().getName());
        // The crash reporter is on unless the developer options set "enableCrashReporter" to
        // false.
        if (this.developerOptions.isTrue("enableCrashReporter", true)) {
            CrashHelper.install(this);
        } else {
            CrashHelper.uninstall();
        }
        // Uploads stack traces and feedback saved on disk by earlier runs before the new session
        // starts.
        this.crashReporter = new CrashReporter(this.appClient, this.stateProvider.filesDirPath());
        this.crashReporter.uploadStackTraces();
        FeedbackReporter.uploadFeedback(this.stateProvider.filesDirPath(), this.appClient);
        this.audioReporter = new AudioReporter(this.stateProvider);
        // System services are looked up again for each session, and network status is set up from
        // them before the wifi parameter is read below.
        this.servicesManagerHolder = new ServicesManagerHolder(this.appContext);
        NetworkStatus.init(this.servicesManagerHolder.connectivityManager, this.servicesManagerHolder.wifiManager);
        // A new collector for each session, which matters because a java.util.Timer rejects a
        // TimerTask that was already scheduled.
        this.sensorsCollectorTask = new SensorsCollectorTask();
        this.gpsLocationSensor = new GpsLocationSensor(this.eventQueue, this.servicesManagerHolder.locationManager);
        this.eventQueue.setPersistentLocation(this.stateProvider.filesDirPath());
        String cachedOptions = pullOptionsStringFromSharedPreferences(this.appContext);
        if (cachedOptions != null) {
            Log.d(Config.TAG, "Cached options was found '" + cachedOptions + "'");
        }
        // Cached or default options apply right away, so the queue and the feedback manager below
        // have settings before the server answers.
        setOptions(cachedOptions);
        installFeedbackManager();
        RequestParams requestParams = new RequestParams(getBasicParams());
        requestParams.put(Strings.START_TIME, String.valueOf(this.startTime));
        requestParams.put(Strings.DEVICE_DATA, this.stateProvider.getDeviceData().toString());
        requestParams.put(Strings.INSTALLER_PACKAGE_NAME, PackageUtils.getInstallerPackageName(this.appContext));
        requestParams.put(Strings.WIFI, NetworkStatus.hasWifi() ? "on" : "off");
        requestParams.put(Strings.IDENTITY, this.sessionAttributes.getIdentityParams());
        boolean didLastSessionCrash = this.lastSessionCrashed.didLastSessionCrash(this.appContext);
        requestParams.put(Strings.DID_LAST_SESSION_CRASH, didLastSessionCrash ? "true" : "false");
        long lastSessionCrashedTime = this.lastSessionCrashed.lastSessionCrashedTime(this.appContext);
        if (lastSessionCrashedTime > 0) {
            // Whole seconds since the last crash. For example, a crash 90000 ms ago gives "90".
            // The parameter is left out when no crash time is stored.
            long secondsSinceCrash = (System.currentTimeMillis() - lastSessionCrashedTime) / 1000;
            requestParams.put(Strings.TIME_SINCE_LAST_CRASH, String.valueOf(secondsSinceCrash));
        }
        String metrics = this.developerOptions.get(Strings.METRICS);
        if (metrics != null) {
            requestParams.put(Strings.METRICS, metrics);
        }
        String packageSignature = PackageUtils.getPackageSignature(this.appContext);
        if (packageSignature != null) {
            requestParams.put(Strings.CERTIFICATE_SIGNATURE, packageSignature);
        }
        String ignoreAutoUpdate = this.developerOptions.get("ignore-auto-update");
        if (ignoreAutoUpdate != null) {
            requestParams.put("ignore-auto-update", ignoreAutoUpdate);
        }
        if (this.encipher != null) {
            requestParams.put(Strings.ENCRYPTED, "1");
        }
        if (this.sendEncryptionKeys != null) {
            this.sendEncryptionKeys.run();
        }
        // The response handler clears the in-flight flag and then calls onSessionStarted or
        // switches the queue to offline mode.
        this.appClient.startSession(requestParams, this.startSessionResponseHandler);
    }

    private void installFeedbackManager() {
        // Unregisters the old manager first, so its shake registration does not outlive it.
        if (this.feedbackManager != null) {
            unregisterFeedbackManager();
            this.feedbackManager = null;
        }
        this.feedbackManager = new FeedbackManager(this.lifecycle, this.stateProvider, this.appContext, this.servicesManagerHolder.sensorManager);
        // Options given before the first install are kept. Otherwise a default FeedbackOptions is
        // built once and reused.
        if (this.feedbackOptions == null) {
            this.feedbackOptions = new FeedbackOptions.Builder().build();
        }
        this.feedbackManager.setFeedbackOptions(this.feedbackOptions);
        registerFeedbackManager();
    }

    private void unregisterFeedbackManager() {
        if (this.feedbackManager != null) {
            this.feedbackManager.unregister();
        }
    }

    private void registerFeedbackManager() {
        boolean shouldRegister = false;
        // Does nothing until options exist, even when the developer options ask for a shake form.
        if (this.feedbackManager == null || this.options == null) {
            return;
        }
        // A developer setting overrides the server option. Its value is split on "|", so
        // "button|shake" registers while "button" does not.
        String feedbackFormMethods = this.developerOptions.get("enableFeedbackForm", null);
        if (feedbackFormMethods == null) {
            if (this.options.isShakeForFeedbackEnabled()) {
                shouldRegister = true;
            }
            if (shouldRegister) {
                this.feedbackManager.register();
                return;
            }
            return;
        }
        if (Arrays.asList(feedbackFormMethods.trim().split("\\|")).contains("shake")) {
            shouldRegister = true;
        }
        if (shouldRegister) {
            this.feedbackManager.register();
        }
    }

    private void pauseInBackground() {
        this.sessionPausedInBackground = true;
        // Sensors keep running in the background when the options allow background recording, or
        // when no options are parsed yet. Feedback and screenshots always pause.
        if (this.options != null && !this.options.isRecordOnBackgroundEnabled()) {
            muteSensors();
        }
        unregisterFeedbackManager();
        muteScreenShot();
    }

    public void pauseFromDeveloper() {
        this.sessionPausedDeveloper = true;
        handlePause();
    }

    private void resumeFromBackground() {
        this.sessionPausedInBackground = false;
        handleResume();
    }

    public void resumeFromDeveloper() {
        this.sessionPausedDeveloper = false;
        handleResume();
    }

    /**
     * A developer pause mutes sensors whatever the options say.
     */
    private void handlePause() {
        unregisterFeedbackManager();
        muteSensors();
        muteScreenShot();
    }

    private void handleResume() {
        if (this.sessionPausedDeveloper || this.sessionPausedInBackground) {
            return;
        }
        // Before begin (installCrashHandler alone included) there is no lifecycle and nothing to
        // resume.
        if (this.lifecycle == null) {
            return;
        }
        Activity currentActivity = this.lifecycle.getCurrentActivity();
        // Starts a new session when the old one was stopped (by the background timer, the cap or
        // stop), the token and context are known, and no auto-update dialog or AutoUpdateActivity
        // is in the way.
        if (!this.stateProvider.isValidSession() && this.appToken != null && this.appContext != null && !this.autoUpdate.isDialogShouldBeVisible() && !isAutoUpdateActivity(currentActivity)) {
            startNewSession(this.appContext, this.previousSessionUrl);
        }
        registerFeedbackManager();
        unmuteSensors();
        unmuteScreenShot();
    }

    private boolean isAutoUpdateActivity(Activity activity) {
        // Matches by simple class name only, so a class of that name in any package counts.
        return activity != null && activity.getClass().getSimpleName().contentEquals("AutoUpdateActivity");
    }

    private void muteSensors() {
        if (this.logReader != null) {
            this.logReader.mute();
        }
        if (this.sensorsCollectorTask != null) {
            this.sensorsCollectorTask.mute();
        }
        this.touchMuter.mute();
    }

    private void unmuteSensors() {
        if (this.logReader != null) {
            this.logReader.unmute();
        }
        // No null check is needed here: begin creates lifecycle and then runs startNewSession,
        // which sets sensorsCollectorTask, and handleResume returns early while lifecycle is null.
        this.sensorsCollectorTask.unmute();
        this.touchMuter.unmute();
    }

    private void muteScreenShot() {
        if (this.screenShotTask != null) {
            this.screenShotTask.setSessionPaused(true);
        }
    }

    private void unmuteScreenShot() {
        if (this.screenShotTask != null) {
            this.screenShotTask.setSessionPaused(false);
        }
    }

    public void takeScreenshot() {
        if (this.screenShotTask != null) {
            // Calling run directly takes the screenshot on the caller's thread, outside the
            // timer's 250 ms schedule. Without video enabled there is no task and nothing happens.
            this.screenShotTask.run();
        }
    }

    public void sendBitmap(Bitmap bitmap) {
        if (this.screenShotTask != null) {
            this.screenShotTask.sendBitmap(bitmap);
        }
    }

    public void setExternalScreenshotProvider(Runnable externalScreenshotTrigger) {
        if (this.screenShotTask != null) {
            this.screenShotTask.setExternalScreenshotProvider(externalScreenshotTrigger);
        } else {
            this.externalScreenshotTrigger = externalScreenshotTrigger;
        }
    }

    /**
     * Parses the start answer: a fail with code 107 only logs an error, an "ok" starts recording,
     * any other status only logs, and the other fail codes notify the listeners and then choose
     * update, redirect or fallback. Any exception, such as a missing sessionToken, is logged and
     * leaves the session without a token.
     */
    private void onSessionStarted(String response) {
        log("Received start session response");
        try {
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            // Checked before the general fail branch, so listeners get no onSessionFailed for code
            // 107.
            if (status != null && status.equals("fail") && json.optInt("code", 0) == 107) {
                Log.e(Config.TAG, "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.lanviza.com/settings/#app-token and referer to the documentation for more information");
            } else if (status != null && status.equals("ok")) {
                String sessionToken = json.getString("sessionToken");
                String endpointAddress = json.getString("endpointAddress");
                this.session.init(sessionToken, this.restClientFactory, endpointAddress);
                this.sessionAsset = new SessionAsset(this.appContext, json, this.appServerEndpoint);
                setOptions(this.sessionAsset.getOptions());
                int storedBuildId = this.sessionAsset.pullStoredBuildId();
                // A stored id of -1 means none is stored, and nothing is recorded. For example, a
                // stored 5 with a current 6 queues an event with previousBuildId 5 and saves 6.
                if (!(storedBuildId == -1 || storedBuildId == this.sessionAsset.getBuildId())) {
                    this.eventQueue.addMetaEvent(Event.META_TYPE_UPDATED_FROM_OLDER_BUILD, "previousBuildId", Integer.valueOf(storedBuildId));
                    this.sessionAsset.saveBuildIdToSharedPreferences(this.sessionAsset.getBuildId());
                }
                if (json.has("credentials")) {
                    JSONObject credentials = json.getJSONObject("credentials");
                    int testerId = credentials.getInt("testerId");
                    String secret = credentials.getString("secret");
                    this.sessionAsset.saveCredentialsToSharedPreferences(testerId, secret);
                }
                // The queue gets the session and its rest client before start, and the flush then
                // sends the events queued since startNewSession.
                this.eventQueue.setSession(this.session);
                this.eventQueue.setRestClient(this.session.getRestClient());
                this.eventQueue.start();
                this.eventQueue.flush();
                String serviceName = ProcessUtils.getServiceName(this.appContext);
                // Each service name keeps its own session token. A token left by the previous run
                // is closed on the server, then replaced by the current one.
                String previousSessionToken = this.sessionAsset.pullPreviousSessionToken(serviceName);
                if (previousSessionToken != null) {
                    this.sessionAsset.sendClosePreviousSession(previousSessionToken);
                }
                this.sessionAsset.setCurrentSessionToken(this.session.getToken(), serviceName);
                if (json.has("sessionUrl")) {
                    this.session.setWebUrl(json.getString("sessionUrl"));
                }
                if (json.has("backgroundTimeUntilStopSession")) {
                    this.backgroundTimeUntilStopSession = json.getInt("backgroundTimeUntilStopSession");
                }
                // Modules see the started session before the hooks are installed, and listeners
                // receive the session URL only after the hooks are running.
                this.eventBus.dispatchOnSessionStarted(this.appContext, json);
                installHooks();
                Iterator<SessionStateListener> iterator = this.sessionStateListeners.iterator();
                while (iterator.hasNext()) {
                    SessionStateListener listener = iterator.next();
                    listener.onSessionStarted(sessionUrl());
                    listener.onNoAutoUpdateAvailable();
                }
                handleNewRelicAttribute();
            } else if (status == null || !status.equals("fail")) {
                log("Can't start session");
            } else {
                int code = json.getInt("code");
                Iterator<SessionStateListener> failedIterator = this.sessionStateListeners.iterator();
                while (failedIterator.hasNext()) {
                    failedIterator.next().onSessionFailed();
                }
                // Every fail code reaching here calls onSessionFailed. Code 101 then shows the
                // update dialog and reports its URL, and all other codes report that no update is
                // available.
                if (code != 101) {
                    Iterator<SessionStateListener> noUpdateIterator = this.sessionStateListeners.iterator();
                    while (noUpdateIterator.hasNext()) {
                        noUpdateIterator.next().onNoAutoUpdateAvailable();
                    }
                }
                if (code == 101) {
                    this.autoUpdate.setData(json);
                    // Needs lifecycle, which begin creates before the first start.
                    this.autoUpdate.showNewVersionDialog(this.lifecycle.getCurrentActivity(), this.lifecycle.isAppInBackground());
                    Iterator<SessionStateListener> updateIterator = this.sessionStateListeners.iterator();
                    while (updateIterator.hasNext()) {
                        updateIterator.next().onAutoUpdateAvailable(this.autoUpdate.getUpgradeUrl());
                    }
                } else if (code == 122) {
                    String redirectUrl = json.getString(Strings.LANVIZA_REDIRECT_URL);
                    String redirectExpiration = json.optString(Strings.LANVIZA_REDIRECT_EXPIRATION, null);
                    // A redirect is saved with its optional expiration, normalized through
                    // setAppServerEndpoint, and followed by a new start. The handler cleared the
                    // in-flight flag before calling this method, so the nested start is allowed.
                    saveServerEndpoint(this.appContext, redirectUrl, redirectExpiration);
                    setAppServerEndpoint(getServerEndpoint(this.appContext, this.appServerEndpoint));
                    startNewSession(this.appContext);
                } else {
                    // For other fail codes, the options from the answer are applied and the
                    // feedback manager is rebuilt, so feedback can still work with no session
                    // token.
                    this.sessionAsset = new SessionAsset(this.appContext, json, this.appServerEndpoint);
                    setOptions(this.sessionAsset.getOptions());
                    installFeedbackManager();
                    log("Start session fail (code: " + code + ")");
                }
            }
        } catch (Throwable th) {
            log("Throwable", th);
        }
    }

    /**
     * Looks up an optional third-party agent class by reflection and, when it is present, stores
     * the session URL as a string attribute on it. A missing class throws ClassNotFoundException,
     * which is swallowed.
     */
    private void handleNewRelicAttribute() {
        try {

            Class newRelic = Class.forName("com.newrelic.agent.android.NewRelic");
            Method method = newRelic.getMethod("setAttribute", String.class, String.class);
            method.invoke(null, "LanviZa URL", sessionUrl());
        } catch (Throwable th) {
        }
    }

    private void setOptions(String optionsString) {
        // A null string gives an empty array, so the parser returns its defaults combined with the
        // developer options. Otherwise each comma-separated token goes to the parser.
        String[] optionsArray = new String[0];
        if (optionsString != null) {
            optionsArray = optionsString.split(",");
        }
        this.options = new OptionsParser(this.appContext, this.developerOptions).parseSessionOptions(optionsArray);
        // The queue gets every new Options object, both from the cached string at start and from
        // the server's answer.
        this.eventQueue.setOptions(this.options);
    }

    private class InstallTouchHelperTask extends TimerTask {
        private InstallTouchHelperTask() {
        }

        @Override
        public void run() {
            // Runs every second and installs a touch callback on each window decor view, so
            // windows opened later are covered. touchMuter ends up holding the muter returned for
            // the last view.
            View[] windowDecorViews = WindowManagerHelper.getWindowDecorViews();
            if (windowDecorViews != null) {
                for (View view : windowDecorViews) {
                    LanviZaImpl.this.touchMuter = TouchHelper.installTouchCallback(view, LanviZaImpl.this.eventQueue, LanviZaImpl.this.options, LanviZaImpl.this.hiddenViews);
                    // A window found while the collector is muted is muted at once, so a paused
                    // session records no touches from it.
                    if (LanviZaImpl.this.sensorsCollectorTask.isMuted()) {
                        LanviZaImpl.this.touchMuter.mute();
                    }
                }
            }
        }
    }

    private class SendKeepAliveTask extends TimerTask {
        private SendKeepAliveTask() {
        }

        @Override
        public void run() {
            if (LanviZaImpl.this.eventQueue != null) {
                // Every 60 seconds a no-op event is queued and flushed, which sends a request even
                // when nothing else happens.
                Event event = new Event(Event.EVENT_TYPE_NOP);
                LanviZaImpl.this.eventQueue.add(event);
                LanviZaImpl.this.eventQueue.flush();
            }
        }
    }

    private class CheckCrashHandler extends TimerTask {
        private CheckCrashHandler() {
        }

        @Override
        public void run() {
            // Scheduled once, five seconds after the hooks are installed, and installs this object
            // as the crash delegate again.
            CrashHelper.install(LanviZaImpl.this);
        }
    }

    private class SessionLengthCapTask extends TimerTask {
        private SessionLengthCapTask() {
        }

        @Override
        public void run() {
            // Runs once after the cap. Listeners get the cap in whole seconds, so 600000 ms gives
            // 600. A last sensor sample is taken, the sensors are removed and the session is
            // stopped.
            LanviZaImpl.log("Session is longer than limit of " + Math.floor(LanviZaImpl.this.options.getSessionLengthCap() / 1000.0) + " seconds");
            Iterator<SessionStateListener> iterator = LanviZaImpl.this.sessionStateListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onSessionLengthReached(LanviZaImpl.this.options.getSessionLengthCap() / 1000);
            }
            LanviZaImpl.this.eventQueue.add(new SessionCappedEvent());
            LanviZaImpl.this.sensorsCollectorTask.run();
            LanviZaImpl.this.sensorsCollectorTask.removeAllSensors();
            LanviZaImpl.this.stopSession();
        }
    }

    private void installHooks() {
        log("Installing hooks");
        // The recorder timer comes from session.init in onSessionStarted. Without it, no task can
        // be scheduled.
        Timer recorderTimer = this.session.getRecorderTimer();
        if (recorderTimer == null) {
            log("Can't install hooks, there is no valid session");
            return;
        }
        if (this.options.isLogcatEnabled()) {
            // A readable /dev/log/main file selects the file reader. Otherwise logcat is read, and
            // onLogFailure can still switch to logcat later.
            this.logReader = localLogFileExists() ? new LogFileReader(this.logListener) : new LogcatReader(this.logListener);
            this.logReader.start();
        }
        if (this.options.isCpuEnabled()) {
            CpuPerformanceSensor cpuPerformanceSensor = new CpuPerformanceSensor(this.eventQueue);
            this.sensorsCollectorTask.addSensor(cpuPerformanceSensor);
        }
        if (this.options.isNetworkEnabled()) {
            this.networkThroughputSensor = new NetworkThroughputSensor(this.eventQueue);
            this.sensorsCollectorTask.addSensor(this.networkThroughputSensor);
        }
        if (this.options.isMemoryEnabled()) {
            MemoryUsageSensor memoryUsageSensor = new MemoryUsageSensor(this.eventQueue, this.servicesManagerHolder.activityManager);
            this.sensorsCollectorTask.addSensor(memoryUsageSensor);
        }
        if (this.options.isPhoneSignalEnabled()) {
            // Sensors that need a permission are skipped when it is not granted, and a meta event
            // records which permission was missing.
            if (isPermissionExist(this.appContext, "android.permission.READ_PHONE_STATE")) {
                PhoneStateSensor phoneStateSensor = new PhoneStateSensor(this.eventQueue, this.servicesManagerHolder.telephonyManager);
                this.sensorsCollectorTask.addSensor(phoneStateSensor);
            } else {
                this.eventQueue.addMetaEvent(Event.META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE);
            }
        }
        // Rebuilt here because the server's options are now in place and decide whether shake
        // registration happens.
        installFeedbackManager();
        if (this.options.isWifiEnabled()) {
            if (isPermissionExist(this.appContext, "android.permission.ACCESS_WIFI_STATE")) {
                WifiSensor wifiSensor = new WifiSensor(this.eventQueue, NetworkStatus.getWifiManager());
                this.sensorsCollectorTask.addSensor(wifiSensor);
            } else {
                this.eventQueue.addMetaEvent(Event.META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE);
            }
        }
        if (this.options.isAnrEnabled()) {
            AnrSensor anrSensor = new AnrSensor(this.eventQueue, this.stateProvider);
            this.sensorsCollectorTask.addSensor(anrSensor);
        }
        this.sensorsCollectorTask.addSensor(new DiskInfoSensor(this.eventQueue));
        this.sensorsCollectorTask.addSensor(new ConnectionTypeSensor(this.eventQueue, this.servicesManagerHolder.connectivityManager));
        // The schedule is: sensors and touch install every second from now, keep-alive every 60 s,
        // the crash handler check once at 5 s, screenshots every 250 ms, and the cap once.
        recorderTimer.schedule(this.sensorsCollectorTask, 0L, 1000L);
        recorderTimer.schedule(new InstallTouchHelperTask(), 0L, 1000L);
        recorderTimer.schedule(new SendKeepAliveTask(), 0L, 60000L);
        if (this.developerOptions.isTrue("enableCrashReporter", true)) {
            recorderTimer.schedule(new CheckCrashHandler(), 5000L);
        }
        if (this.options != null && this.options.isVideoEnabled()) {
            // Guarded by the session lock that stopSession also takes. A previous screenshot task
            // is quit before it is replaced.
            synchronized (this.session) {
                if (this.screenShotTask != null) {
                    this.screenShotTask.quit();
                }
                this.screenShotTask = new UpdateScreenShotTask(this.eventQueue, this.options, this.stateProvider, this.lifecycle, new UpdateScreenShotTask.UpdateScreenShotTaskCallback() {
                    @Override
                    public void onNetworkUnavailable() {
                        LanviZaImpl.this.onNetworkUnavailable();
                    }

                    @Override
                    public void onScreenshotTooLong(long millis) {
                        Log.d(Config.TAG, "Screenshot took " + millis + " Millis, ScreenshotTask is aborted!");
                        // A screenshot that takes too long cancels the task for the rest of the
                        // session and records a meta event.
                        LanviZaImpl.this.screenShotTask.cancel();
                        LanviZaImpl.this.eventQueue.addMetaEvent(Event.META_TYPE_SCREENSHOT_TASK_ABORTED);
                    }

                    @Override
                    public void onScreenshotSentSuccessfully(int bytesSent) {
                        // The bytes of each sent screenshot are passed to the throughput sensor as
                        // overhead (0 and bytesSent), and a successful send also marks the network
                        // as available.
                        if (LanviZaImpl.this.networkThroughputSensor != null) {
                            LanviZaImpl.this.networkThroughputSensor.addOverheadRxTx(0L, bytesSent);
                        }
                        LanviZaImpl.this.onNetworkAvailable();
                    }
                });
                this.screenShotTask.setEncipher(this.encipher);
                if (this.externalScreenshotTrigger != null) {
                    this.screenShotTask.setExternalScreenshotProvider(this.externalScreenshotTrigger);
                    this.externalScreenshotTrigger = null;
                }
                recorderTimer.schedule(this.screenShotTask, 0L, 250L);
            }
        }
        // -1 means no cap. Otherwise SessionLengthCapTask runs once, after the cap in ms.
        if (this.options.getSessionLengthCap() != -1) {
            recorderTimer.schedule(new SessionLengthCapTask(), this.options.getSessionLengthCap());
        }
    }

    private boolean isPermissionExist(Context context, String permission) {
        if (context == null) {
            log("Can't check if " + permission + " exist, context is null");
            return false;
        }
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void didCrash(Thread thread, Throwable throwable) {
        BitmapAndViewNode bitmapAndViewNode = null;
        // Only a valid session tells the queue about the crash and, with video on, takes a last
        // screenshot.
        if (this.stateProvider.isValidSession()) {
            this.eventQueue.didCrash();
            if (this.options != null && this.options.isVideoEnabled()) {
                bitmapAndViewNode = UpdateScreenShotTask.takeScreenshot(this.stateProvider, this.lifecycle);
            }
        }
        Map basicParams = getBasicParams();
        basicParams.put("deviceData", this.stateProvider.getDeviceData().toString());
        basicParams.put("userId", this.stateProvider.getUser());
        basicParams.put("sessionAttributes", this.stateProvider.getAttributesAsJson().toString());
        // Crash time in whole seconds, while the session token may be null when no session has
        // started. crashReporter must already exist, from startNewSession or installCrashHandler.
        basicParams.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String message = throwable.getMessage();
        basicParams.put("message", message);
        basicParams.put("stackTrace", StackTraceUtils.flattenStackTrace(throwable));
        this.crashReporter.uploadStackTrace(this.session.getToken(), basicParams);
        this.eventBus.dispatchOnCrash(this.appContext, bitmapAndViewNode);
    }

    private void onNetworkAvailable() {
        // Only a change of state is recorded, so two failures in a row add one "false" event. The
        // return of the network also flushes the queue.
        if (this.stateProvider.isValidSession() && !this.session.isNetworkAvailable()) {
            this.session.setNetworkAvailable(true);
            Map map = new HashMap(2);
            map.put("data", "true");
            Event event = new Event(Event.EVENT_TYPE_NETWORK_AVAILABILITY, map);
            this.eventQueue.add(event);
            Log.d(Config.TAG, "Data network is available again");
            this.eventQueue.flush();
        }
    }

    private void onNetworkUnavailable() {
        if (this.stateProvider.isValidSession() && this.session.isNetworkAvailable()) {
            this.session.setNetworkAvailable(false);
            Map map = new HashMap(2);
            map.put("data", "false");
            Event event = new Event(Event.EVENT_TYPE_NETWORK_AVAILABILITY, map);
            this.eventQueue.add(event);
            Log.d(Config.TAG, "Data network is unavailable");
        }
    }

    /**
     * Lets crashes be reported without begin. A null argument or a token different from an earlier
     * one throws. The holder and reporter are built only while no session token exists.
     */
    public void installCrashHandler(Context context, String appToken) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        } else if (appToken == null) {
            throw new NullPointerException("App token cannot be null.");
        } else if (this.appToken != null && !appToken.equals(this.appToken)) {
            throw new InvalidParameterException("Given app token conflicts with previously provided one.");
        } else {
            this.appContext = context.getApplicationContext();
            this.appToken = appToken;
            if (this.session.getToken() == null) {
                if (this.servicesManagerHolder == null) {
                    this.servicesManagerHolder = new ServicesManagerHolder(this.appContext);
                }
                if (this.crashReporter == null) {
                    this.crashReporter = new CrashReporter(this.appClient, this.stateProvider.filesDirPath());
                }
            }
            CrashHelper.install(this);
        }
    }

    private static void log(String message) {
        Log.v(Config.TAG, message);
    }

    private static void log(String message, Throwable throwable) {
        Log.e(Config.TAG, message, throwable);
    }

    private static boolean localLogFileExists() {
        // A readable device log file chooses LogFileReader over LogcatReader in installHooks.
        return new File("/dev/log/main").exists();
    }

    public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
        // Stored for later calls to installFeedbackManager, and applied to the current manager if
        // there is one.
        this.feedbackOptions = feedbackOptions;
        if (this.feedbackManager != null) {
            this.feedbackManager.setFeedbackOptions(this.feedbackOptions);
        }
    }

    public void setAppServerEndpoint(String endpoint) {
        this.appServerEndpoint = fixAppServerEndpoint(endpoint);
        this.appClient = this.restClientFactory.getRestClient(this.appServerEndpoint);
    }

    // Normalizes the endpoint to an https URL ending with "services/"
    private String fixAppServerEndpoint(String endpoint) {
        if (endpoint.contains("http://")) {
            endpoint = endpoint.replace("http", "https");
        } else if (!endpoint.contains("https")) {
            endpoint = "https://" + endpoint;
        }
        if (!endpoint.endsWith("/")) {
            endpoint = endpoint + "/";
        }
        if (!endpoint.contains("services")) {
            endpoint = endpoint + "services/";
        }
        return endpoint;
    }

    /**
     * Holds the system services looked up once per holder. The string names match the Context
     * service constants ("activity", "phone", "sensor", "location", "wifi", "connectivity").
     */
    private class ServicesManagerHolder {
        private final PackageManager packageManager;
        private final ActivityManager activityManager;
        private final TelephonyManager telephonyManager;
        private final SensorManager sensorManager;
        private final LocationManager locationManager;
        private final WifiManager wifiManager;
        private final ConnectivityManager connectivityManager;

        public ServicesManagerHolder(Context context) {
            this.packageManager = context.getPackageManager();
            this.activityManager = (ActivityManager) context.getSystemService("activity");
            this.telephonyManager = (TelephonyManager) context.getSystemService("phone");
            this.sensorManager = (SensorManager) context.getSystemService("sensor");
            this.locationManager = (LocationManager) context.getSystemService("location");
            this.wifiManager = (WifiManager) context.getSystemService("wifi");
            this.connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        }
    }

    public void addSessionStateListener(SessionStateListener sessionStateListener) {
        // The same listener is added only once, and listeners are called in the order they were
        // added.
        if (!this.sessionStateListeners.contains(sessionStateListener)) {
            this.sessionStateListeners.add(sessionStateListener);
        }
    }

    public void setPublicKey(String publicKey) {
        if (this.encipher != null) {
            ulog(Config.TAG, "Cannot setPublicKey twice. Request ignored.");
            Log.e(Config.TAG, "Cannot setPublicKey twice. Request ignored.");
            return;
        }
        RandomUtils randomUtils = new RandomUtils();
        // A random 32-byte AES key and 16-byte IV. When the RSA constructor rejects the public
        // key, the outer catch queues a bad-key meta event and falls back to a NullEncipher.
        final byte[] aesKey = randomUtils.getBytes(32);
        final byte[] aesIv = randomUtils.getBytes(16);
        try {
            final RsaEncipher rsaEncipher = new RsaEncipher(publicKey);
            this.sendEncryptionKeys = new Runnable() {
                private int lastKnownSession = 0;

                // Sends the RSA-encrypted AES key and IV once per session
                @Override
                public void run() {
                    try {
                        // Before any session (startTime 0), the keys are sent at once. After that,
                        // they are sent again only when session.hashCode() differs from the last
                        // value, so a restart on the same Session object sends nothing.
                        if (LanviZaImpl.this.startTime == 0 || this.lastKnownSession != LanviZaImpl.this.session.hashCode()) {
                            this.lastKnownSession = LanviZaImpl.this.session.hashCode();
                            Map map = new HashMap(4);
                            map.put("type", Event.META_TYPE_AES_KEY);
                            map.put("version", 1);
                            // The base64 text of each key is RSA-encrypted, then base64-encoded again.
                            map.put("aesKey", rsaEncipher.encrypt64(Base64.encodeToString(aesKey, Base64.NO_WRAP).getBytes("UTF-8")));
                            // The events carry only RSA-encrypted copies, and the raw key and IV
                            // stay in this object for the AES encipher.
                            map.put("aesIv", rsaEncipher.encrypt64(Base64.encodeToString(aesIv, Base64.NO_WRAP).getBytes("UTF-8")));
                            LanviZaImpl.this.eventQueue.add(new Event(Event.EVENT_TYPE_META, map));
                        }
                    } catch (Exception e) {
                        LanviZaImpl.this.ulog(Config.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
                        Log.e(Config.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
                        LanviZaImpl.this.eventQueue.add(new MetaEvent(Event.META_TYPE_BAD_ENCRYPTION_KEY));
                        LanviZaImpl.this.encipher = new NullEncipher();
                    }
                }
            };
            // Runs at once so the key event is queued now. On failure, the Runnable's catch has
            // already set a NullEncipher, which the null check below keeps.
            this.sendEncryptionKeys.run();
            // Installed only when the keys went out: a failed send has set the fallback instead.
            if (this.encipher == null) {
                // Logs are encrypted only after the keys have been queued, so the server receives
                // the keys ahead of the encrypted lines.
                this.encipher = new AesEncipher(aesKey, aesIv, false);
            }
        } catch (Exception e) {
            ulog(Config.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            Log.e(Config.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            this.eventQueue.add(new MetaEvent(Event.META_TYPE_BAD_ENCRYPTION_KEY));
            this.encipher = new NullEncipher();
        }
    }

    /**
     * Queues a message straight away as a verbose log event, timed with System.currentTimeMillis()
     * and encrypted when an encipher is set. Any failure is swallowed.
     */
    public void ulog(final String tag, final String message) {
        if (this.eventQueue == null) {
            return;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            String level = "V";
            if (this.encipher != null) {
                this.eventQueue.add(new EncryptedLogEvent(currentTimeMillis, level, tag, this.encipher.encrypt64(message.getBytes("UTF-8"))));
            } else {
                this.eventQueue.add(new LogEvent(currentTimeMillis, level, tag, message));
            }
        } catch (Throwable th) {
        }
    }

    public void attachFile(File file) {
        // Passed on to the event bus, whose registered modules handle the file.
        this.eventBus.dispatchOnAttachFile(file);
    }

    private void _simulateShake() {
        if (this.feedbackManager != null) {
            this.feedbackManager.simulateShake();
        }
    }

    // Returns the saved redirect endpoint unless it has expired
    String getServerEndpoint(Context context, String defaultEndpoint) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE);
        String redirectUrl = sharedPreferences.getString(Strings.LANVIZA_REDIRECT_URL_KEY, defaultEndpoint);
        String expiration = sharedPreferences.getString(Strings.LANVIZA_REDIRECT_EXPIRATION_KEY, null);
        // With no stored expiration, the saved redirect is used indefinitely, and when none is
        // saved the default is returned.
        if (expiration == null) {
            return redirectUrl;
        }
        try {
            Date expirationDate = LANVIZA_DATE_ONLY_FORMAT.parse(expiration);
            // The expiration is midnight of the stored day, so from any moment after that midnight
            // the default endpoint is used. A value that fails to parse also gives the default.
            return new Date().after(expirationDate) ? defaultEndpoint : redirectUrl;
        } catch (Exception e) {
            return defaultEndpoint;
        }
    }

    void saveServerEndpoint(Context context, String url, String expiration) {
        // apply writes in the background. A null expiration is stored as no value, so
        // getServerEndpoint treats the redirect as never expiring.
        context.getApplicationContext().getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE).edit().putString(Strings.LANVIZA_REDIRECT_URL_KEY, url).putString(Strings.LANVIZA_REDIRECT_EXPIRATION_KEY, expiration).apply();
    }

    void unregisterLifecycle() {
        if (this.appContext != null) {
            ((Application) this.appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(this.lifecycle);
        }
    }

    boolean isStartSessionFinished() {
        return this.isStartSessionFinished;
    }

    private void cancelBackgroundTimer() {
        // Cancels the pending stop and the timer thread, then drops the timer so the next move to
        // the background creates a new one.
        if (this.stopBackgroundSessionTask != null) {
            this.stopBackgroundSessionTask.cancel();
        }
        if (this.backgroundTimer != null) {
            this.backgroundTimer.cancel();
            this.backgroundTimer = null;
        }
    }

    private Timer backgroundTimer;

}
