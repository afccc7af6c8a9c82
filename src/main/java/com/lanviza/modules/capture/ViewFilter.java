/*
 * Adds to HiddenViews a static set of activity class names, filled through any instance and read
 * by the static isExcluded.
 */
package com.lanviza.modules.capture;

import android.app.Activity;
import android.view.View;

import com.lanviza.utils.WindowManagerHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The views left out of recordings: {@link HiddenViews} (views hidden by id, drawn transparent in
 * screenshots) plus whole screens, by activity class name, whose views are neither drawn nor
 * reported as touch targets.
 */
public class ViewFilter extends HiddenViews {

    /**
     * Static, because views are checked where no filter is at hand (touch recording).
     */
    private static final Set<String> hiddenScreens = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Leaves out every view of the screen whose activity class name is {@code screenName}.
     */
    public void hideViewsMatching(String screenName) {
        // The set is shared by every filter, so a screen hidden through one is excluded for all.
        hiddenScreens.add(screenName);
    }

    /**
     * @return true when the view was not hidden before
     */
    public boolean hideView(View view) {
        // The id count before and after gives the result: with 3 ids, a new view makes 4 and true,
        // an already hidden one leaves 3 and false.
        int before = getIds().size();
        hide(view);
        return getIds().size() != before;
    }

    /**
     * @return true when the id was not hidden before
     */
    public boolean hideViewId(Integer id) {
        int before = getIds().size();
        hide(id);
        return getIds().size() != before;
    }

    public Set<Integer> getHiddenViewIds() {
        return getIds();
    }

    /**
     * @return true when the view belongs to a screen hidden with {@link #hideViewsMatching}
     */
    public static boolean isExcluded(View view) {
        Activity activity = WindowManagerHelper.findActivity(view);
        // The name is the activity's fully qualified class name, matched exactly; a view with no
        // activity found is never excluded.
        return activity != null && hiddenScreens.contains(activity.getClass().getName());
    }
}
