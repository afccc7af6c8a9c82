/*
 * Drives the recording session. A start request built from SessionParams goes to the server, and
 * the JSON answer starts the session (sensors, timer tasks, screenshot task), reports a failure,
 * shows an update dialog, or redirects to a new endpoint and starts again. Activity lifecycle
 * events reach onBackground and onForeground, which mute capture, run a background timeout and may
 * start a new session after long inactivity. The anonymous Environment built in the constructor
 * gives every module registered on the dispatcher live access to engine state. The dispatcher
 * tells those modules of starting, started, stopped and offline states. The feedback form,
 * screenshots, crash reports and custom events all feed the shared event queue.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.AudioSample;
import com.lanviza.Config;
import com.lanviza.Consumer;
import com.lanviza.DistributionStatusListener;
import com.lanviza.EngineApi;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.LogEventFilter;
import com.lanviza.SdkConfig;
import com.lanviza.SessionStateListener;
import com.lanviza.TakeScreenshotListener;
import com.lanviza.UserInteractionKind;
import com.lanviza.config.Options;
import com.lanviza.config.OptionsParser;
import com.lanviza.engine.feedback.ActivityRegistry;
import com.lanviza.engine.feedback.FeedbackController;
import com.lanviza.engine.update.NewVersionDialog;
import com.lanviza.engine.update.NoUpdateDialog;
import com.lanviza.engine.update.UpdateDialog;
import com.lanviza.engine.update.UpdateListener;
import com.lanviza.events.AppUpdatedEvent;
import com.lanviza.events.AutoUpdateEvent;
import com.lanviza.events.EncryptedLogEvent;
import com.lanviza.events.Event;
import com.lanviza.events.LogEvent;
import com.lanviza.events.MetaEvent;
import com.lanviza.events.UserInteractionEvent;
import com.lanviza.features.audio.AudioRecorder;
import com.lanviza.features.cache.CacheManager;
import com.lanviza.features.crash.CrashHandler;
import com.lanviza.features.crash.CrashListener;
import com.lanviza.features.crash.CrashModule;
import com.lanviza.features.crash.CrashReporter;
import com.lanviza.features.crash.CrashState;
import com.lanviza.features.distribution.DistributionChecker;
import com.lanviza.features.extras.ExtrasModule;
import com.lanviza.features.general.GeneralModule;
import com.lanviza.features.logs.FileLogReader;
import com.lanviza.features.logs.LogEntry;
import com.lanviza.features.logs.LogFilter;
import com.lanviza.features.logs.LogReader;
import com.lanviza.features.logs.LogSink;
import com.lanviza.features.logs.LogcatReader;
import com.lanviza.features.monitors.AppLifecycleMonitor;
import com.lanviza.features.monitors.MonitorModule;
import com.lanviza.features.monitors.SensorScheduler;
import com.lanviza.features.monitors.WatchedViewIds;
import com.lanviza.features.upload.PendingUploads;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.NamedCallback;
import com.lanviza.library.http.RequestParams;
import com.lanviza.lifecycle.ActivityLifecycleMonitor;
import com.lanviza.lifecycle.Environment;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.modules.capture.ScreenshotCallback;
import com.lanviza.modules.capture.ScreenshotTask;
import com.lanviza.modules.capture.ViewFilter;
import com.lanviza.modules.sensors.scheduledSensors.AnrSensor;
import com.lanviza.modules.sensors.scheduledSensors.CpuPerformanceSensor;
import com.lanviza.modules.sensors.scheduledSensors.DiskUsageSensor;
import com.lanviza.modules.sensors.scheduledSensors.LocationSensor;
import com.lanviza.modules.sensors.scheduledSensors.MemoryUsageSensor;
import com.lanviza.modules.sensors.scheduledSensors.NetworkStateSensor;
import com.lanviza.modules.sensors.scheduledSensors.NetworkThroughputSensor;
import com.lanviza.modules.sensors.scheduledSensors.PhoneSignalSensor;
import com.lanviza.modules.sensors.scheduledSensors.WifiSensor;
import com.lanviza.platform.http.ApiClient;
import com.lanviza.platform.http.ApiClientFactory;
import com.lanviza.platform.http.NetworkState;
import com.lanviza.platform.ui.Prompts;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.common.ClockSync;
import com.lanviza.utils.common.CrashPaths;
import com.lanviza.utils.common.RandomBytes;
import com.lanviza.utils.common.VersionCompare;
import com.lanviza.utils.crypto.AesEncryptor;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.utils.crypto.NoEncryptor;
import com.lanviza.utils.crypto.RsaEncryptor;
import com.lanviza.utils.device.AppInfo;
import com.lanviza.utils.device.DeviceInfo;
import com.lanviza.utils.device.NetworkInfo;
import com.lanviza.utils.device.ViewUtils;
import com.lanviza.utils.errors.StackTraceFormatter;
import com.lanviza.utils.images.BitmapUtils;
import com.lanviza.utils.images.Screenshot;
import com.lanviza.utils.keys.ApiParams;
import com.lanviza.utils.keys.ResponseKeys;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central engine behind the public API and the crash handler. It owns the current Session, the
 * event queue, the feedback form and the capture tasks. canStartSession acts as a single-flight
 * gate: each start request clears it, and the HTTP callback sets it again when the answer or the
 * failure comes.
 */
public class SessionEngine implements EngineApi, CrashListener {

    /**
     * Log tag that SessionLogSink treats as a command and not as a message: a line with this tag
     * carries a numeric view id that is added to the hidden views and never queued as a log event.
     */
    private static final String SECURE_VIEW_ID_KEY = "lanviza-secure-viewid";
    /**
     * Passed as the fallback to getStoredEndpoint by beginSession and checkDistributionStatus, so
     * a persisted redirect endpoint wins over it.
     */
    private static final String DEFAULT_ENDPOINT = "https://api.sdk-vendor.example/services/";
    /**
     * Exclusive upper bound on each header string length and body byte count copied into a network
     * event. A body of 102399 bytes is kept and one of 102400 bytes is left out, while the event
     * itself is still queued.
     */
    private static final int MAX_CONTENT_SIZE = 102400;

    /**
     * Final and set in the constructor; it reaches every start request through
     * SessionParams.create.
     */
    private final String sdkVersion;
    /**
     * Application context, set by begin, the feedback and screenshot entry points and
     * installCrashHandler. Environment getters and many helpers read it, so they need one of those
     * calls to have run first.
     */
    private Context context;
    /**
     * Package-private so that FeedbackPromptCallback can pass it back into
     * showFeedbackFormWithToken. validateAppToken rejects any later token that differs from it.
     */
    String appToken;
    private String endpoint = DEFAULT_ENDPOINT;
    /**
     * Kept free of duplicates by addSessionStateListener. The list is read at notification time,
     * so listeners added late still hear later events.
     */
    private List<SessionStateListener> sessionStateListeners = new ArrayList<>();
    private FeedbackVerifier feedbackVerifier;
    private FeedbackOptions feedbackOptions;
    /**
     * Optional user filter that SessionLogSink applies after its default filter. Null lets through
     * every line that the default filter accepts.
     */
    private LogEventFilter logEventFilter = null;
    private final DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Fans lifecycle notifications out to the cache manager, user identity, crash state and the
     * four modules registered in the constructor.
     */
    final LifecycleDispatcher dispatcher = new LifecycleDispatcher();
    final EventQueue eventQueue = new EventQueue();
    private final SdkConfig sdkConfig = new SdkConfig();
    /**
     * Receives addEvent calls, and startNewSession attaches it to the event queue on every start.
     */
    private final PendingEvents customEventLogger = new PendingEvents();
    private final LogSink logSink = new SessionLogSink();
    /**
     * Created once by registerLifecycleCallbacks and null before that. The feedback form, update
     * dialog and screenshot capture read the current activity from it.
     */
    ActivityLifecycleMonitor applicationLifecycle;
    private final UserIdentity userAttributes;
    private SessionParams sessionParams;
    private String lastSessionUrl;
    /**
     * stopSession replaces this object, so code that captured the old reference keeps a quit
     * session. stopSession, installHooks and onReaderFailed also use it as a lock.
     */
    Session session = new Session();
    /**
     * Null until the first server answer. Until then, cached options and the last session URL are
     * read from storage through SessionInfo's static getters.
     */
    private SessionInfo sessionInfo;
    /**
     * Null until applyOptions runs. Entry points that can run without a server answer force
     * defaults with applyOptions("").
     */
    private Options options;
    private String currentScreenName = null;
    /**
     * Set and cleared by onBackground and onForeground. Either this flag or paused makes
     * checkInactivity return at once.
     */
    private boolean inBackground = false;
    private boolean paused = false;
    private boolean canStartSession = true;
    /**
     * setServerEndpoint, beginSession and useClientFactory rebuild httpClient from this factory.
     * setClientFactory changes only the factory, so the client keeps the old one until the next
     * rebuild.
     */
    private ApiClientFactory httpFactory;
    private ApiClient httpClient;
    private LogReader logReader;
    private AudioRecorder audioRecorder;
    private CrashReporter crashReporter;
    private final CrashState crashState;
    private CacheManager cacheManager;
    private DeviceState deviceState;
    private final WatchedViewIds watchedViewIds;
    private final AppLifecycleMonitor appLifecycleMonitor;
    private NetworkThroughputSensor networkSensor;
    private LocationSensor locationSensor;
    /**
     * A new scheduler is made for each session in startNewSession and registered as muteable and
     * quittable there. installHooks adds sensors to it and schedules it on the session timer.
     */
    private SensorScheduler sensorScheduler;
    /**
     * Enforces the maximum session length. It is not a session quittable, so stopSession,
     * pauseCapturing and startSessionLengthTask quit it themselves.
     */
    private SessionLengthTask sessionLengthTask;
    /**
     * Made by startBackgroundTimer when the app leaves the foreground during a session.
     * checkInactivity runs it immediately when the session's background time has passed its
     * timeout.
     */
    private BackgroundTimerTask backgroundTimerTask;
    FeedbackController feedbackController;
    ActivityRegistry activityRegistry;
    /**
     * Handle of the persistent blinking-dot prompt. FeedbackPromptRunnable sets or clears it, and
     * installHooks redisplays it when it is set.
     */
    Prompts.Handle feedbackPrompt;
    /**
     * Null until setPublicKey. After that it is an AesEncryptor, or a NoEncryptor when the key
     * could not be used. It is passed into start requests, screenshot tasks and encrypted log
     * events.
     */
    private Encryptor encryptor;
    /**
     * Built by setPublicKey. It adds the RSA-wrapped AES key as a meta event and is rerun before
     * every start request, so each new session receives the key.
     */
    private Runnable pendingPublicKeyTask;
    ScreenshotTask screenshotTask;
    private ViewFilter viewRedactor;
    /**
     * Stored here and in hiddenRectsProvider below so that a ScreenshotTask created later in
     * installHooks is given them too.
     */
    private Runnable screenshotHook;
    private Consumer<Consumer<Rect[]>> hiddenRectsProvider;
    /**
     * Starts as NoUpdateDialog, and initUpdateDialog replaces it at the end of the constructor.
     * checkInactivity will not start a new session while it reports a pending dialog.
     */
    UpdateDialog updateDialog;
    private LifecycleListener lifecycleListener;
    private UpdateListener updateListener;
    final Environment environment;

