/*
 * Adapts the engine's listener interface to lifecycle-style hooks that all do nothing by default,
 * so a subclass overrides only those it needs. Lifecycle calls the activity and background hooks
 * directly, while the EngineListener overrides at the end route each engine event to one hook.
 * Both onError and onMessage go to the onLogThrowable overloads.
 */
package com.lanviza.appState;

import android.app.Activity;
import android.content.Context;

import com.lanviza.core.EngineListener;
import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.util.data.SessionData;

import java.io.File;

import org.json.JSONObject;

abstract public class LifecycleCallbacks extends EngineListener {
  public void appMovedToBackground() {
  }

  public void appMovedToForeground(Context context) {
  }

  public void onActivityPaused(Activity activity) {

  }

  public void onActivityResumed(Activity activity) {

  }

  public void onActivityChanged(String activityName) {

  }

  public void onStartNewSession(Context context) {
  }

  public void onSessionStarted(Context context, JSONObject jsonObject) {
  }

  public void onStartSessionFailure() {

  }

  public void onStopSession() {

  }

  public void onCrash(Context context, BitmapAndViewNode bitmapAndViewNode) {

  }

  public void onLogThrowable(Throwable t) {

  }

  public void onLogThrowable(String msg) {

  }

  public void onAttachFile(File file) {

  }

  // The engine's dispatcher calls the EngineListener hooks; each reaches the hook above that does
  // the same job.

  @Override public void onInit(Context context) {
    onStartNewSession(context);
  }

  @Override public void onSessionInfo(Context context, JSONObject sessionInfo) {
    onSessionStarted(context, sessionInfo);
  }

  /**
   * The session data is handed to onCrash as its BitmapAndViewNode argument, so SessionData must
   * be a BitmapAndViewNode.
   */
  @Override public void onSessionData(Context context, SessionData data) {
    onCrash(context, data);
  }

  @Override public void onError(Throwable error) {
    onLogThrowable(error);
  }

  @Override public void onMessage(String message) {
    onLogThrowable(message);
  }

  @Override public void onFile(File file) {
    onAttachFile(file);
  }

  @Override public void onStart() {
    onStartSessionFailure();
  }

  @Override public void onStop() {
    onStopSession();
  }
}
