/*
 * Adapter names over LifecycleDispatcher: each dispatchOn... method forwards to one inherited
 * dispatch hook with the same arguments. The one exception is the crash call, which first makes
 * sure the screen is a SessionData.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;

import com.lanviza.engine.LifecycleDispatcher;
import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.util.data.SessionData;

import java.io.File;

import org.json.JSONObject;

/**
 * LanviZaImpl's name for {@link LifecycleDispatcher}. Its modules are LifecycleCallbacks, which
 * turn each dispatched hook into the callback named here.
 */
public class EventBus extends LifecycleDispatcher {

    public void dispatchOnStartNewSession(Context context) {
        dispatchInit(context);
    }

    public void dispatchOnSessionStarted(Context context, JSONObject json) {
        dispatchSessionInfo(context, json);
    }

    /**
     * Forwards to dispatchStart with no arguments.
     */
    public void dispatchOnStartSessionFailure() {
        dispatchStart();
    }

    public void dispatchStopSession() {
        dispatchStop();
    }

    public void dispatchOnActivityPaused(Activity activity) {
        dispatchActivityPaused(activity);
    }

    public void dispatchOnActivityResumed(Activity activity) {
        dispatchActivityResumed(activity);
    }

    public void dispatchOnLogThrowable(Throwable throwable) {
        dispatchError(throwable);
    }

    /**
     * The String overload goes to dispatchMessage, not dispatchError.
     */
    public void dispatchOnLogThrowable(String message) {
        dispatchMessage(message);
    }

    public void dispatchOnAttachFile(File file) {
        dispatchFile(file);
    }

    /** The screen is null when none was taken; the listeners are told of the crash either way. */
    public void dispatchOnCrash(Context context, BitmapAndViewNode screen) {
        // Null and an existing SessionData pass through unchanged (casting null is allowed); any
        // other BitmapAndViewNode is rewrapped with the same bitmap and view node, so listeners
        // receive only SessionData or null.
        dispatchSessionData(context, screen == null || screen instanceof SessionData ? (SessionData) screen
                : new SessionData(screen.getBitmap(), screen.getViewNode()));
    }
}
