package com.lanviza.appState;

import android.app.Activity;
import android.content.Context;

import com.lanviza.modules.capture.BitmapAndViewNode;

import java.io.File;

import org.json.JSONObject;

/**
 * Every hook is an empty default, so a subclass overrides only the events it needs.
 * appMovedToForeground receives the resumed Activity as its Context.
 */
abstract public class LifecycleCallbacks {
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
}
