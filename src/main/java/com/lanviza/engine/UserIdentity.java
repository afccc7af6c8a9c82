/*
 * Keeps the user's correlation id and a bounded map of string attributes, and pushes them to the
 * backend once a session is running. Attributes set before the session starts are held locally and
 * replayed as meta events in onSessionInfo; those set afterwards are queued at once. identify
 * stores the correlation id and sends user data when a session is up. buildIdentifyJson clears the
 * pending flag, so sendUserData skips until identify runs again.
 */
package com.lanviza.engine;

import android.content.Context;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.core.Engine;
import com.lanviza.core.EngineListener;
import com.lanviza.events.Event;
import com.lanviza.library.http.RequestCallback;
import com.lanviza.library.http.RequestParams;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserIdentity extends EngineListener {

    public static final int MAX_ATTRIBUTE_COUNT = 64;
    public static final int MAX_KEY_LENGTH = 64;
    public static final int MAX_VALUE_LENGTH = 1024;
    private static final String EMAIL_KEY = "email";
    private final Engine engine;
    private HashMap<String, String> attributes = new HashMap<>();
    private String correlationId = null;
    /**
     * Starts true, so the first sendUserData after a session starts goes out if a correlation id
     * exists.
     */
    private boolean identifyPending = true;
    private boolean correlationIdSet = false;

    public UserIdentity(Engine engine) {
        this.engine = engine;
    }

    private void sendUserData() {
        if (!identifyPending || getCorrelationId() == null || !engine.isSessionStarted()) return;
        Log.d(Config.LOG_TAG, "sendUserData: " + getCorrelationId());
        // Any exception while building or sending is logged and swallowed.
        try {
            JSONObject userData = new JSONObject();
            // JSONObject.put with a null value removes the key, so with no email attribute the
            // payload has no email field.
            userData.put(EMAIL_KEY, attributes.get(EMAIL_KEY));
            userData.put("correlationId", getCorrelationId());

            RequestParams params = new RequestParams();
            params.put("data", userData.toString());
            params.put("sessionToken", engine.getSession().getSessionToken());
            engine.getRestClient().sendUserData(params, new RequestCallback("sendUserData", null));
        } catch (Throwable e) {
            Log.d(Config.LOG_TAG, "sendUserData Throwable ", e);
        }
    }

    public boolean setAttribute(String key, String value) {
        if (key == null || value == null) {
            Log.w(Config.LOG_TAG, "setAttribute will not accepts null key or value");
            return false;
        }

        // Limits are 64 attributes, keys up to 64 characters and values up to 1024. The count is
        // checked first, so with 64 entries even a new value for an existing key is refused.
        if (attributes.size() >= MAX_ATTRIBUTE_COUNT || key.length() > MAX_KEY_LENGTH || value.length() > MAX_VALUE_LENGTH) {
            return false;
        }

        // A value equal to the stored one returns false and queues nothing.
        if (attributes.containsKey(key) && attributes.get(key).compareTo(value) == 0) {
            return false;
        }

        attributes.put(key, value);
        if (engine.isSessionStarted())
            engine.getEventQueue().addMetaEvent(Event.META_TYPE_SESSION_ATTRIBUTE, key, value);
        return true;
    }

    public void identify(String correlationId) {
        identifyPending = true;
        this.correlationId = correlationId;
        sendUserData();
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String buildIdentifyJson() {
        String email = attributes.get("email");
        String correlationId = this.correlationId;
        // Returns null only when both are missing. Otherwise the pending flag is cleared before
        // serializing, so it stays cleared even if serialization fails.
        if (email == null && correlationId == null) {
            return null;
        }
        try {
            identifyPending = false;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", email);
            jsonObject.put("correlationId", correlationId);
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.e(Config.LOG_TAG, "Could not serialize identify request");
            return null;
        }
    }

    /**
     * Sets a new correlation id
     * Only the first call takes effect; later calls are ignored.
     */
    public void setCorrelationId(String correlationId, Map<String, Object> meta) {
        // A null meta returns before the one-time flag is set, so a later call can still take
        // effect.
        if (meta == null) {
            return;
        }

        if (correlationIdSet) {
            Log.i(Config.LOG_TAG, "LanviZa.setCorrelationId() function can be called only once, " +
                    "Please use LanviZa.setUserId() or LanviZa.setAttribute() instead");
            return;
        }

        correlationIdSet = true;

        for (Map.Entry<String, Object> entry : meta.entrySet()) {
            // Only Serializable values are kept, stored as their toString, and each must pass
            // setAttribute's limits.
            if (entry.getValue() instanceof Serializable) {
                Serializable value = (Serializable) entry.getValue();
                setAttribute(entry.getKey(), value.toString());
            }
        }

        // A null or empty id does not call identify, although the one-time flag is already set.
        if (correlationId != null && !correlationId.isEmpty()) {
            identify(correlationId);
        }
    }

    /**
     * Runs when session info arrives. It sends pending user data, then queues every stored
     * attribute, including any already queued by setAttribute while the session was running.
     */
    @Override
    public void onSessionInfo(Context context, JSONObject info) {
        sendUserData();

        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            engine.getEventQueue().addMetaEvent(Event.META_TYPE_SESSION_ATTRIBUTE, entry.getKey(), entry.getValue());
        }
    }

    public Map<String, String> getAttributes() {
        // A copy, so callers cannot change the internal map through it.
        return new HashMap<>(attributes);
    }

    // The names SessionEngine calls.

    public String getUserId() {
        return getCorrelationId();
    }

    public void setUserId(String userId) {
        identify(userId);
    }

    public void identify(String correlationId, Map<String, Object> meta) {
        setCorrelationId(correlationId, meta);
    }

    @Override
    public String toString() {
        return "UserId: " + this.getCorrelationId() + "\n" +
                "attributes: " + attributes.toString();
    }
}
