/*
 * Holds the user id and a bounded set of string attributes, and forwards them to the backend.
 * setAttribute stores a value and, if a valid session exists, queues it as a session attribute
 * meta event. onSessionStarted replays every stored attribute and the user data, so values set
 * before a session are not lost. sendUserData posts the user data (the email attribute, with the
 * user id as correlation id) through the app client while shouldSendUser is set. getIdentityParams
 * builds the same JSON and clears that flag, and only setUserId sets it again.
 */
package com.lanviza.modules.sessionAttributes;

import android.content.Context;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionAttributes extends LifecycleCallbacks {

    public static final int MAX_KEY_SIZE = 64;
    public static final int MAX_VALUE_SIZE = 1024;
    /**
     * Maximum number of stored keys; once it is reached, setAttribute refuses every call,
     * including updates to keys already present.
     */
    public static final int MAX_ATTRIBUTES_SIZE = 64;

    private static final String IDENTITY_TRAIT_EMAIL_ADDRESS = "email";

    private final AppStateProvider stateProvider;
    private HashMap<String, String> attributes = new HashMap<>();
    private String userId = null;
    private boolean shouldSendUser = true;
    private boolean identifyWasCalled = false;

    public SessionAttributes(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    public boolean setAttribute(String key, String value) {
        if (key == null || value == null) {
            Log.w(Config.TAG, "setAttribute will not accepts null key or value");
            return false;
        }
        if (attributes.size() >= MAX_ATTRIBUTES_SIZE ||
                key.length() > MAX_KEY_SIZE ||
                value.length() > MAX_VALUE_SIZE) {
            return false;
        }
        // An identical value for an existing key returns false and queues nothing.
        if (attributes.containsKey(key) && attributes.get(key).compareTo(value) == 0) {
            return false;
        }
        attributes.put(key, value);

        // Without a valid session the value is only stored, and onSessionStarted sends it later.
        if (stateProvider.isValidSession()) {
            stateProvider.getEventQueue().addMetaEvent(Event.META_TYPE_SESSION_ATTRIBUTE, key, value);
        }

        return true;
    }

    public void setUserId(String userId) {
        shouldSendUser = true;
        this.userId = userId;
        sendUserData();
    }

    public String getUserId() {
        return userId;
    }

    public String getIdentityParams() {
        final String email = this.attributes.get(IDENTITY_TRAIT_EMAIL_ADDRESS);
        final String correlationId = this.userId;
        // Returns null when neither an email attribute nor a user id is set. If only one is set,
        // the other is left out of the JSON, since org.json put removes a key given a null value.
        if (email != null || correlationId != null) {
            try {
                shouldSendUser = false;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(IDENTITY_TRAIT_EMAIL_ADDRESS, email);
                jsonObject.put("correlationId", correlationId);
                return jsonObject.toString();
            } catch (JSONException exception) {
                Log.e(Config.TAG, "Could not serialize identify request");
            }
        }
        return null;
    }

    public void identify(final String userId, final Map<String, Object> traits) {
        if (traits == null) {
            return;
        }
        // Once a call with non-null traits has run, every later call is logged and ignored.
        if (identifyWasCalled) {
            Log.i(Config.TAG, "LanviZa.setCorrelationId() function can be called only once, Please use LanviZa.setUserId() or LanviZa.setAttribute() instead");
            return;
        }
        identifyWasCalled = true;
        for (Map.Entry<String, Object> entry : traits.entrySet()) {
            // Only Serializable values are kept, stored as their toString form and subject to
            // setAttribute's limits; for example, a trait of 42 becomes the string "42".
            if (entry.getValue() instanceof Serializable) {
                setAttribute(entry.getKey(), entry.getValue().toString());
            }
        }
        // A null or empty id is skipped, so identify never replaces a user id that is already set.
        if (userId != null && !userId.isEmpty()) {
            setUserId(userId);
        }
    }

    @Override
    public void onSessionStarted(Context context, JSONObject session) {
        // User data goes first, then every stored attribute is queued again for the new session.
        sendUserData();
        for (HashMap.Entry<String, String> entry : attributes.entrySet()) {
            stateProvider.getEventQueue().addMetaEvent(Event.META_TYPE_SESSION_ATTRIBUTE, entry.getKey(), entry.getValue());
        }
    }

    public JSONObject getAttributesAsJson() {
        com.lanviza.library.json.JSONObject json = new com.lanviza.library.json.JSONObject();
        for (HashMap.Entry<String, String> entry : attributes.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }

        return json;
    }

    @Override
    public String toString() {
        return "UserId: " + getUserId() +
                "\n" +
                "attributes: " + attributes.toString();
    }

    private void sendUserData() {
        // Returns early until a user id is set and a valid session exists, since the request
        // carries the session's token.
        if (!shouldSendUser || getUserId() == null) return;
        if (!stateProvider.isValidSession()) return;

        Log.d(Config.TAG, "sendUserData: " + getUserId());
        try {
            JSONObject eventData = new JSONObject();
            eventData.put(IDENTITY_TRAIT_EMAIL_ADDRESS, this.attributes.get(IDENTITY_TRAIT_EMAIL_ADDRESS));
            eventData.put("correlationId", this.userId);
            RequestParams params = new RequestParams();
            params.put("data", eventData.toString());
            params.put("sessionToken", stateProvider.session().getToken());
            stateProvider.getAppClient().setUserData(params, new AsyncHttpResponseHandler());
        } catch (Throwable t) {
            Log.d(Config.TAG, "sendUserData Throwable ", t);
        }

    }

}