    /**
     * Does no setup of its own: pending uploads are sent, and the form is shown only if
     * installFeedbackForm or a session start has already created one.
     */
    private void openFeedbackForm(boolean screenshot, Bitmap image) {
        PendingUploads.uploadAll(environment.getFilesDir(), httpClient);
        if (feedbackController != null) {
            feedbackController.show(screenshot, image);
        }
    }

    /**
     * Validation throws before any field changes, so a null context, a null token or a conflicting
     * token leaves the engine untouched.
     */
    private void openFeedbackFormWithToken(Context context, String token, boolean screenshot, Bitmap image) {
        validateAppToken(context, token);

        this.appToken = token;
        registerLifecycleCallbacks(context);
        this.context = context.getApplicationContext();

        // deviceState must exist before createFeedbackForm, which reads deviceState.sensorManager.
        if (deviceState == null) {
            deviceState = new DeviceState(this.context);
        }

        // An existing form is reused, so its state survives repeated calls.
        if (feedbackController == null) {
            feedbackController = createFeedbackForm(this.context);
        }

        PendingUploads.uploadAll(environment.getFilesDir(), httpClient);
        // Default options let the form be shown before any server answer has arrived.
        if (options == null) {
            applyOptions("");
        }

        feedbackController.show(screenshot, image);
    }

    /**
     * Builds the HTTP client for the default endpoint, the activity tracker, the update listener
     * and the Environment, then registers modules on the dispatcher. Environment must exist first
     * because every module receives it.
     */
    public SessionEngine() {
        httpFactory = new ApiClientFactory();
        httpClient = httpFactory.create(endpoint);
        activityRegistry = new ActivityRegistry();

        encryptor = null;
        pendingPublicKeyTask = null;
        hiddenRectsProvider = null;

        updateDialog = new NoUpdateDialog();
        lifecycleListener = new ActivityLifecycleTracker(this);

        // Receives the update dialog's outcome. Download start and the result codes are forwarded
        // to the session state listeners registered at that moment.
        updateListener = new UpdateListener() {
            @Override
            public void onUpdateResult(int resultCode) {
                // Codes 0, 1, 5 and 4 are reported as failed downloads, 2 and 3 as dismissals, and
                // others to no listener. Every code, listed or not, ends in restartSession.
                switch (resultCode) {
                    case AutoUpdateObject.NO_UPGRADE_REASON_NO_ACTIVITY:
                    case AutoUpdateObject.NO_UPGRADE_REASON_INTERNAL_ERROR:
                    case AutoUpdateObject.NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY:
                    case AutoUpdateObject.NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS:
                        for (SessionStateListener listener : sessionStateListeners) {
                            listener.onAutoUpdateDownloadFailed();
                        }
                        break;
                    case AutoUpdateObject.NO_UPGRADE_REASON_USER_SELECTED_NO:
                    case AutoUpdateObject.NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE:
                        for (SessionStateListener listener : sessionStateListeners) {
                            listener.onAutoUpdateDismissed();
                        }
                        break;
                    default:
                        break;
                }
                restartSession(resultCode);
            }

            @Override
            public void onDownloadStarted() {
                for (SessionStateListener listener : sessionStateListeners) {
                    listener.onAutoUpdateDownloadStarted();
                }
            }
        };

        // Live view of engine state for modules. Each getter reads the field when called, so
        // modules see replaced sessions, options, clients and encryptors without registering
        // again.
        environment = new Environment() {

            @Override
            public boolean hasAppCrashed() {
                return CrashHandler.hasAppCrashed();
            }

            @Override
            public SessionInfo getSessionInfo() {
                return sessionInfo;
            }

            @Override
            public Session getSession() {
                return session;
            }

            @Override
            public String getFilesDir() {
                // Needs context to be set. It returns null when the platform reports no files
                // directory, and callers such as PendingUploads receive that null.
                File filesDir = context.getFilesDir();
                return filesDir == null ? null : filesDir.getAbsolutePath();
            }

            @Override
            public JSONObject getDeviceData() {
                return deviceInfo.collect(context);
            }

            @Override
            public boolean isSessionActive() {
                return getSession().isActive();
            }

            @Override
            public long getSessionStartTime() {
                return getSession().getStartTimeMillis();
            }

            @Override
            public String getSessionUrl() {
                return getSession().getSessionUrl();
            }

            @Override
            public String getUserId() {
                return SessionEngine.this.userAttributes.getUserId();
            }

            @Override
            public String getScreenName() {
                return currentScreenName;
            }

            @Override
            public String getEndpoint() {
                return endpoint;
            }

            @Override
            public String getAppToken() {
                return appToken;
            }

            @Override
            public String getBuildId() {
                return "0";
            }

            @Override
            public String getVersionCode() {
                return String.valueOf(AppInfo.getVersionCode(context));
            }

            @Override
            public String getVersionName() {
                return AppInfo.getVersionName(context);
            }

            // Needs deviceState for its package manager, which the begin and feedback entry points
            // create.
            @Override
            public String getAppLabel() {
                String packageName = AppInfo.getPackageName(context);
                return AppInfo.getAppLabel(deviceState.packageManager, packageName);
            }

            @Override
            public String getPackageName() {
                return AppInfo.getPackageName(context);
            }

            // Prefers the last server answer and falls back to storage. An empty stored URL is
            // mapped to null.
            @Override
            public String getLastSessionUrl() {
                String result = SessionEngine.this.getStoredSessionUrl(context);
                return result.length() > 0 ? result : null;
            }

            @Override
            public Options getOptions() {
                return options;
            }

            @Override
            public ApiClientFactory getClientFactory() {
                return httpFactory;
            }

            @Override
            public EventQueue getEventQueue() {
                return eventQueue;
            }

            @Override
            public ApiClient getApiClient() {
                return httpClient;
            }

            @Override
            public ViewFilter getViewFilter() {
                return viewRedactor;
            }

            @Override
            public Map<String, String> getUserAttributes() {
                return SessionEngine.this.userAttributes.getAttributes();
            }

            @Override
            public Encryptor getEncryptor() {
                return encryptor;
            }
        };

        sdkVersion = "20220428-995e789-1.12.27";

        watchedViewIds = new WatchedViewIds();
        appLifecycleMonitor = new AppLifecycleMonitor();
        viewRedactor = new ViewFilter();

        // The cache manager is assigned inside the register call. userAttributes is final but is
        // assigned after the Environment that reads it; this is fine because the Environment reads
        // it only when getUserId or getUserAttributes runs.
        dispatcher.register(cacheManager = new CacheManager(environment));
        userAttributes = new UserIdentity(environment);
        crashState = new CrashState();

        dispatcher.register(userAttributes);
        dispatcher.register(crashState);
        dispatcher.register(new GeneralModule(this.environment));
        dispatcher.register(new CrashModule(this.environment));
        dispatcher.register(new MonitorModule(this.environment));
        dispatcher.register(new ExtrasModule(this.environment));

        // Replaces the NoUpdateDialog set above and needs updateListener, which was built earlier
        // in this constructor.
        initUpdateDialog();
    }

    private void initUpdateDialog() {
        updateDialog = new NewVersionDialog(updateListener);
    }

    /**
     * Builds SessionParams on first use outside a start, such as in didCrash or feedback sending.
     * startNewSession rebuilds it on every start, and later calls reuse that one.
     */
    private Map<String, String> getSessionParams() {
        if (sessionParams == null) {
            sessionParams = SessionParams.create(context, appToken, environment,
                    deviceState != null ? deviceState.packageManager : null,
                    watchedViewIds != null ? watchedViewIds.getIds() : null,
                    sdkVersion);
        }

        return sessionParams.toMap();
    }

    /**
     * Prefers the last server answer; before any answer, the options stored by SessionInfo are
     * used.
     */
    private String getCachedOptions(Context context) {
        return sessionInfo == null ? SessionInfo.getStoredOptions(context) : sessionInfo.getOptions();
    }

    private String getStoredSessionUrl(Context context) {
        return sessionInfo == null ? SessionInfo.getStoredLastSessionUrl(context) : sessionInfo.getLastSessionUrl();
    }

    /**
     * Shared first step of begin, beginWithOptions and beginWithToken. It returns false, changing
     * nothing, when a session is active with the gate open or when INTERNET is not granted.
     * Otherwise it merges the user options, switches to the stored endpoint, rebuilds the client
     * and registers lifecycle callbacks.
     */
    private boolean beginSession(Context context, String appToken, Map<String, String> map) {
        // A session that is active while a start is in flight passes this check, and
        // startNewSession's own gate refuses it instead.
        if (environment.isSessionActive() && canStartSession) {
            logVerbose("Can't call begin, try calling LanviZa.stop() before");
            return false;
        }

        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            Log.e(Config.TAG, "INTERNET permission is not granted, cannot use SDK");
            return false;
        }

