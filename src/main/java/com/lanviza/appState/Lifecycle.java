/*
 * Works out which activity is in the foreground and whether the app as a whole is in the
 * background, from the Android activity lifecycle events it is registered for. Each transition is
 * reported once to the LifecycleCallbacks it is given. A resume records the activity in a weak
 * reference, and a pause clears it. A later stop treats the app as backgrounded only if no current
 * activity can then be found, either in that reference or by a reflective search of the
 * framework's activity records.
 */
package com.lanviza.appState;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.Config;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public class Lifecycle
    implements Application.ActivityLifecycleCallbacks {

  final private LifecycleCallbacks lifecycleCallbacks;
  private String currentActivityName;
  private String lastActivityName;
  /**
   * Starts false, so the first resume does not fire appMovedToForeground; only a resume that
   * follows a background transition does.
   */
  private boolean appInBackground = false;
  /**
   * Weak, so holding it does not keep a finished activity alive; it is null from a pause until the
   * next resume, and getCurrentActivity then falls back to the reflective search.
   */
  private WeakReference<Activity> currentActivity;

  public Lifecycle(Context appContext, LifecycleCallbacks lifecycleCallbacks) {
    super();
    this.lifecycleCallbacks = lifecycleCallbacks;
    if (appContext instanceof Activity) {
      setCurrentActivity((Activity) appContext);
    }
  }

  public Activity getCurrentActivity() {
    if (currentActivity != null) {
      return currentActivity.get();
    } else {
      return Lifecycle.getRunningActivity();
    }
  }

  /**
   * Reads the private map mActivities of the framework's ActivityThread and returns the activity
   * of the first record whose paused flag is false. Any reflection failure (missing class, field
   * or access) yields null, as does finding no unpaused record.
   */
  private static Activity getRunningActivity() {
    try {
      Class activityThreadClass = Class.forName("android.app.ActivityThread");
      Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
      Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
      activitiesField.setAccessible(true);

      Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
      if (activities != null) {
        for (Object activityRecord : activities.values()) {
          Class activityRecordClass = activityRecord.getClass();
          Field pausedField = activityRecordClass.getDeclaredField("paused");
          pausedField.setAccessible(true);
          if (!pausedField.getBoolean(activityRecord)) {
            Field activityField = activityRecordClass.getDeclaredField("activity");
            activityField.setAccessible(true);
            return (Activity) activityField.get(activityRecord);
          }
        }
      }
    } catch (Exception e) {
      //suppress, we cannot return the activity
    }
    return null;
  }

  void setCurrentActivity(Activity currentActivity) {
    this.currentActivity = new WeakReference<>(currentActivity);
  }

  private void onAppMovedToForeground(Activity activity) {
    if (appInBackground) {
      lifecycleCallbacks.appMovedToForeground(activity);
    }
    appInBackground = false;
  }

  private void onAppMovedToBackground() {
    if (!appInBackground) {
      lifecycleCallbacks.appMovedToBackground();
    }
    appInBackground = true;
  }

  /**
   * Fires only when the name differs from the last one reported, so resuming the same activity
   * class twice in a row calls onActivityChanged once.
   */
  private void onScreenshotNameChanged() {
    if (currentActivityName != null && !currentActivityName.equals(lastActivityName)) {
      lastActivityName = currentActivityName;
      lifecycleCallbacks.onActivityChanged(currentActivityName);
    }
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override public void onActivityStarted(Activity activity) {

  }

  @Override public void onActivityResumed(Activity activity) {
    currentActivityName = activity.getClass().getName();
    onScreenshotNameChanged();
    setCurrentActivity(activity);
    onAppMovedToForeground(activity);
    Log.d(Config.TAG, "onActivityResumed " + currentActivityName);
    lifecycleCallbacks.onActivityResumed(activity);
  }

  @Override public void onActivityPaused(Activity activity) {
    // Clearing here is what lets onActivityStopped tell leaving from switching. Going from A to B
    // runs A paused, B resumed, A stopped, so at A's stop the reference holds B and nothing fires.
    // When the app leaves, no resume comes between, so the reflective search decides.
    this.currentActivity = null;
    lifecycleCallbacks.onActivityPaused(activity);
  }

  @Override public void onActivityStopped(Activity activity) {
    if (getCurrentActivity() == null) {
      this.onAppMovedToBackground();
    }
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override public void onActivityDestroyed(Activity activity) {

  }

  public boolean isAppInBackground() {
    return appInBackground;
  }
}
