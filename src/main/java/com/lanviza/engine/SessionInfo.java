/*
 * Extends SessionPreferences with thin renamed wrappers around its static and instance storage
 * methods, and with the previous session's URL. The constructor reads the stored URL into a field
 * before writing the new response's URL, so each instance reports the session before it, while
 * getStoredLastSessionUrl always reads what is stored now. Both use the same preferences file,
 * opened through the application context.
 */
package com.lanviza.engine;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SessionEngine's name for {@link SessionPreferences}, with the member names it calls, and the
 * URL of the session before this one: each start response's sessionUrl is stored for the next.
 */
public class SessionInfo extends SessionPreferences {

    private static final String LAST_SESSION_URL = "lastSessionUrl";

    /**
     * Fixed at construction; later starts do not change it.
     */
    private final String lastSessionUrl;

    public SessionInfo(Context context, JSONObject session, String endpoint) throws JSONException {
        super(context, session, endpoint);
        SharedPreferences prefs = prefs(context);
        // Read before the write below, so this holds the previous URL: the first start reads ""
        // and stores "u1", and the next one reads "u1".
        this.lastSessionUrl = prefs.getString(LAST_SESSION_URL, "");
        if (session.has("sessionUrl")) {
            // commit writes synchronously, so a read right after construction already sees the new
            // URL. A response without sessionUrl keeps the old one stored, so the next session
            // reports it again.
            prefs.edit().putString(LAST_SESSION_URL, session.getString("sessionUrl")).commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Opens the same PREFS_NAME file as the parent, through the application context.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the previous session's URL, "" when there was none
     */
    public String getLastSessionUrl() {
        return lastSessionUrl;
    }

    /**
     * The URL of the latest session that started, "" when none did.
     */
    public static String getStoredLastSessionUrl(Context context) {
        // Unlike getLastSessionUrl, this reads storage now, so right after a start it returns that
        // start's own URL.
        return prefs(context).getString(LAST_SESSION_URL, "");
    }

    public static String getStoredOptions(Context context) {
        return getSavedOptions(context);
    }

    public void setCredentials(String testerId, String secret) {
        saveCredentials(testerId, secret);
    }

    public static Long getUpdateVersionCode(Context context) {
        return getAutoUpdateTime(context);
    }

    public static void setUpdateVersionCode(Context context, long versionCode) {
        saveAutoUpdateInfo(context, versionCode);
    }

    public static void clearUpdateVersionCode(Context context) {
        clearAutoUpdateInfo(context);
    }

    /**
     * Reads and removes the key stored for this network name.
     */
    public String takeSessionKey(String networkName) {
        return takePreviousSessionToken(networkName);
    }

    public void saveSessionKey(String sessionToken, String networkName) {
        savePreviousSessionToken(sessionToken, networkName);
    }

    public static String getStoredEndpoint(Context context, String fallback) {
        return getCachedEndpoint(context, fallback);
    }

    /**
     * @param expirationDate the redirect's yyyy-MM-dd expiration, or null for none
     */
    public static void storeEndpoint(Context context, String endpoint, String expirationDate) {
        // Delegates to cacheEndpoint, passing the expiration through unchanged.
        cacheEndpoint(context, endpoint, expirationDate);
    }
}
