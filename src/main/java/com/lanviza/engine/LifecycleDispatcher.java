/*
 * Passes engine lifecycle callbacks to every registered EngineListener, calling them one after
 * another in registration order on the caller's thread. Each dispatch method loops over the same
 * list. The second group of methods are the names the engine uses, and each forwards straight to
 * one dispatch method, so registering through addListener or register has the same effect.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.content.Context;

import com.lanviza.core.EngineListener;
import com.lanviza.util.data.SessionData;
import com.lanviza.utils.images.Screenshot;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class LifecycleDispatcher {
    /**
     * A list, not a set: a listener added twice receives every event twice. Access is not
     * synchronized.
     */
    ArrayList<EngineListener> listeners = new ArrayList<>();

    /**
     * Null listeners are dropped here, so the dispatch loops do not meet a null added through this
     * method.
     */
    public void addListener(EngineListener listener) {
        if (null != listener) listeners.add(listener);
    }

    public void dispatchInit(Context ctx) {
        // If a listener throws, the exception leaves the loop and later listeners miss this
        // callback; the same holds for every dispatch loop below.
        for (EngineListener l : listeners)
            l.onInit(ctx);
    }

    public void dispatchSessionInfo(Context ctx, JSONObject info) {
        for (EngineListener l : listeners)
            l.onSessionInfo(ctx, info);
    }

    public void dispatchSessionData(Context ctx, SessionData data) {
        for (EngineListener l : listeners)
            l.onSessionData(ctx, data);
    }

    public void dispatchActivityResumed(Activity activity) {
        for (EngineListener l : listeners)
            l.onActivityResumed(activity);
    }

    public void dispatchActivityPaused(Activity activity) {
        for (EngineListener l : listeners)
            l.onActivityPaused(activity);
    }

    public void dispatchError(Throwable e) {
        for (EngineListener l : listeners)
            l.onError(e);
    }

    public void dispatchMessage(String message) {
        for (EngineListener l : listeners)
            l.onMessage(message);
    }

    public void dispatchFile(File f) {
        for (EngineListener l : listeners)
            l.onFile(f);
    }

    public void dispatchStart() {
        for (EngineListener l : listeners)
            l.onStart();
    }

    public void dispatchStop() {
        for (EngineListener l : listeners)
            l.onStop();
    }

    // The names the engine calls, each the dispatch above that does the job.

    public void register(EngineListener listener) {
        addListener(listener);
    }

    public void onSessionStarting(Context ctx) {
        dispatchInit(ctx);
    }

    public void onSessionStarted(Context ctx, JSONObject info) {
        dispatchSessionInfo(ctx, info);
    }

    /**
     * The Screenshot is passed where SessionData is expected, so listeners receive it through
     * onSessionData.
     */
    public void onCrashScreenshot(Context ctx, Screenshot screenshot) {
        dispatchSessionData(ctx, screenshot);
    }

    public void onActivityResumed(Activity activity) {
        dispatchActivityResumed(activity);
    }

    public void onActivityPaused(Activity activity) {
        dispatchActivityPaused(activity);
    }

    public void logThrowable(Throwable e) {
        dispatchError(e);
    }

    public void reportMessage(String message) {
        dispatchMessage(message);
    }

    public void attachFile(File f) {
        dispatchFile(f);
    }

    public void onOffline() {
        dispatchStart();
    }

    public void onSessionStopped() {
        dispatchStop();
    }
}
