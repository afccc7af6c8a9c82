/*
 * Wraps one optional update time and round-trips it through a one-key JSON object. An info without
 * a time writes "{}", and fromJson reads "{}", null or unreadable text back as an info without a
 * time.
 */
package com.lanviza.engine.autoupdate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored time of an auto-update check, as JSON.
 */
public class AutoUpdateInfo {

    private static final String UPDATE_TIME = "updateTime";

    /**
     * A boxed Long, so that "no time" can be null.
     */
    private final Long updateTime;

    public AutoUpdateInfo(long updateTime) {
        this.updateTime = updateTime;
    }

    private AutoUpdateInfo() {
        this.updateTime = null;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // With a null time, put removes the key instead of adding it, so the output is "{}".
            json.put(UPDATE_TIME, updateTime);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    /**
     * Null, "{}" or unreadable text give an info without a time.
     */
    public static AutoUpdateInfo fromJson(String json) {
        try {
            // The has check keeps a missing key from throwing; a key whose value is not a number
            // makes getLong throw, which also gives an info without a time.
            if (json != null && new JSONObject(json).has(UPDATE_TIME)) {
                return new AutoUpdateInfo(new JSONObject(json).getLong(UPDATE_TIME));
            }
        } catch (JSONException ignored) {
        }
        return new AutoUpdateInfo();
    }

    /**
     * @return null when none is stored
     */
    public Long getUpdateTime() {
        return updateTime;
    }
}
