/*
 * Reads and writes the SDK's persisted settings in three private SharedPreferences files. The main
 * file holds options, build id, tester credentials and previous session tokens; a second holds a
 * cached endpoint with an expiry date; a third holds auto-update info. The constructor takes
 * project, build and endpoint from the session JSON, then reconciles saved options and credentials
 * with what that JSON carries. Static helpers need only a Context, while instance methods write
 * through the prefs opened in the constructor. Most writes use commit, which blocks until stored,
 * while cacheEndpoint uses apply, which writes in the background.
 */
package com.lanviza.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.engine.autoupdate.AutoUpdateInfo;
import com.lanviza.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionPreferences {

    public static final String PREFS_NAME = "lanviza.preferences";
    private static final String ENDPOINT_PREFS = "lanviza.endpoint";
    private static final String AUTOUPDATE_PREFS = "lanviza.autoupdate";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private final SharedPreferences prefs;
    private final int projectId;
    private final int buildId;
    private final String serverEndpoint;
    private final String appToken;
    private String testerId;
    /**
     * Stays at its default unless the session JSON carries credentials; it is not read back from
     * preferences.
     */
    private String secret = "";
    private String options;

    public SessionPreferences(Context context, JSONObject session, String appToken) throws JSONException {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // extract this configuration form session json
        this.projectId = session.optInt("project", -1);
        // Missing project or build keys yield -1.
        this.buildId = session.optInt("build", -1);
        this.serverEndpoint = session.optString("serverEndpoint", "");
        this.appToken = appToken;
        // buildId must already be set here, since readSavedOptions only returns saved options
        // whose stored build id equals it.
        this.options = readSavedOptions();

        // Options in the JSON replace the saved copy and are persisted. Otherwise the saved copy
        // is removed from preferences, but the value just read stays in this.options for this
        // instance.
        if (session.has("options")) {
            this.options = session.getString("options");
            saveOptions(this.options);
        } else {
            clearOptions();
        }

        // The saved tester id is the fallback. Credentials in the JSON override it and are saved
        // together with the secret, and getString throws JSONException if either credential field
        // is missing.
        this.testerId = prefs.getString("testerId", "");

        // credentials
        if (session.has("credentials")) {
            JSONObject credentials = session.getJSONObject("credentials");
            this.testerId = credentials.getString("testerId");
            this.secret = credentials.getString("secret");
            saveCredentials(this.testerId, this.secret);
        }
    }

    private String readSavedOptions() {
        SharedPreferences prefs = getPrefs();

        // check if previous options were for this build
        int prevBuildId = prefs.getInt("buildId", -1);
        // A stored build id of -1 never matches. E.g. saved build 12 with current build 12 returns
        // the saved options, while saved 12 with current 13 returns the default.
        if (prevBuildId != -1 && prevBuildId == buildId) {
            return prefs.getString("options", "");
        }
        return "";
    }

    public static String getSavedOptions(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Unlike readSavedOptions, this returns the saved options whatever their build, or null if
        // none were saved.
        return prefs.getString("options", null);
    }

    public static String getSavedTesterId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("testerId", "");
    }

    public static String getCachedEndpoint(Context context, String defaultEndpoint) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(ENDPOINT_PREFS, Context.MODE_PRIVATE);
        String endpoint = prefs.getString(StringUtils.EndpointKeys.ENDPOINT, defaultEndpoint);
        String expirationDate = prefs.getString(StringUtils.EndpointKeys.EXPIRATION_DATE, null);

        if (expirationDate == null) {
            return endpoint;
        }

        try {
            // The expiry is parsed as midnight local time at the start of that day, so the default
            // endpoint is used from the first moment of the expiry day onward.
            if (new Date().after(DATE_FORMAT.parse(expirationDate))) {
                endpoint = defaultEndpoint;
            }
        } catch (Exception e) {
            // an unreadable expiration date falls back to the default endpoint
            return defaultEndpoint;
        }

        return endpoint;
    }

    public static void cacheEndpoint(Context context, String endpoint, String expirationDate) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(ENDPOINT_PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(StringUtils.EndpointKeys.ENDPOINT, endpoint)
                .putString(StringUtils.EndpointKeys.EXPIRATION_DATE, expirationDate)
                .apply();
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    private static String readAutoUpdateInfo(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AUTOUPDATE_PREFS,
                Context.MODE_PRIVATE);
        return prefs.getString("autoUpdateInfo", null);
    }

    public static void saveAutoUpdateInfo(Context context, long newAutoUpdateTime) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AUTOUPDATE_PREFS,
                Context.MODE_PRIVATE);

        AutoUpdateInfo info = new AutoUpdateInfo(newAutoUpdateTime);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("autoUpdateInfo", info.toJson());
        editor.commit();
    }

    public static void clearAutoUpdateInfo(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AUTOUPDATE_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes an empty JSON object instead of removing the key, so readAutoUpdateInfo
        // afterwards returns "{}", not null.
        editor.putString("autoUpdateInfo", "{}");
        editor.commit();
    }

    public static Long getAutoUpdateTime(Context context) {
        AutoUpdateInfo info = AutoUpdateInfo.fromJson(readAutoUpdateInfo(context));
        return info.getUpdateTime();
    }

    public void saveCredentials(String testerId, String secret) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("testerId", testerId);
        editor.putString("secret", secret);
        editor.commit();
    }

    public void saveOptions(String options) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("options", options);
        // The build id is stored with the options so readSavedOptions can reject options saved
        // under another build.
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public void clearOptions() {
        // Only the options key is removed; the stored build id stays.
        getPrefs().edit().remove("options").commit();
    }

    public String getOptions() {
        return options;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getBuildId() {
        return buildId;
    }

    public String getTesterId() {
        return testerId;
    }

    public String getSecret() {
        return secret;
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    /**
     * Reads and removes the token in one step, so a second call returns null. The key is
     * "previousSessionToken" followed by the network name, e.g. "Home" gives
     * "previousSessionTokenHome". A null name uses the bare key.
     */
    public String takePreviousSessionToken(String networkName) {
        String previousSessionTokenName = "previousSessionToken";

        if (null != networkName) {
            previousSessionTokenName += networkName;
        }

        String previousSessionToken = getPrefs().getString(previousSessionTokenName, null);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(previousSessionTokenName);
        editor.commit();
        return previousSessionToken;
    }

    /**
     * Uses the same key scheme as takePreviousSessionToken, so a token saved under a network name
     * is read back with that same name.
     */
    public void savePreviousSessionToken(String previousSessionToken, String networkName) {
        String previousSessionTokenName = "previousSessionToken";

        if (null != networkName) {
            previousSessionTokenName += networkName;
        }

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(previousSessionTokenName, previousSessionToken);
        editor.commit();
    }

}
