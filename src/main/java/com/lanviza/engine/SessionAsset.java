/*
 * Holds the session settings read from a root JSON object: project, build, server endpoints,
 * options and credentials. It persists options, credentials, the build id and session tokens in
 * one private SharedPreferences file. Stored options count only while the stored build id matches
 * this build, so options saved for another build are ignored. Session tokens are written at the
 * end of one run and taken back, then deleted, at the start of the next, under a key that an
 * optional suffix can vary.
 */
package com.lanviza.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionAsset {

    public static final String SHARED_PREFERENCES_FILE = "lanviza.preferences";
    private static final String SESSION_FILENAME = "lanviza_session.json";

    private final SharedPreferences sharedPreferences;
    private final int projectId;
    private final int buildId;
    private int testerId = 0;
    private String secret = "";
    private final String serverEndpoint;
    private final String appServerEndpoint;
    private String options;

    public SessionAsset(Context context, JSONObject rootJson, String appServerEndpoint) throws JSONException {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Missing project or build becomes -1. A build of -1 never matches stored options, so
        // those options read as empty.
        projectId = rootJson.optInt("project", -1);
        buildId = rootJson.optInt("build", -1);
        serverEndpoint = rootJson.optString("serverEndpoint", "");
        this.appServerEndpoint = appServerEndpoint;

        // The stored options are read before the JSON can override them. Example: stored build 7
        // with "a,b" and a JSON build of 7 with no options gives "a,b" for this instance, but the
        // stored key is removed, so the next construction reads "".
        this.options = getOptionsFromSharedPreferences();

        if (rootJson.has("options")) {
            options = rootJson.getString("options");
            saveOptionsToSharedPreferences(options);
        } else {
            removeOptionsFromSharedPreferences();
        }

        // testerId falls back to the stored value, but secret is not read back, so it stays ""
        // unless the JSON has credentials. A credentials object without testerId or secret makes
        // getInt or getString throw, failing the constructor.
        testerId = sharedPreferences.getInt("testerId", 0);
        if (rootJson.has("credentials")) {
            JSONObject credentials = rootJson.getJSONObject("credentials");
            testerId = credentials.getInt("testerId");
            secret = credentials.getString("secret");
            saveCredentialsToSharedPreferences(testerId, secret);
        }
    }

    private String getOptionsFromSharedPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        int storedBuildId = sharedPreferences.getInt("buildId", -1);

        if (storedBuildId != -1 && storedBuildId == buildId) {
            return sharedPreferences.getString("options", "");
        } else {
            return "";
        }
    }

    public void saveCredentialsToSharedPreferences(int testerId, String secret) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);
        // commit writes synchronously, so the values are on disk before the method returns.
        editor.commit();
    }

    public void saveOptionsToSharedPreferences(String options) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("options", options);
        // Storing the build id beside the options is what lets getOptionsFromSharedPreferences
        // accept them on the next run of the same build.
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public void removeOptionsFromSharedPreferences() {
        getSharedPreferences().edit().remove("options").commit();
    }

    public String getOptions() {
        return options;
    }

    public boolean hasOption(String option) {
        String allStoredOptions = getOptions();
        // Entries are matched exactly with no trimming: with "a, b", hasOption("b") is false
        // because the entry is " b". Empty options split into one "" entry, so hasOption("") is
        // true.
        final String[] entries = allStoredOptions.split(",");
        if (entries != null) {
            for (String entry : entries) {
                if (entry.equals(option)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getBuildId() {
        return buildId;
    }

    public int getTesterId() {
        return testerId;
    }

    public String getSecret() {
        return secret;
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    public String getAppServerEndpoint() {
        return appServerEndpoint;
    }

    private SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public void sendClosePreviousSession(String previousSessionToken) {
        RestClient restClient = new RestClient(appServerEndpoint);
        RequestParams parameters = new RequestParams();
        parameters.put("sessionToken", previousSessionToken);
        // The end time is the current epoch milliseconds as a string, and the request's response
        // is not used.
        parameters.put("endTime", String.valueOf(System.currentTimeMillis()));
        restClient.closePreviousSession(parameters, new AsyncHttpResponseHandler());
    }

    /**
     * Gets the session token from last execution and removes it from storage.
     *
     * @return stored session token
     */
    public String pullPreviousSessionToken(String sessionToken) {
        // A non-null sessionToken is appended as a suffix, so "x" gives the key
        // "previousSessionTokenx". setCurrentSessionToken builds the same key.
        String key = "previousSessionToken";
        if (sessionToken != null) {
            key += sessionToken;
        }

        String previousSessionToken = getSharedPreferences().getString(key, null);

        // Delete previous session values
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // Removing right after reading means a second pull with the same key returns null.
        editor.remove(key);
        editor.commit();

        return previousSessionToken;
    }

    /**
     * Stores the current session token.
     */
    public void setCurrentSessionToken(String currentSessionToken, String sessionToken) {
        String key = "previousSessionToken";
        if (sessionToken != null) {
            key += sessionToken;
        }

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, currentSessionToken);
        editor.commit();
    }

    public int pullStoredBuildId() {
        // Returns -1 when no build id is stored. The same key also guards stored options.
        return getSharedPreferences().getInt("buildId", -1);
    }

    /**
     * Writing a different build id here makes options saved for another build read as empty on the
     * next construction.
     */
    public void saveBuildIdToSharedPreferences(int currentBuildId) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("buildId", currentBuildId);
        editor.commit();
    }

}
