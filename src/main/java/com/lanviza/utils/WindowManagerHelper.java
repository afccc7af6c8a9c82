/*
 * Finds this process's window root views and maps a view back to its Window and Activity.
 * getWindowDecorViews reads the global root list, through the public inspector on API 29 and up
 * and by reflection before that. findWindow and findActivity work from a single view, and
 * getCurrentActivity walks the root list from the top. No state is kept between calls.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inspector.WindowInspector;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The app's windows: their root views, the window and the activity a view belongs to.
 */
public class WindowManagerHelper {

    /**
     * @return the root views of all windows of this process, bottom first; null when they cannot be
     * read
     */
    @SuppressWarnings("unchecked")
    public static View[] getWindowDecorViews() {
        try {
            List<View> views;
            if (Build.VERSION.SDK_INT >= 29) {
                views = WindowInspector.getGlobalWindowViews();
            } else {
                // Before API 29 the list is read reflectively; a missing class, method or field,
                // or denied access, lands in the catch below and yields null.
                Class<?> global = Class.forName("android.view.WindowManagerGlobal");
                Object instance = global.getMethod("getInstance").invoke(null);
                Field field = global.getDeclaredField("mViews");
                field.setAccessible(true);
                views = (List<View>) field.get(instance);
            }
            // The array is a snapshot of the list at this moment; later window changes do not
            // alter it.
            return views.toArray(new View[0]);
        } catch (Throwable e) {
            return null;
        }
    }

    public static View[] getRootViews() {
        return getWindowDecorViews();
    }

    public static Window getWindowFromView(View view) {
        return findWindow(view, true);
    }

    /**
     * @param fromRoot look up the window of the view's root view, not of the view itself
     * @return the window whose root view it is, or null
     */
    public static Window findWindow(View view, boolean fromRoot) {
        View root = fromRoot ? view.getRootView() : view;
        // Walks the root's class chain up to but excluding View, taking the first declared mWindow
        // field that holds a Window; a root whose class is exactly View skips straight to the
        // activity check.
        for (Class<?> type = root.getClass(); type != View.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("mWindow");
                field.setAccessible(true);
                Object window = field.get(root);
                if (window instanceof Window) {
                    return (Window) window;
                }
            } catch (Throwable ignored) {
                // not declared here, or not readable: go on with the activity's window
            }
        }
        Activity activity = findActivity(root);
        // The activity's window counts only when its decor view is this very root, so another
        // window made with the same activity context yields null.
        if (activity != null && activity.getWindow() != null && activity.getWindow().peekDecorView() == root) {
            return activity.getWindow();
        }
        return null;
    }

    /**
     * @return the activity whose context the view, or its first descendants, were made with
     */
    public static Activity findActivity(View view) {
        // Visits the view, then its first child, then that child's first child, stopping at a leaf
        // or an empty group; siblings are never checked.
        for (View v = view; v != null; v = v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? ((ViewGroup) v).getChildAt(0) : null) {
            // Unwraps ContextWrapper layers, since a view's context may wrap the activity rather
            // than be it.
            for (Context context = v.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
            }
        }
        return null;
    }

    /**
     * @return the activity of the topmost window that has one and is not finishing, or null
     */
    public static Activity getCurrentActivity() {
        View[] roots = getWindowDecorViews();
        // Starts at the last root, the topmost window; a null list makes the start index -1, so
        // the loop is skipped and null is returned.
        for (int i = roots == null ? -1 : roots.length - 1; i >= 0; i--) {
            Activity activity = findActivity(roots[i]);
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }
}
