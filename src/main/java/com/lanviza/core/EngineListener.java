/*
 * Base class for the engine's modules. Its hooks cover session setup and start, the crash-time
 * screen, activity resume and pause, and what the app reports: errors, messages and files.
 */
package com.lanviza.core;

import android.app.Activity;
import android.content.Context;

import com.lanviza.util.data.SessionData;

import java.io.File;

import org.json.JSONObject;

/**
 * A module of the engine. The engine's dispatcher calls these hooks; each is empty, so a module
 * overrides only the ones it needs.
 */
public abstract class EngineListener {

    /** A new session is about to be requested. */
    public void onInit(Context context) {
    }

    /** The service answered the session start with this response. */
    public void onSessionInfo(Context context, JSONObject sessionInfo) {
    }

    /** The screen captured when the app crashed. */
    public void onSessionData(Context context, SessionData data) {
    }

    /**
     * Called with the activity that has just come to the front.
     */
    public void onActivityResumed(Activity activity) {
    }

    /**
     * Called with the activity that has just left the front; pairs with onActivityResumed.
     */
    public void onActivityPaused(Activity activity) {
    }

    /** The app logged a handled throwable. */
    public void onError(Throwable error) {
    }

    /** The app reported a message in place of a throwable. */
    public void onMessage(String message) {
    }

    /** The app attached a file to the session. */
    public void onFile(File file) {
    }

    /** The session could not be started and records offline. */
    public void onStart() {
    }

    /** The session stopped. */
    public void onStop() {
    }
}
