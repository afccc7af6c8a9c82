/*
 * Tracks hidden views by id rather than by reference, so any view carrying a registered id counts
 * as hidden. hide gives id-less views a fresh id before storing it, and isHiddenInLayout extends
 * the check up the parent chain.
 */
package com.lanviza.modules.capture;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.Config;
import com.lanviza.utils.ViewUtils;

import java.util.HashSet;
import java.util.Set;

public class HiddenViews {

    private Set<Integer> ids = new HashSet<Integer>();

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public boolean isHidden(View view) {
        return ids.contains(view.getId());
    }

    /**
     * True when the view or any ancestor that is a View has a registered id; non-View parents are
     * walked past but never matched.
     */
    public boolean isHiddenInLayout(View view) {
        if (ids.contains(view.getId())) {
            return true;
        } else {
            // check whether any ancestor is hidden; visited parents guard against cycles
            Set<ViewParent> parents = new HashSet<ViewParent>(16);

            ViewParent parent = view.getParent();
            while (parent != null) {
                parents.add(parent);

                if (parent instanceof View) {
                    if (ids.contains(((View) parent).getId())) {
                        return true;
                    }
                }

                parent = parent.getParent();

                if (parents.contains(parent)) {
                    break;
                }
            }
        }

        return false;
    }

    public void hide(View view) {
        if (view == null) {
            Log.d(Config.TAG, "View is null. Cannot hide null views.");
            return;
        }
        int viewId = view.getId();

        // Every id-less view shares NO_ID, so the view first gets a generated id, set on the view
        // itself, before being stored.
        if (viewId == View.NO_ID) {
            viewId = ViewUtils.generateViewId();
            view.setId(viewId);
        }

        hide(Integer.valueOf(viewId));
    }

    public void hide(Integer id) {
        ids.add(id);
    }

    public Set<Integer> getIds() {
        return ids;
    }

}