        // begin and beginWithToken pass null here; only beginWithOptions supplies a map.
        sdkConfig.putAll(map);
        // A persisted redirect endpoint takes priority, and the current endpoint is only the
        // fallback.
        this.endpoint = this.getStoredEndpoint(context, this.endpoint);
        httpClient = httpFactory.create(this.endpoint);
        this.appToken = appToken;
        registerLifecycleCallbacks(context);
        return true;
    }

    /**
     * force only reaches the start request; the same gate and permission checks apply as for
     * begin.
     */
    final void beginWithToken(Context context, String appToken, boolean force) {
        if (beginSession(context, appToken, null)) {
            startNewSession(context, null, force);
        }
    }

    /**
     * Creates and registers the monitor once per engine; later calls do nothing. Below API level
     * 14 the monitor is created but not registered with the Application.
     */
    private void registerLifecycleCallbacks(Context context) {
        if (applicationLifecycle == null) {
            applicationLifecycle = new ActivityLifecycleMonitor(context, lifecycleListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(applicationLifecycle);
            }
        }
    }

    /**
     * The answer reopens the start gate before it is handled, so a redirect's new start keeps it
     * closed until its own answer. A network failure switches the queue to offline mode and
     * notifies modules through the dispatcher.
     */
    private HttpCallback createHttpCallback() {
        return new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                canStartSession = true;
                onSessionResponse(response);
            }

            @Override
            public void onFailure(Throwable err, String content) {
                canStartSession = true;
                SessionEngine.logVerbose("Could not connect to server endpoint " + SessionEngine.this.endpoint + ", setting event queue to offline mode with reason: " + err.getMessage());
                SessionEngine.this.eventQueue.addMetaEvent(Event.META_TYPE_OFFLINE_MODE);
                SessionEngine.this.eventQueue.setOfflineMode();
                SessionEngine.this.dispatcher.onOffline();
            }
        };
    }

    /**
     * Runs after the update dialog closes, with any result code. It reuses the sessionParams built
     * by the previous startNewSession, resends the public key, and records the result code as an
     * AutoUpdateEvent.
     */
    private void restartSession(int event) {
        if (!canStartSession) {
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        }

        // Closes the gate until the callback from createHttpCallback reopens it.
        canStartSession = false;

        logVerbose("Restarting Session With No Upgrade");

        boolean lastSessionCrashed = crashState.didLastSessionCrash(context);
        long lastCrashTime = crashState.getLastCrashTime(context);
        // The two trailing flags differ from startNewSession's request: true and false here,
        // against false and its force argument there.
        httpClient.startSession(this.sessionParams.buildStartRequest(this.sdkConfig, this.session, this.userAttributes, lastSessionCrashed, lastCrashTime, encryptor, true, false), createHttpCallback());

        if (this.pendingPublicKeyTask != null) {
            this.pendingPublicKeyTask.run();
        }

        eventQueue.add(new AutoUpdateEvent(event));
    }

    /**
     * Holds both the engine monitor and the session lock. installHooks takes the session lock to
     * build the screenshot task and onReaderFailed takes it to swap log readers, so neither
     * interleaves with this teardown.
     */
    private synchronized void stopSession() {
        synchronized (this.session) {
            // Prompts stay visible while the feedback form is open, so a stop started from the
            // form does not remove UI the form is still using.
            if (!isFeedbackShowing()) {
                Prompts.hideAll();
            }

            dispatcher.onSessionStopped();

            // Captured before quit; checkInactivity passes it to the next session as the previous
            // session URL.
            this.lastSessionUrl = getSessionUrl();
            logVerbose("Stop session: " + this.lastSessionUrl);

            session.quit();
            // From here on, environment.isSessionActive and the other getters read the replacement
            // object, not the quit one.
            session = new Session(session);

            // The scheduler, location sensor, screenshot task and log reader were all added as
            // quittables on the session, so quit already stopped them; here only the references
            // are dropped.
            if (sensorScheduler != null) {
                sensorScheduler = null;
            }

            if (this.locationSensor != null) {
                this.locationSensor = null;
            }

            if (screenshotTask != null) {
                screenshotTask = null;
            }

            if (this.logReader != null) {
                this.logReader = null;
            }

            // The length task was never added as a session quittable, so it is quit here directly.
            if (sessionLengthTask != null) {
                sessionLengthTask.quit();
                this.sessionLengthTask = null;
            }

            // Quits any pending background timeout and drops it, so checkInactivity finds no task
            // to run later.
            stopBackgroundTimer();
            backgroundTimerTask = null;

            appLifecycleMonitor.reset();

            for (SessionStateListener listener : sessionStateListeners) {
                listener.onSessionStopped();
            }
        }
    }

    /**
     * Needs applicationLifecycle and deviceState to be set, since the form is built from the
     * lifecycle monitor and deviceState.sensorManager. Default FeedbackOptions are built once and
     * kept, so later forms get the same object.
     */
    private FeedbackController createFeedbackForm(Context context) {
        if (options == null) {
            applyOptions("");
        }

        FeedbackController feedbackForm = new FeedbackController(this.applicationLifecycle, environment, context, this.deviceState.sensorManager);

        if (feedbackOptions == null) {
            feedbackOptions = new FeedbackOptions.Builder().build();
        }

        feedbackForm.setOptions(feedbackOptions);

        feedbackForm.setVerifier(feedbackVerifier);

        return feedbackForm;
    }

    /**
     * Builds a fresh form from the current options and carries state across with copyStateFrom,
     * which receives null when there was no form before. Shake detection is then applied anew.
     */
    private void reinitFeedbackForm() {
        FeedbackController previousFeedbackForm = feedbackController;
        if (previousFeedbackForm != null) {
            // Stops shake detection on the old form before the reference is dropped.
            pauseFeedbackForm();
            feedbackController = null;
        }

        feedbackController = createFeedbackForm(this.context);
        feedbackController.copyStateFrom(previousFeedbackForm);

        configureFeedbackForm();
    }

    private void pauseFeedbackForm() {
        if (feedbackController != null) {
            feedbackController.stopShakeDetection();
        }
    }

    /**
     * An explicit enableFeedbackForm setting overrides the server's shake option. The setting is a
     * pipe-separated list, and detection starts only if one entry is exactly shake: " shake|button
     * " trims and splits into shake and button and starts it, while "shakes" does not. Nothing
     * here stops detection.
     */
    private void configureFeedbackForm() {
        if (feedbackController == null || options == null) {
            return;
        }

        String optionValue = sdkConfig.getString("enableFeedbackForm", null);

        if (optionValue == null) {
            if (options.isShakeFeedbackEnabled()) {
                feedbackController.startShakeDetection();
            }
        } else {
            String selectedProviders[] = optionValue.trim().split("\\|");
            if (Arrays.asList(selectedProviders).contains("shake")) {
                feedbackController.startShakeDetection();
            }
        }
    }

    /**
     * Each call makes a new Timer thread and replaces backgroundTimerTask. With a timeout of zero
     * or less, the task runs at once on the calling thread instead of being scheduled.
     */
    private void startBackgroundTimer() {
        long timeoutMillis = session.getTimeoutMillis();
        logVerbose("backgroundTimer started " + timeoutMillis + " (ms)");
        Timer timer = new Timer("lanviza-background-timer");
        backgroundTimerTask = new BackgroundTimerTask(this.session, timer, this.eventQueue, sessionLengthTask);
        if (timeoutMillis > 0L) {
            timer.schedule(backgroundTimerTask, timeoutMillis);
        } else {
            backgroundTimerTask.run();
        }
    }

    private void stopBackgroundTimer() {
        if (backgroundTimerTask != null) {
            backgroundTimerTask.quit();
        }
    }

    /**
     * The background timer starts only for an active session. The session is muted only when
     * options exist and forbid background recording. Shake detection, screenshots and the length
     * task are paused in every case.
     */
    final void onBackground() {
        this.inBackground = true;
        if (environment.isSessionActive()) {
            startBackgroundTimer();
        }

        if (this.options != null && !this.options.recordsInBackground()) {
            muteSession();
        }
        pauseCapturing();
    }

    private void pauseCapturing() {
        pauseFeedbackForm();
        muteScreenshots();
        if (sessionLengthTask != null) {
            sessionLengthTask.quit();
        }
    }

    /**
     * The background timer is stopped before checkInactivity decides whether the session has timed
     * out.
     */
    final void onForeground() {
        this.inBackground = false;
        stopBackgroundTimer();
        checkInactivity();
    }

    /**
     * Synchronized with stopSession. An active session still within its timeout just resumes its
     * length task. Otherwise any pending background task runs now, and a new session may then
     * start. Example: with a 30000 ms timeout and 45000 ms in the background, the resume is
     * skipped, the background task runs, and a start is attempted.
     */
    private synchronized void checkInactivity() {
        if (this.paused || this.inBackground) {
            return;
        }

        // Stays true only on the plain resume path. When a new session starts, installHooks
        // unmutes at the end of its setup, and when the timeout task has run there is nothing to
        // unmute.
        boolean shouldUnmutePostInactivity = true;
        if (environment.isSessionActive() && session.getTimeInBackground() <= session.getTimeoutMillis()) {
            if (this.sessionLengthTask != null) {
                // resume returns the task to keep, so the field is replaced with it.
                this.sessionLengthTask = this.sessionLengthTask.resume();
            }
        } else if (backgroundTimerTask != null) {
            Log.i(Config.TAG, "Stopping new session due to long inactivity");
            backgroundTimerTask.run();
            backgroundTimerTask = null;
            shouldUnmutePostInactivity = false;
        }

        boolean timeToStartSession = true;
        timeToStartSession &= !environment.isSessionActive();
        timeToStartSession &= appToken != null;
        timeToStartSession &= context != null; // if context is null, starting a new session will fail
        timeToStartSession &= !this.updateDialog.isPending(); // do not restart session if there is an update dialog pending
        timeToStartSession &= session.getStartTimeMillis() != 0;

        if (timeToStartSession) {
            Log.i(Config.TAG, "Starting new session due to long inactivity");
            startNewSession(context, lastSessionUrl, false);
            shouldUnmutePostInactivity = false;
        }

        // Reapplied on every return to the foreground, because onBackground stopped shake
        // detection.
        configureFeedbackForm();

        if (shouldUnmutePostInactivity) {
            unmuteSession();
        }
        // Screenshots are unmuted on every path, including when a new session is being started.
        unmuteScreenshots();

        this.eventQueue.addMetaEvent(Event.META_TYPE_APP_IN_FOREGROUND);
    }

    private void muteSession() {
        session.mute();
    }

    private void unmuteSession() {
        session.unmute();
    }

    private void muteScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.mute();
        }
    }

    private void unmuteScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.unmute();
        }
    }

    /**
     * installHooks uses this to decide whether to show a new blinking-dot prompt. The form checks
     * keep the prompt away while feedback is open or a recording was requested.
     */
    final boolean canTakeScreenshot() {
        return options != null
                && options.showsRecordingIndicator()
                && session.isActive()
                && !feedbackController.isInProgress()
                && !feedbackController.isRecordingRequested();
    }

    /**
     * Same as canTakeScreenshot without the form checks; FeedbackPromptRunnable uses it to decide
     * whether to keep the prompt.
     */
    final boolean canShowFeedback() {
        return options != null && options.showsRecordingIndicator() && session.isActive();
    }

    /**
     * True once the session has stopped while the feedback form still has a recording requested.
     */
    final boolean isStopSessionPending() {
        return !session.isActive() && feedbackController != null && feedbackController.isRecordingRequested();
    }

    final boolean isFeedbackShowing() {
        return feedbackController != null && feedbackController.isInProgress();
    }

    final boolean canStopSession() {
        return session.isActive() && feedbackController.isRecordingRequested();
    }

    /**
     * Posts a key from an earlier session through a one-off ApiClient on the current endpoint,
     * separate from httpClient.
     */
    private void sendSessionKey(String sessionKey) {
        RequestParams postParams = new RequestParams();
        postParams.put(ApiParams.C_SESSION_TOKEN, sessionKey);
        postParams.put(ApiParams.C_TIMESTAMP, String.valueOf(System.currentTimeMillis()));

        ApiClient client = new ApiClient(endpoint);
        client.postSessionKey(postParams, new HttpCallback());
    }

    /**
     * getString throws JSONException when sessionToken or endpointAddress is missing;
     * onSessionResponse catches and logs it, and the session stays unstarted. The session is
     * started and options applied before the queue is bound and flushed, and hooks are installed
     * only after modules hear onSessionStarted.
     */
    private void handleSessionStarted(JSONObject params) throws JSONException {
        String token = params.getString("sessionToken");
        String streamingUrl = params.getString("endpointAddress");
        sessionInfo = new SessionInfo(context, params, this.endpoint);
        session.start(token, this.httpFactory, streamingUrl);

        // Server options replace the cached ones applied in startNewSession before installHooks
        // reads them.
        applyOptions(sessionInfo.getOptions());

        // Credentials are optional; when both fields are present they are stored in sessionInfo.
        if (params.has("credentials")) {
            JSONObject credentials = params.getJSONObject("credentials");
            String testerId = credentials.getString("testerId");
            String secret = credentials.getString("secret");

            sessionInfo.setCredentials(testerId, secret);
        }

        eventQueue.setSession(session);
        eventQueue.start();
        session.setEventQueue(eventQueue);
        // Flushes what was added before the session existed, such as the resume meta event and
        // screen name added in startNewSession.
        eventQueue.flush();

        // AppUpdatedEvent is added only when VersionCompare.isNewer reports the installed code
        // newer than the one stored by handleBuildExpired. The stored code is cleared on every
        // start, so the event is sent at most once per update.
        Long storedVersionCode = SessionInfo.getUpdateVersionCode(context);
        if (storedVersionCode != null && VersionCompare.isNewer(Long.valueOf(AppInfo.getVersionCode(context)), storedVersionCode)) {
            eventQueue.add(new AppUpdatedEvent());
        }
        SessionInfo.clearUpdateVersionCode(context);

        String currentNetworkName = NetworkInfo.getNetworkName(context);
        // takeSessionKey is given the current network name. Any key it returns is posted, and the
        // new token is then saved under that name for the next start.
        String previousKey = this.sessionInfo.takeSessionKey(currentNetworkName);
        if (previousKey != null) {
            sendSessionKey(previousKey);
        }

        this.sessionInfo.saveSessionKey(session.getSessionToken(), currentNetworkName);

        if (params.has("sessionUrl")) {
            session.setSessionUrl(params.getString("sessionUrl"));
        }

        // The server can override the background timeout used by startBackgroundTimer and
        // checkInactivity.
        if (params.has("backgroundTimeUntilStopSession")) {
            session.setTimeoutMillis(params.getInt("backgroundTimeUntilStopSession"));
        }

        dispatcher.onSessionStarted(context, params);
        installHooks();

        // Every listener hears both the session URL and that no auto-update is available.
        for (SessionStateListener listener : sessionStateListeners) {
            listener.onSessionStarted(getSessionUrl());
            listener.onNoAutoUpdateAvailable();
        }
    }

    /**
     * Shows the update dialog over the current activity and stores the running version code, so a
     * later successful start can tell that an update was installed. Listeners are then given the
     * new version.
     */
    private void handleBuildExpired(JSONObject response) {
        updateDialog.setResponse(response);
        updateDialog.show(applicationLifecycle.getCurrentActivity(), applicationLifecycle.isAppInBackground());

        SessionInfo.setUpdateVersionCode(context, AppInfo.getVersionCode(context));

        for (SessionStateListener listener : sessionStateListeners) {
            listener.onAutoUpdateAvailable(updateDialog.getNewVersion());
        }
    }

    /**
     * The endpoint is required and the expiration date is optional (null when absent). Both are
     * persisted, then read back through getStoredEndpoint, so the new endpoint also survives a
     * restart of the app.
     */
    private void handleSessionRedirect(JSONObject params) throws JSONException {
        String newEndpoint = params.getString(ResponseKeys.ENDPOINT);
        String expirationDate = params.optString(ResponseKeys.REDIRECT_EXPIRATION, null);

        this.storeEndpoint(context, newEndpoint, expirationDate);

        // setServerEndpoint normalizes the stored value and rebuilds httpClient before the new
        // start request goes out.
        this.setServerEndpoint(this.getStoredEndpoint(context, endpoint));
        this.startSessionWithContext(context);
    }

    private void logInvalidTokenError() {
        Log.e(Config.TAG, "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.sdk-vendor.example/settings/#app-token and referer to the documentation for more information");
    }

    /**
     * Code 107 returns before listeners are told. Code 101
     * skips onNoAutoUpdateAvailable because handleBuildExpired sends onAutoUpdateAvailable
     * instead.
     */
    private void handleSessionFailed(JSONObject params) throws JSONException {
        int failCode = params.getInt("code");
        if (failCode == 107) {
            logInvalidTokenError();
            return;
        }

        canStartSession = true;

        for (SessionStateListener listener : sessionStateListeners) {
            listener.onSessionFailed();
        }

        if (failCode != 101) {
            for (SessionStateListener listener : sessionStateListeners) {
                listener.onNoAutoUpdateAvailable();
            }
        }

        if (failCode == 101) {
            Log.d(Config.TAG, "Build expired and this is non-production sdk");
            handleBuildExpired(params);
        } else if (failCode == 122) {
            handleSessionRedirect(params);
        } else {
            // Any other code still stores the answer and applies its options, so the feedback form
            // is rebuilt with server settings even without a session.
            sessionInfo = new SessionInfo(context, params, endpoint);
            applyOptions(this.sessionInfo.getOptions());
            reinitFeedbackForm();
            logVerbose("Start session fail (code: " + failCode + ")");
        }
    }

    /**
     * Invalid JSON, a missing status key or any exception from the handlers is caught and logged,
     * so nothing thrown here reaches the HTTP callback.
     */
    private void onSessionResponse(String response) {
        // the response carries session credentials, so its content is not logged
        logVerbose("Received session start response");
        try {
            JSONObject responseObject = new JSONObject(response);
            String status = responseObject.getString("status");

            if (status == null) {
                Log.e(Config.TAG, "Couldn't parse status from response");
                return;
            }

            // A status other than ok or fail is only logged, and the session stays unstarted.
            if (status.equals("ok")) {
                handleSessionStarted(responseObject);
            } else if (status.equals("fail")) {
                handleSessionFailed(responseObject);
            } else {
                logVerbose("Failed to start session with json response " + response);
            }
        } catch (Throwable t) {
            logError("Exception during session start", t);
        }
    }

    /**
     * Splits the comma-separated options and parses them with sdkConfig, then gives the same
     * Options to the queue and the session. Null parses as no entries, while "" splits into one
     * empty entry and "a,b" into two.
     */
    private void applyOptions(String remoteOptions) {
        String[] csvOptions = remoteOptions != null ? remoteOptions.split(",") : new String[0];
        this.options = new OptionsParser(sdkConfig).parse(csvOptions);
        eventQueue.setOptions(this.options);
        session.setOptions(this.options);
    }

    /**
     * Called only from handleSessionStarted. Periodic work is scheduled on the session's Timer,
     * and most tasks are added as muteable and quittable on the session so that mute and stop
     * reach them. Sensors instead go into sensorScheduler, which was registered in
     * startNewSession.
     */
    private void installHooks() {
        logVerbose("Installing hooks");

        Timer timer = session.getTimer();
        if (timer == null) {
            logVerbose("Can't install hooks, there is no valid session");
            return;
        }

        // startNewSession installed the crash handler with a path built without a token; now that
        // the token is known, crashes are written to this session's path.
        CrashHandler.setCrashLocation(CrashPaths.getCrashPath(environment.getFilesDir(), session.getSessionToken()), session.getSessionToken());

        if (options.isLogcatEnabled()) {
            LogReader reader;
            // A readable /dev/log/main selects the file reader; otherwise a logcat reader is
            // started with the arguments from options.
            if (hasLogcatDevice()) {
                reader = new FileLogReader(logSink);
            } else {
                reader = new LogcatReader(logSink, options.getLogcatArguments());
            }
            logReader = reader;
            reader.start();

            session.addMuteable(logReader);
            session.addQuittable(logReader);
        }

        if (options.isCpuEnabled()) {
            CpuPerformanceSensor cpuSensor = new CpuPerformanceSensor(this.eventQueue);
            // sensorScheduler was created for this session in startNewSession, before the start
            // request went out.
            sensorScheduler.addSensor(cpuSensor);
        }

        if (options.isNetworkEnabled()) {
            networkSensor = new NetworkThroughputSensor(this.eventQueue);
            sensorScheduler.addSensor(networkSensor);
        }

        if (options.isMemoryEnabled()) {
            MemoryUsageSensor memorySensor = new MemoryUsageSensor(this.eventQueue, this.deviceState.activityManager);
            sensorScheduler.addSensor(memorySensor);
        }

        if (options.isPhoneSignalEnabled()) {
            // Without the permission, the sensor is skipped and a missing-permission meta event is
            // recorded instead.
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                PhoneSignalSensor phoneSensor = new PhoneSignalSensor(this.eventQueue, this.deviceState.telephonyManager);
                sensorScheduler.addSensor(phoneSensor);
                session.addQuittable(phoneSensor);
            } else {
                this.eventQueue.addMetaEvent(Event.META_TYPE_MISSING_PERMISSION_READ_PHONE_STATE);
            }
        }

        // Rebuilds the feedback form now that server options are applied.
        reinitFeedbackForm();

        if (options.isWifiEnabled()) {
            if (hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                WifiSensor wifiSensor = new WifiSensor(this.eventQueue, NetworkState.current());
                sensorScheduler.addSensor(wifiSensor);
            } else {
                this.eventQueue.addMetaEvent(Event.META_TYPE_MISSING_PERMISSION_ACCESS_WIFI_STATE);
            }
        }

        if (options.isAnrEnabled()) {
            AnrSensor.AnrSensorStateProvider stateProvider = new AnrSensor.AnrSensorStateProvider() {
                @Override
                public boolean hasAppCrashed() {
                    return environment.hasAppCrashed();
                }

                @Override
                public long getSessionStartTime() {
                    return environment.getSessionStartTime();
                }
            };

            AnrSensor anrSensor = new AnrSensor(this.eventQueue, stateProvider);
            sensorScheduler.addSensor(anrSensor);
        }

        // The disk usage and network state sensors are added whatever the options say.
        DiskUsageSensor diskUsageSensor = new DiskUsageSensor(this.eventQueue);
        sensorScheduler.addSensor(diskUsageSensor);

        NetworkStateSensor networkStateSensor = new NetworkStateSensor(this.eventQueue, this.deviceState.connectivityManager);
        sensorScheduler.addSensor(networkStateSensor);

        // Runs the scheduler at once and then every 1000 ms for the life of the session timer.
        timer.schedule(sensorScheduler, 0L, 1000L);

        if (options.isTouchTrackingEnabled()) {
            TouchListenerTask touchListenerTask = new TouchListenerTask(session, eventQueue, options, viewRedactor);
            session.addQuittable(touchListenerTask);
            session.addMuteable(touchListenerTask);
            timer.schedule(touchListenerTask, 0L, 1000L);
        }

        if (options.isAdditionalSensorEnabled()) {
            AdditionalSensorTask additionalSensorTask = new AdditionalSensorTask(this.eventQueue);
            session.addQuittable(additionalSensorTask);
            session.addMuteable(additionalSensorTask);
            timer.schedule(additionalSensorTask, 0L, 1000L);
        }

        ConditionalFlushTask flushTask = new ConditionalFlushTask(this.eventQueue);
        session.addQuittable(flushTask);
        session.addMuteable(flushTask);
        timer.schedule(flushTask, 0L, 1000L);

        HeartbeatTask heartbeatTask = new HeartbeatTask(this.eventQueue);
        // Heartbeat every 60000 ms, that is once a minute, starting immediately.
        timer.schedule(heartbeatTask, 0L, 60 * 1000L);
        session.addMuteable(heartbeatTask);
        session.addQuittable(heartbeatTask);

        if (sdkConfig.getBoolean("enableCrashReporter", true)) {
            // One-shot crash report task 5000 ms after hooks are installed. The option defaults to
            // true when sdkConfig has no value for it.
            timer.schedule(new CrashReportTask(this, this.environment), 5000L);
        }

        if (options.isVideoEnabled()) {
            // Under the session lock, so stopSession cannot drop screenshotTask while the old task
            // is quit and the new one is configured.
            synchronized (this.session) {
                if (screenshotTask != null) {
                    screenshotTask.quit();
                }

                screenshotTask = new ScreenshotTask(this.eventQueue, options, environment, applicationLifecycle, new ScreenshotTask.Listener() {
                    @Override
                    public void onDataUnavailable() {
                        notifyDataUnavailable();
                    }

                    @Override
                    public void onScreenshotTooSlow(long timeTaken) {
                        Log.d(Config.TAG, "Screenshot took " + timeTaken + " Millis, ScreenshotTask is aborted!");
                        // The task quits itself for the rest of the session, and an abort meta
                        // event records why screenshots stop.
                        screenshotTask.quit();
                        eventQueue.addMetaEvent(Event.META_TYPE_SCREENSHOT_TASK_ABORTED);
                    }

                    @Override
                    public void onScreenshotSent(int size) {
                        if (networkSensor != null) {
                            // Sent screenshot bytes are added to the throughput sensor as outgoing
                            // overhead, with zero received bytes.
                            networkSensor.addOverheadRxTx(0L, size);
                        }

                        notifyDataAvailable();
                    }
                });

                session.addQuittable(screenshotTask);
                screenshotTask.setEncryptor(encryptor);
                if (screenshotHook != null) {
                    screenshotTask.setHook(screenshotHook);
                }

                if (hiddenRectsProvider != null) {
                    screenshotTask.setHiddenRectsProvider(hiddenRectsProvider);
                }

                // A capture every 250 ms, up to four per second.
                timer.schedule(screenshotTask, 0L, 250L);
            }
        } else {
            // With video off there is no task, so the hook is handed to the static handler
            // instead.
            ScreenshotTask.handleHook(screenshotHook);
        }

        this.appLifecycleMonitor.attach(context, this.eventQueue);
        this.appLifecycleMonitor.sendInitialState(context, this.eventQueue);

        // An existing prompt is redisplayed for the new session; otherwise a fresh prompt is shown
        // only when canTakeScreenshot holds.
        if (feedbackPrompt != null) {
            feedbackPrompt.redisplay();
        } else if (canTakeScreenshot()) {
            Activity activity = ViewUtils.getCurrentActivity();
            Prompts.show(activity, Prompts.Type.BLINKING_DOT, new FeedbackPromptCallback((ActivityLifecycleTracker) lifecycleListener, activity));
        }

        startSessionLengthTask(timer);

        // Sessions started after inactivity rely on this unmute, since checkInactivity skips its
        // own on that path.
        unmuteSession();
    }

    /**
     * A maximum length of -1 means no limit, so no task is made. Otherwise any previous task is
     * quit and a new one starts on the session timer, and its limit callback stops the session.
     */
    private void startSessionLengthTask(Timer timer) {
        if (this.options.getMaxSessionLength() != -1L) {
            if (sessionLengthTask != null) {
                sessionLengthTask.quit();
            }

            sessionLengthTask = new SessionLengthTask(this.eventQueue, this.options, timer,
                    this.sessionStateListeners, new SessionLengthTask.Callback() {
                @Override
                public void onLimitReached() {
                    stopSession();
                }
            });

            sessionLengthTask.start();
        }
    }

    private boolean hasPermission(Context context, String permission) {
        // A null context counts as a missing permission, so the caller records a
        // missing-permission meta event.
        if (context == null) {
            logVerbose("Can't check if " + permission + " exist, context is null");
            return false;
        }

        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Acts only on a change: an active session that goes from unavailable to available adds one
     * availability event and flushes the queue. Repeated calls add nothing.
     */
    private void notifyDataAvailable() {
        if (!environment.isSessionActive() || session.isDataAvailable()) {
            return;
        }

        session.setDataAvailable(true);
        HashMap map = new HashMap<>(2);
        map.put("data", "true");
        Event event = new Event(Event.EVENT_TYPE_NETWORK_AVAILABILITY, map);
        eventQueue.add(event);
        Log.d(Config.TAG, "Data network is available again");
        eventQueue.flush();
    }

    /**
     * The mirror of notifyDataAvailable for a change to unavailable; it queues the event but does
     * not flush.
     */
    private void notifyDataUnavailable() {
        if (!environment.isSessionActive() || !session.isDataAvailable()) {
            return;
        }

        session.setDataAvailable(false);
        HashMap map = new HashMap<>(2);
        map.put("data", "false");
        Event event = new Event(Event.EVENT_TYPE_NETWORK_AVAILABILITY, map);
        eventQueue.add(event);
        Log.d(Config.TAG, "Data network is unavailable");
    }

    /**
     * Logs the warning on every call before checking anything. It throws NullPointerException for
     * a null context or token and InvalidParameterException for a token different from one already
     * set; passing the same token again is accepted.
     */
    private void validateAppToken(Context context, String appToken) {
        final String MAVEN_DEBUG_MESSAGE =
                "Please update your Gradle to use maven.sdk-vendor.example - for more information please read https://docs.sdk-vendor" +
                        ".example/FAQ/Migrate_from_Bintray.html";

        Log.w(Config.TAG, MAVEN_DEBUG_MESSAGE);

        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }

        if (appToken == null) {
            throw new NullPointerException("App token cannot be null.");
        }

        if (this.appToken != null && !appToken.equals(this.appToken)) {
            throw new InvalidParameterException("Given app token conflicts with previously provided one.");
        }
    }

    static void logVerbose(String message) {
        Log.v(Config.TAG, message);
    }

    private static void logError(String error, Throwable throwable) {
        Log.e(Config.TAG, error, throwable);
    }

    private static boolean hasLogcatDevice() {
        File file = new File("/dev/log/main");
        return file.exists();
    }

    /**
     * A bare host name h gains an https scheme, then a trailing slash, then services/, ending as h
     * with https in front and /services/ behind. An input that already ends in /services/ only has
     * its scheme adjusted.
     */
    private String normalizeEndpoint(String endpoint) {
        if (endpoint.contains("http://")) {
            endpoint = endpoint.replace("http", "https");
        } else if (!endpoint.contains("https")) {
            endpoint = "https://" + endpoint;
        }

        if (!endpoint.endsWith("/")) {
            endpoint += "/";
        }

        if (!endpoint.endsWith("/services/")) {
            endpoint = endpoint + "services/";
        }

        return endpoint;
    }

    @Override
    public void setServerEndpoint(String appEndpoint) {
        // Every later request uses the rebuilt client; an HTTP callback that was already sent
        // keeps the old one.
        endpoint = normalizeEndpoint(appEndpoint);
        httpClient = httpFactory.create(endpoint);
    }

    @Override
    public void begin(Context context, String token) {
        beginWithOptions(context, token, null);
    }

    @Override
    public void beginWithOptions(Context context, String token, Map<String, String> options) {
        // beginSession returns false when the start must not happen, and then no start request is
        // sent.
        if (beginSession(context, token, options)) {
            startNewSession(context, null, false);
        }
    }

    /**
     * The meta event is added only for an active session. Until resume clears paused,
     * checkInactivity returns at once, so returning to the foreground neither unmutes nor
     * restarts.
     */
    @Override
    public void pause() {
        if (environment.isSessionActive()) {
            eventQueue.addMetaEvent(34);
        }

        this.paused = true;
        muteSession();
        pauseCapturing();
    }

    /**
     * checkInactivity runs before the resume meta event, so a session that timed out while paused
     * may be replaced first. The event is added only if a session is active afterwards.
     */
    @Override
    public void resume() {
        this.paused = false;
        checkInactivity();

        if (environment.isSessionActive()) {
            eventQueue.addMetaEvent(35);
        }
    }

    /**
     * The stop meta event is added before stopSession, so it goes into the session that is ending.
     */
    @Override
    public void stop() {
        if (environment.isSessionActive()) {
            eventQueue.addMetaEvent(Event.META_TYPE_SESSION_STOPPED_PROGRAMMATICALLY);
        }

        stopSession();
    }

    /**
     * Added whether or not a session is active.
     */
    @Override
    public void addCheckpoint(String screenName) {
        HashMap map = new HashMap<>(1);
        map.put("name", screenName);
        Event event = new Event(Event.EVENT_TYPE_CHECKPOINT, map);
        eventQueue.add(event);
    }

    @Override
    public void setUserId(String userId) {
        userAttributes.setUserId(userId);
    }

    @Override
    public boolean setAttribute(String key, String value) {
        return userAttributes.setAttribute(key, value);
    }

    @Override
    public void identify(String userId, Map<String, Object> attributes) {
        userAttributes.identify(userId, attributes);
    }

    @Override
    public String getSessionUrl() {
        return environment.getSessionUrl();
    }

    /**
     * Lines from log() are level V and stamped with the current time. They pass through the same
     * sink as logcat lines, including the secure view id tag, and any failure is swallowed.
     */
    @Override
    public void log(String tag, String message) {
        String level = "V";
        try {
            logSink.onLogLine(System.currentTimeMillis(), level, tag, message);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void logThrowable(Throwable exception) {
        dispatcher.logThrowable(exception);
    }

    @Override
    public void reportMessage(String message) {
        dispatcher.reportMessage(message);
    }

    @Override
    public void hideViewsMatching(String screenName) {
        viewRedactor.hideViewsMatching(screenName);
    }

    @Override
    public void hideView(View view) {
        // The screenshot task is refreshed only when hideView returns true.
        if (viewRedactor.hideView(view)) {
            if (screenshotTask != null) {
                screenshotTask.onHiddenViewsChanged();
            }
        }
    }

    @Override
    public void hideViewId(Integer id) {
        if (viewRedactor.hideViewId(id)) {
            if (screenshotTask != null) {
                screenshotTask.onHiddenViewsChanged();
            }
        }
    }

    /**
     * Without a running screenshot task, the bitmap goes to the static handler instead.
     */
    @Override
    public void addScreenshotBitmap(Bitmap bitmap) {
        if (screenshotTask != null) {
            screenshotTask.addBitmap(bitmap);
        } else {
            ScreenshotTask.handleBitmap(bitmap);
        }
    }

    @Override
    public void setScreenshotHook(Runnable hook) {
        // Stored for tasks created later and also applied to a running one.
        screenshotHook = hook;
        if (screenshotTask != null) {
            screenshotTask.setHook(hook);
        }
    }

    @Override
    public void setHiddenRectsProvider(Consumer<Consumer<Rect[]>> provider) {
        // Stored for tasks created later and also applied to a running one.
        hiddenRectsProvider = provider;
        if (screenshotTask != null) {
            screenshotTask.setHiddenRectsProvider(provider);
        }
    }

    @Override
    public void addAudioSample(AudioSample sample) {
        if (this.audioRecorder != null) {
            audioRecorder.addSample(sample);
        }
    }

    @Override
    public void addNetworkEvent(URI uri, String httpMethod, int responseCode, long startTime, long endTime, long uploadSize, long downloadSize, String errorMessage) {
        addNetworkEventWithContent(uri, httpMethod, responseCode, startTime, endTime, uploadSize, downloadSize, errorMessage, null, null, null, null);
    }

    /**
     * Dropped unless a session is active. errorCode is always "-1". The event time is whole
     * seconds from the session start by long division: a request starting 1500 ms after the
     * session began gets 1, and 999 ms gets 0.
     */
    @Override
    public void addNetworkEventWithContent(URI uri, String httpMethod, int responseCode, long startTime, long endTime, long uploadSize, long downloadSize, String errorMessage, String requestHeaders, byte[] requestBody, String responseHeaders, byte[] responseBody) {
        if (!environment.isSessionActive()) {
            Log.d(Config.TAG, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }

        Map map = new HashMap<>(16);
        map.put("errorCode", "-1");
        map.put("errorMessage", errorMessage);
        map.put("host", uri.getHost());
        map.put("method", httpMethod);
        map.put("received", String.valueOf(downloadSize));
        map.put("responseCode", String.valueOf(responseCode));
        map.put("responseTime", String.valueOf(endTime - startTime));
        map.put("sent", String.valueOf(uploadSize));
        map.put("url", uri.toString());

        // Content is added only when the option allows it, each part separately under
        // MAX_CONTENT_SIZE; bodies are Base64 without line breaks.
        if (environment.getOptions().isNetworkContentEnabled()) {
            if (requestHeaders != null && requestHeaders.length() < MAX_CONTENT_SIZE) {
                map.put("requestHeaders", requestHeaders);
            }

            if (requestBody != null && requestBody.length < MAX_CONTENT_SIZE) {
                map.put("requestBody", Base64.encodeToString(requestBody, Base64.NO_WRAP));
            }

            if (responseHeaders != null && responseHeaders.length() < MAX_CONTENT_SIZE) {
                map.put("responseHeaders", responseHeaders);
            }

            if (responseBody != null && responseBody.length < MAX_CONTENT_SIZE) {
                map.put("responseBody", Base64.encodeToString(responseBody, Base64.NO_WRAP));
            }
        }

        Event event = new Event(Event.EVENT_TYPE_NETWORK_REQUESTS, map);
        long sessionTimeStamp = session.getStartTimeMillis();
        long eventTimeStamp = (startTime - sessionTimeStamp) / 1000L;
        event.setEventTime(eventTimeStamp);
        eventQueue.add(event);
    }

    @Override
    public void showFeedbackForm() {
        openFeedbackForm(false, null);
    }

    @Override
    public void showFeedbackFormWithScreenshot(Bitmap image) {
        openFeedbackForm(true, image);
    }

    /**
     * Asks for a screenshot but passes no image, leaving the capture to the form.
     */
    public void showFeedbackFormWithCapture() {
        openFeedbackForm(true, null);
    }

    @Override
    public void showFeedbackFormWithToken(Context context, String appToken, boolean withScreenshot) {
        openFeedbackFormWithToken(context, appToken, withScreenshot, null);
    }

    @Override
    public void showFeedbackFormWithTokenAndScreenshot(Context context, String appToken, Bitmap image) {
        openFeedbackFormWithToken(context, appToken, true, image);
    }

    /**
     * Same setup as openFeedbackFormWithToken, without creating or showing the form.
     */
    @Override
    public void initFeedback(Context context, String token) {
        validateAppToken(context, token);
        this.appToken = token;
        registerLifecycleCallbacks(context);
        this.context = context.getApplicationContext();

        if (deviceState == null) {
            deviceState = new DeviceState(this.context);
        }

        if (options == null) {
            applyOptions("");
        }

        PendingUploads.uploadAll(environment.getFilesDir(), httpClient);
    }

    /**
     * The form is always rebuilt first; enable and shake detection are called only when the
     * rebuilt form is not already enabled.
     */
    @Override
    public void installFeedbackForm(Context context, String token) {
        initFeedback(context, token);
        reinitFeedbackForm();

        if (!feedbackController.isEnabled()) {
            feedbackController.enable();
            feedbackController.startShakeDetection();
        }
    }

    /**
     * Disables the form and stops shake detection but keeps the instance, so a later
     * installFeedbackForm rebuilds from it.
     */
    @Override
    public void uninstallFeedbackForm() {
        if (feedbackController != null) {
            feedbackController.disable();
            pauseFeedbackForm();
        }
    }

    @Override
    public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
        // Stored for forms created later and applied to the current one.
        this.feedbackOptions = feedbackOptions;
        if (feedbackController != null) {
            feedbackController.setOptions(feedbackOptions);
        }
    }

    @Override
    public void setFeedbackVerifier(FeedbackVerifier verifier) {
        // Stored for forms created later and applied to the current one.
        this.feedbackVerifier = verifier;
        if (feedbackController != null) {
            feedbackController.setVerifier(verifier);
        }
    }

    @Override
    public void attachFile(File file) {
        dispatcher.attachFile(file);
    }

    @Override
    public void addSessionStateListener(SessionStateListener listener) {
        // Adding the same listener again is ignored, so it is notified once per event.
        if (!sessionStateListeners.contains(listener)) {
            sessionStateListeners.add(listener);
        }
    }

    /**
     * Accepted once; any later call is ignored and logged. A random 32-byte AES key and 16-byte IV
     * are made, wrapped with the RSA public key, and sent as a meta event. If the key cannot be
     * parsed or used, a NoEncryptor is installed and a bad-key meta event is queued.
     */
    @Override
    public void setPublicKey(String publicKey) {
        if (this.encryptor != null) {
            log(Config.TAG, "Cannot call setPublicKey() twice. Request ignored.");
            Log.e(Config.TAG, "Cannot call setPublicKey() twice. Request ignored.");
            return;
        }

        RandomBytes random = new RandomBytes();
        final byte[] aesKey = random.next(32);
        final byte[] aesIV = random.next(16);

        try {
            final RsaEncryptor rsa = new RsaEncryptor(publicKey);

            pendingPublicKeyTask = new Runnable() {
                // hashCode of the Session the key was last sent for; 0 before the first send.
                private int lastHash = 0;

                @Override
                public void run() {
                    try {
                        // the key is sent once for every new session
                        if (session.getStartTimeMillis() != 0L && lastHash == session.hashCode()) {
                            return;
                        }

                        lastHash = session.hashCode();
                        HashMap payload = new HashMap<>(4);
                        payload.put("type", Event.META_TYPE_AES_KEY);
                        payload.put("version", 1);
                        // Key and IV are turned into Base64 text and UTF-8 bytes before RSA
                        // encryption.
                        payload.put("aesKey", rsa.encryptWithPublicKey(Base64.encodeToString(aesKey, Base64.NO_WRAP).getBytes("UTF-8")));
                        payload.put("aesIv", rsa.encryptWithPublicKey(Base64.encodeToString(aesIV, Base64.NO_WRAP).getBytes("UTF-8")));
                        eventQueue.add(new Event(Event.EVENT_TYPE_META, payload));
                    } catch (Exception e) {
                        log(Config.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
                        Log.e(Config.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
                        eventQueue.add(new MetaEvent(Event.META_TYPE_BAD_ENCRYPTION_KEY));
                        encryptor = new NoEncryptor();
                    }
                }
            };

            // Runs once now and then again from startNewSession and restartSession.
            pendingPublicKeyTask.run();

            // The task installs NoEncryptor when it could not send the key.
            if (encryptor == null) {
                encryptor = new AesEncryptor(aesKey, aesIV, false);
            }

        } catch (Exception e) {
            log(Config.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            Log.e(Config.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            eventQueue.add(new MetaEvent(Event.META_TYPE_BAD_ENCRYPTION_KEY));
            encryptor = new NoEncryptor();
        }
    }

    /**
     * Ignored before setPublicKey, and does nothing when the encryptor has no policy.
     */
    @Override
    public void setEncryptionPolicy(boolean encryptData, boolean encryptLocation) {
        Encryptor current = this.encryptor;
        if (current == null) {
            log(Config.TAG, "Cannot call setEncryptionPolicy() before setting a public key. Request ignored.");
            Log.e(Config.TAG, "Cannot call setEncryptionPolicy() before setting a public key. Request ignored.");
            return;
        }

        if (current.getPolicy() != null) {
            encryptor.getPolicy().setEncryptData(encryptData);
            encryptor.getPolicy().setEncryptLocation(encryptLocation);
        }
    }

    /**
     * Reads keys at even indexes and values after them. A non-string key and a final key with no
     * value are skipped, a null value becomes the text "null", and a repeated key keeps its last
     * value. Example: ("a", 1, 2, "x", "b") gives only a mapped to "1".
     */
    private Map<String, String> pairsToMap(Object[] keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i] instanceof String && i + 1 < keysAndValues.length) {
                String value = (keysAndValues[i + 1] != null) ? keysAndValues[i + 1].toString() : "null";
                map.put((String) keysAndValues[i], value);
            }
        }

        return map;
    }

    @Override
    public void addEvent(String eventName) {
        customEventLogger.add(eventName);
    }

    @Override
    public void addEventWithValues(String eventName, Object... payload) {
        Map<String, String> map = pairsToMap(payload);
        customEventLogger.addWithAttributes(eventName, map);
    }

    @Override
    public void addEventWithMap(String eventName, Map<String, String> payload) {
        customEventLogger.addWithAttributes(eventName, payload);
    }

    /**
     * A null options object gives an empty attribute map; booleans are stored as the text true or
     * false.
     */
    @Override
    public void addFeedbackOptionsEvent(String eventName, FeedbackOptions feedbackOptions) {
        Map<String, String> map = new HashMap<>();
        if (feedbackOptions != null) {
            map.put("browserUrl", feedbackOptions.getBrowserUrl());
            map.put("defaultText", feedbackOptions.getDefaultText());
            map.put("isEmailFieldVisible", "" + feedbackOptions.isEmailFieldVisible());
            map.put("isEmailMandatory", "" + feedbackOptions.isEmailMandatory());
            map.put("isTakeScreenshotButtonVisible", "" + feedbackOptions.isTakeScreenshotButtonVisible());
            map.put("isTakeRecordingButtonVisible", "" + feedbackOptions.isTakeRecordingButtonVisible());
        }
        customEventLogger.addWithAttributes(eventName, map);
    }

    @Override
    public boolean didLastSessionCrash(Context context) {
        return crashState.didLastSessionCrash(context);
    }

    @Override
    public void enableCrashReporter() {
        sdkConfig.enableCrashReporter();
    }

    @Override
    public void disableCrashReporter() {
        sdkConfig.disableCrashReporter();
    }

    @Override
    public void disableMetric(String metric) {
        sdkConfig.disableMetric(metric);
    }

    @Override
    public void enableMetric(String metric) {
        sdkConfig.enableMetric(metric);
    }

    /**
     * Only the policy is used; quality and fps are ignored.
     */
    @Override
    @Deprecated
    public void enableVideoWithQuality(String policy, String quality, float fps) {
        sdkConfig.enableVideo(policy);
    }

    @Override
    public void enableLogcat() {
        sdkConfig.enableMetric("logcat");
    }

    @Override
    public void disableLogcat() {
        sdkConfig.disableMetric("logcat");
    }

    @Override
    public void enableVideo(String policy) {
        sdkConfig.enableVideo(policy);
    }

    @Override
    public void disableVideo() {
        sdkConfig.disableVideo();
    }

    @Override
    public void enableFeedbackForm(String method) {
        sdkConfig.enableFeedbackForm(method);
    }

    @Override
    public void disableFeedbackForm() {
        sdkConfig.disableFeedbackForm();
    }

    @Override
    public void setMaxSessionLength(float maxLength) {
        sdkConfig.setMaxSessionLength(maxLength);
    }

    @Override
    public void disableAutoUpdate() {
        sdkConfig.disableAutoUpdate();
    }

    /**
     * A null context is only logged here, unlike validateAppToken. A one-off client on the stored
     * endpoint is used, so endpoint and httpClient stay as they are, and deviceState is rebuilt on
     * every call.
     */
    @Override
    public void checkDistributionStatus(Context context, String appToken, DistributionStatusListener listener) {
        if (context == null) {
            Log.e(Config.TAG, "Context cannot be null");
            return;
        }

        this.context = context.getApplicationContext();
        deviceState = new DeviceState(this.context);

        final String endpoint = getStoredEndpoint(context, this.endpoint);
        final ApiClient client = httpFactory.create(endpoint);
        new DistributionChecker(this.environment, client).check(appToken, listener);
    }

    @Override
    public void setLogEventFilter(LogEventFilter eventFilter) {
        logEventFilter = eventFilter;
    }

    /**
     * A name equal to the current one adds nothing: setting A, A, then B queues two events.
     */
    @Override
    public void setScreenName(String screenName) {
        if (currentScreenName == null || !currentScreenName.equals(screenName)) {
            currentScreenName = screenName;
            HashMap map = new HashMap<>(2);
            map.put("name", currentScreenName);
            Event event = new Event(Event.EVENT_TYPE_FOREGROUND_ACTIVITY, map);
            eventQueue.add(event);
        }
    }

    /**
     * Only while a session is active. Invalid metadata is logged as a warning and the interaction
     * is dropped.
     */
    @Override
    public void addUserInteraction(UserInteractionKind type, String source, Map<String, String> args) {
        if (session.isActive()) {
            try {
                eventQueue.add(new UserInteractionEvent(type, source, args));
            } catch (UserInteractionEvent.InvalidMetaDataException e) {
                Log.w(Config.TAG, (e.getMessage() != null ? e.getMessage() : "Cannot add user interaction. Added info contains unsupported meta data."));
            }
        }
    }

    @Override
    public void takeScreenshot() {
        // Does nothing without an active session.
        if (environment.isSessionActive()) {
            ScreenshotTask.takeScreenshot(environment, applicationLifecycle);
        }
    }

    /**
     * Works without a session: it does the same context, device state and option setup as the
     * feedback entry points. The listener gets null when no activity is found, and exceptions
     * thrown by the listener are logged.
     */
    @Override
    public void takeScreenshotWithListener(Context context, TakeScreenshotListener listener) {
        if (listener == null) {
            throw new NullPointerException("Cannot take a screenshot without a listener.");
        }

        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }

        registerLifecycleCallbacks(context);

        this.context = context.getApplicationContext();
        if (deviceState == null) {
            deviceState = new DeviceState(this.context);
        }

        if (options == null) {
            applyOptions("");
        }

        ScreenshotTask.captureScreenshot(environment, applicationLifecycle, new ScreenshotCallback() {
            @Override
            public void onScreenshot(Screenshot screenshot) {
                try {
                    if (screenshot != null) {
                        listener.onScreenshotTaken(screenshot.getBitmap());
                    } else {
                        Log.w(Config.TAG, "LanviZa could not detect an activity, the Bitmap is null.");
                        listener.onScreenshotTaken(null);
                    }
                } catch (Throwable error) {
                    Log.e(Config.TAG, "Encountered exception after taking screenshot", error);
                }
            }
        });
    }

    @Override
    public void sendUserFeedback(String feedback) {
        sendUserFeedbackWithScreenshot(feedback, null);
    }

    /**
     * Duration is in seconds with a fraction: 90500 ms since session start gives 90.5, and it is 0
     * without a session. Feedback goes under the session token when there is one and under the app
     * token otherwise.
     */
    @Override
    public void sendUserFeedbackWithScreenshot(String feedback, Bitmap image) {
        float duration = 0;
        if (environment.isSessionActive()) {
            duration = (float) (System.currentTimeMillis() - environment.getSession().getStartTimeMillis()) / 1000;
        }

        RequestParams params = new RequestParams(getSessionParams());

        params.put(ApiParams.C_FEEDBACK, feedback);
        params.put(ApiParams.C_DURATION, String.valueOf(duration));
        params.put(ApiParams.C_USER, new JSONObject(userAttributes.getAttributes()).toString());

        byte[] imageData;
        // The screenshot is attached only when the bitmap converts to bytes; otherwise the
        // feedback is sent without it.
        if (image != null && (imageData = BitmapUtils.toBytes(image)) != null) {
            params.putStream(ApiParams.C_SCREENSHOT, new ByteArrayInputStream(imageData));
        }

        boolean hasSessionToken = environment.isSessionActive() && (environment.getSession().getSessionToken() != null);

        if (hasSessionToken) {
            params.put(ApiParams.C_SESSION_TOKEN, environment.getSession().getSessionToken());
            httpClient.addUserFeedback(params, new NamedCallback("addUserFeedback"));
        } else {
            params.put(ApiParams.C_APP_TOKEN, appToken);
            httpClient.addAnonymousUserFeedback(params, new NamedCallback("addAnonymousUserFeedback"));
        }

        // Pending uploads are retried after each feedback send.
        PendingUploads.uploadAll(environment.getFilesDir(), httpClient);
    }

    @Override
    public void sendUserFeedbackWithToken(Context context, String token, String feedback) {
        sendUserFeedbackWithTokenAndScreenshot(context, token, feedback, null);
    }

    /**
     * Unlike openFeedbackFormWithToken, this registers no lifecycle callbacks.
     */
    @Override
    public void sendUserFeedbackWithTokenAndScreenshot(Context context, String token, String feedback, Bitmap screenshot) {
        validateAppToken(context, token);

        this.appToken = token;
        this.context = context.getApplicationContext();
        if (deviceState == null) {
            deviceState = new DeviceState(this.context);
        }
        sendUserFeedbackWithScreenshot(feedback, screenshot);
    }

    @Override
    public void updateLocation(Location location) {
        // Ignored until startNewSession has created the location sensor, and again after
        // stopSession drops it.
        if (locationSensor != null) {
            locationSensor.onLocation(location);
        }
    }

    void startSessionWithContext(Context context) {
        startNewSession(context, null, false);
    }

    /**
     * Sets up everything that does not need the server answer: crash handling, pending crash and
     * upload sends, device and network state, the per-session scheduler and location sensor,
     * cached options, a new feedback form and fresh SessionParams. It then sends the start
     * request, whose callback reopens the gate.
     */
    void startNewSession(Context context, String previousSessionUrl, boolean force) {
        if (!canStartSession) {
            logVerbose("Can't call more than 1 startSession in parallel");
            return;
        }

        logVerbose("Using LanviZa server endpoint: " + endpoint);

        canStartSession = false;
        logVerbose("Starting new session, " + this.toString() + ", previous session url = " + previousSessionUrl + ". " + "1.12.27");

        // The session is prepared before the custom event logger and modules are attached to the
        // queue.
        session.prepare();

        customEventLogger.attach(eventQueue);

        this.context = context.getApplicationContext();
        dispatcher.onSessionStarting(this.context);

        if (previousSessionUrl != null) {
            eventQueue.addMetaEvent(Event.META_TYPE_NEW_SESSION_APP_RESUMED_FROM_BACKGROUND, "previousSessionUrl", previousSessionUrl);
        }

        // The first screen name is the class name of the given context.
        setScreenName(context.getClass().getName());

        if (sdkConfig.getBoolean("enableCrashReporter", true)) {
            // No token exists yet, so crashes go to a token-less path until installHooks sets the
            // session path.
            String crashPath = CrashPaths.getCrashPath(this.environment.getFilesDir(), null);
            CrashHandler.install(this, crashPath);
        } else {
            CrashHandler.uninstall();
        }

        crashReporter = new CrashReporter(httpClient, this.environment.getFilesDir());
        crashReporter.sendPending();

        PendingUploads.uploadAll(this.environment.getFilesDir(), httpClient);
        audioRecorder = new AudioRecorder(this.environment);

        // Rebuilt on every start, unlike the entry points that create it only when it is missing.
        deviceState = new DeviceState(this.context);
        NetworkState.init(deviceState.connectivityManager, deviceState.wifiManager);

        sensorScheduler = new SensorScheduler();
        session.addMuteable(sensorScheduler);
        session.addQuittable(sensorScheduler);

        locationSensor = new LocationSensor(this.eventQueue);
        session.addMuteable(locationSensor);
        session.addQuittable(locationSensor);

        eventQueue.setPersistentLocation(this.environment.getFilesDir());

        String cachedOptions = getCachedOptions(this.context);
        if (cachedOptions != null) {
            Log.d(Config.TAG, "Cached options was found '" + cachedOptions + "'");
        }
        // Cached options apply until the server answer replaces them; null leads to an empty
        // options list.
        applyOptions(cachedOptions);

        reinitFeedbackForm();

        // Rebuilt on each start; restartSession and getSessionParams reuse this instance.
        sessionParams = SessionParams.create(this.context, appToken, environment,
                deviceState != null ? deviceState.packageManager : null,
                watchedViewIds != null ? watchedViewIds.getIds() : null,
                sdkVersion);

        // The key event is added before the request, so it waits in the queue for the new session.
        if (pendingPublicKeyTask != null) {
            pendingPublicKeyTask.run();
        }

        boolean lastSessionCrashed = crashState.didLastSessionCrash(this.context);
        long lastCrashTime = crashState.getLastCrashTime(this.context);
        httpClient.startSession(sessionParams.buildStartRequest(sdkConfig, session, userAttributes, lastSessionCrashed, lastCrashTime, encryptor, false, force), createHttpCallback());
    }

    /**
     * Crash handler entry: builds the report from session params plus device data, user id,
     * attributes, message and stack trace. The timestamp is whole seconds, so 12345 ms gives 12.
     * The report goes to crashReporter under the session token.
     */
    @Override
    public void didCrash(String message, String stackTrace) {
        String deviceData = environment.getDeviceData().toString();
        String userId = environment.getUserId();
        String sessionAttributes = new JSONObject(environment.getUserAttributes()).toString();
        Map<String, String> params = getSessionParams();
        params.put("deviceData", deviceData);
        params.put("userId", userId);
        params.put("sessionAttributes", sessionAttributes);
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("message", message);
        params.put("stackTrace", stackTrace);

        crashReporter.report(session.getSessionToken(), params);

        final ScreenshotCallback after;
        after = new ScreenshotCallback() {
            @Override
            public void onScreenshot(Screenshot screenshot) {
                dispatcher.onCrashScreenshot(context, screenshot);
            }
        };

        // Without a session, or with video off, the dispatcher gets a null screenshot at once.
        if (environment.isSessionActive()) {
            this.eventQueue.didCrash();
            if (options != null && options.isVideoEnabled()) {
                ScreenshotTask.captureScreenshot(environment, applicationLifecycle, after);
            } else {
                after.onScreenshot(null);
            }
        } else {
            after.onScreenshot(null);
        }
    }

    @Override
    public void didCrash(Thread t, Throwable error) {
        // The message may be null; the stack trace is formatted from the throwable.
        didCrash(error.getMessage(), StackTraceFormatter.format(error));
    }

    /**
     * Sets up crash reporting without starting a session. Device state and a crash reporter
     * sending pending reports are created only while no session token exists. The handler is
     * installed on every call with the token-less path.
     */
    @Override
    public void installCrashHandler(Context context, String appToken) {
        validateAppToken(context, appToken);

        this.context = context.getApplicationContext();
        this.appToken = appToken;

        if (session.getSessionToken() == null) {
            if (deviceState == null) {
                deviceState = new DeviceState(this.context);
            }

            if (crashReporter == null) {
                crashReporter = new CrashReporter(httpClient, environment.getFilesDir());
                crashReporter.sendPending();
            }
        }

        String crashPath = CrashPaths.getCrashPath(environment.getFilesDir(), null);
        CrashHandler.install(this, crashPath);
    }

    String getStoredEndpoint(Context context, String fallbackValue) {
        return SessionInfo.getStoredEndpoint(context, fallbackValue);
    }

    void storeEndpoint(Context context, String endpoint, String expirationDate) {
        SessionInfo.storeEndpoint(context, endpoint, expirationDate);
    }

    void closeFeedbackForm() {
        if (feedbackController != null) {
            feedbackController.close();
        }
    }

    /**
     * applicationLifecycle is not cleared, so a later registerLifecycleCallbacks will not register
     * it again.
     */
    void unregisterLifecycleCallbacks() {
        if (context != null) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(applicationLifecycle);
        }
    }

    boolean canStartSession() {
        return canStartSession;
    }

    /**
     * Sets the start gate directly, bypassing the HTTP callback that normally reopens it.
     */
    void setCanStartSession(boolean status) {
        canStartSession = status;
    }

    boolean isMuted() {
        return session.isMuted();
    }

    Session getSession() {
        return session;
    }

    ApiClient getApiClient() {
        return httpClient;
    }

    LogSink getLogSink() {
        return logSink;
    }

    SensorScheduler getSensorScheduler() {
        return sensorScheduler;
    }

    UserIdentity getUserIdentity() {
        return userAttributes;
    }

    SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    FeedbackController getFeedbackController() {
        return feedbackController;
    }

    LifecycleDispatcher getDispatcher() {
        return dispatcher;
    }

    LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    /**
     * Unlike useClientFactory, httpClient is not rebuilt here, so the new factory applies only
     * from the next rebuild.
     */
    void setClientFactory(ApiClientFactory httpFactory) {
        this.httpFactory = httpFactory;
    }

    void useClientFactory(ApiClientFactory httpFactory) {
        this.httpFactory = httpFactory;
        httpClient = httpFactory.create(endpoint);
    }

    /**
     * Entry point for log lines from the readers and from log(). It checks the secure view id tag,
     * then the default filter, then the user filter, then the session start time, and queues an
     * encrypted or plain log event.
     */
    class SessionLogSink implements LogSink {
        ClockSync clock;
        LogFilter defaultFilter;
        final SessionEngine engine;

        SessionLogSink() {
            engine = SessionEngine.this;
            clock = new ClockSync();
            defaultFilter = new LogFilter();
        }

        @Override
        public void onLogLine(long time, String level, String tag, String message) {
            try {
                LogEntry entry = new LogEntry(tag, message);
                // log lines with this tag carry the id of a view to hide from screenshots
                if (SECURE_VIEW_ID_KEY.equals(entry.tag)) {
                    // A non-numeric message throws, the catch below swallows it, and the line is
                    // dropped.
                    Integer id = Integer.valueOf(entry.message);
                    engine.viewRedactor.hideViewId(id);
                    return;
                }

                if (!defaultFilter.accept(level, entry.tag, entry.message)) {
                    return;
                }

                LogEventFilter filter = engine.logEventFilter;
                if (filter != null && !filter.accept(level, entry.tag, entry.message)) {
                    return;
                }

                // Lines stamped before the active session started are dropped.
                if (time < engine.environment.getSessionStartTime() && engine.environment.isSessionActive()) {
                    return;
                }

                // Without an active session, every line gets time 0 before conversion.
                if (!engine.environment.isSessionActive()) {
                    time = 0L;
                }

                double timestamp = clock.toSessionSeconds(time, engine.environment.getSessionStartTime());
                // The message is encrypted only when an encryptor exists and its policy asks for
                // data encryption.
                if (engine.encryptor != null && engine.encryptor.getPolicy().isEncryptData()) {
                    engine.eventQueue.add(new EncryptedLogEvent(timestamp, level, entry.tag, engine.encryptor.encrypt64(entry.message.getBytes("UTF-8"))));
                    return;
                }

                engine.eventQueue.add(new LogEvent(timestamp, level, entry.tag, entry.message));
            } catch (Throwable ignored) {
            }
        }

        /**
         * Called when a log reader fails. A failed file reader is quit and taken off the session,
         * and it is replaced by a logcat reader only while the session is active. For any other
         * reader, a missing-log-file meta event is added and flushed.
         */
        @Override
        public void onReaderFailed() {
            synchronized (engine.session) {
                if (engine.logReader instanceof FileLogReader) {
                    if (engine.session == null) {
                        SessionEngine.logVerbose("Don't start LogcatReader, there is no session!");
                        return;
                    }

                    SessionEngine.logVerbose("LogFileReader fail, start LogcatReader");
                    engine.logReader.quit();
                    // The failed reader comes off both session lists before a replacement is
                    // added, so mute and quit do not reach it again.
                    engine.session.removeMuteable(engine.logReader);
                    engine.session.removeQuittable(engine.logReader);
                    if (engine.session.isActive()) {
                        engine.logReader = new LogcatReader(this, engine.options.getLogcatArguments());
                        engine.logReader.start();
                        engine.session.addMuteable(engine.logReader);
                        engine.session.addQuittable(engine.logReader);
                        SessionEngine.logVerbose("Started a new log reader " + engine.logReader);
                    }
                } else {
                    engine.eventQueue.addMetaEvent(Event.META_TYPE_LOG_FILE_MISSING);
                    engine.eventQueue.flush();
                }
            }
        }
    }
}
