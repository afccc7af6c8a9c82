/*
 * Builds the app-endpoint request parameters. create fills a fixed map of basic params once; toMap
 * hands out copies of it; buildStartRequest adds the per-start fields to such a copy. The context
 * and Environment given at creation serve every later build.
 */
package com.lanviza.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanviza.SdkConfig;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.lifecycle.Environment;
import com.lanviza.modules.sensors.FrameworkSensor;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.ProcessUtils;
import com.lanviza.utils.Strings;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.utils.device.AppInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The start request of the running engine. The basic params go with every app-endpoint call
 * (start, feedback, crash): app token, SDK version, API version 2, platform, bundle, tester id,
 * whether the process is a service, target SDK and the frameworks found in the app. The start adds the session start
 * time, device data, installer, Wi-Fi state, identity and the last crash. The names are the ones
 * LanviZaImpl sends.
 */
class SessionParams {

    private final Context context;
    private final Environment environment;
    /**
     * Written only inside create and otherwise read only through copies, so later requests never
     * change it.
     */
    private final Map<String, String> basicParams = new HashMap<>();

    private SessionParams(Context context, Environment environment) {
        this.context = context;
        this.environment = environment;
    }

    /**
     * The package manager may be null; target SDK and app label are then left out. The engine's
     * watched view ids go in no field of the request.
     */
    static SessionParams create(Context context, String appToken, Environment environment, PackageManager packageManager,
                                Iterable<Integer> watchedViewIds, String sdkVersion) {
        SessionParams params = new SessionParams(context, environment);
        Map<String, String> map = params.basicParams;
        String packageName = environment.getPackageName();
        map.put(Strings.TOKEN, appToken);
        map.put(Strings.AGENT_VERSION, sdkVersion);
        // The API version is the fixed value 2, sent as the string "2".
        map.put(Strings.VERSION, String.valueOf(2));
        map.put("platform", environment.getBuildId());
        map.put("bundleVersion", environment.getVersionCode());
        map.put("bundleShortVersion", environment.getVersionName());
        // The app label is null when there is no package manager.
        map.put("bundleDisplayName", packageManager != null ? AppInfo.getAppLabel(packageManager, packageName) : null);
        map.put("bundleIdentifier", packageName);
        String testerId = SessionInfo.getSavedTesterId(context);
        // A tester id stored as an empty string is sent as null.
        map.put("testerId", testerId.isEmpty() ? null : testerId);
        map.put("isService", ProcessUtils.isService(context) ? "1" : "0");
        if (packageManager != null) {
            // The target SDK is only included when a package manager is available.
            map.put("targetSdkVersion", String.valueOf(PackageUtils.getTargetSdkVersion(packageManager, packageName)));
        }
        // Frameworks are sent as one comma-joined string, "" when none are found.
        map.put(Strings.FRAMEWORKS, TextUtils.join(",", new FrameworkSensor().getFrameworks()));
        return params;
    }

    /**
     * A fresh, mutable copy of the basic params.
     */
    Map<String, String> toMap() {
        // A copy, so that start requests and other calls can add fields without changing the basic
        // params.
        return new HashMap<>(basicParams);
    }

    /**
     * noUpgrade asks the service to start without the auto-update answer (the restart after the
     * new-version prompt). force marks a start the user asked for from the feedback prompt; it is
     * requested like any other.
     */
    RequestParams buildStartRequest(SdkConfig config, Session session, UserIdentity user, boolean lastCrashed,
                                    long lastCrashTime, Encryptor encryptor, boolean noUpgrade, boolean force) {
        // Starts from a copy of the basic params, so the start fields stay on this request only.
        RequestParams request = new RequestParams(toMap());
        request.put(Strings.START_TIME, String.valueOf(session.getStartTimeMillis()));
        request.put(Strings.DEVICE_DATA, environment.getDeviceData().toString());
        request.put(Strings.INSTALLER_PACKAGE_NAME, PackageUtils.getInstallerPackageName(context));
        request.put(Strings.WIFI, NetworkStatus.hasWifi() ? "on" : "off");
        request.put(Strings.IDENTITY, user.buildIdentifyJson());
        request.put(Strings.DID_LAST_SESSION_CRASH, lastCrashed ? "true" : "false");
        // A time of 0 or less means none is known, and the field is left out.
        if (lastCrashTime > 0) {
            // Seconds since the crash, truncated: a crash 120500 ms ago gives 120.
            request.put(Strings.TIME_SINCE_LAST_CRASH, String.valueOf((System.currentTimeMillis() - lastCrashTime) / 1000));
        }
        String metrics = config.get(Strings.METRICS);
        // Sent only when the config holds a metrics value.
        if (metrics != null) {
            request.put(Strings.METRICS, metrics);
        }
        String signature = PackageUtils.getPackageSignature(context);
        if (signature != null) {
            request.put(Strings.CERTIFICATE_SIGNATURE, signature);
        }
        // The config's value passes through as it stands; the noUpgrade options field below can be
        // sent along with it.
        String ignoreAutoUpdate = config.get(Strings.OPTION_IGNORE_AUTO_UPDATE);
        if (ignoreAutoUpdate != null) {
            request.put(Strings.OPTION_IGNORE_AUTO_UPDATE, ignoreAutoUpdate);
        }
        if (noUpgrade) {
            // A hand-built JSON object whose one key is the ignore-auto-update option and whose
            // value is true.
            request.put("options", "{\"" + Strings.OPTION_IGNORE_AUTO_UPDATE + "\":true}");
        }
        if (encryptor != null) {
            // Only whether an encryptor exists is sent; the encryptor is not called here.
            request.put(Strings.ENCRYPTED, "1");
        }
        return request;
    }
}
