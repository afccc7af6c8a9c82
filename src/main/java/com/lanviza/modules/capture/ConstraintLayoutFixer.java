/*
 * Asks every ConstraintLayout under a root view to lay itself out again, but only when the capture
 * flags report debug mode. The class and its requestLayout method are looked up once by reflection
 * in the constructor, so the code also runs when that library is absent. If the lookup fails, both
 * fields stay null and fixLayouts does nothing. Otherwise fixLayouts finds each matching view and
 * invokes the method on it, ignoring any failure.
 */
package com.lanviza.modules.capture;

import android.view.View;

import com.lanviza.util.view.ViewFinder;

import java.lang.reflect.Method;

public class ConstraintLayoutFixer implements ViewRelayoutListener {

    private Class layoutClass;
    private Method requestLayoutMethod;

    public ConstraintLayoutFixer() {
        layoutClass = null;
        requestLayoutMethod = null;
        try {
            layoutClass = Class.forName("androidx.constraintlayout.widget.ConstraintLayout");
            requestLayoutMethod = layoutClass.getMethod("requestLayout");
        } catch (Throwable ignored) {
            // exception gives requestLayoutMethod is null
        }
    }

    private void requestLayoutOf(View view) {
        try {
            requestLayoutMethod.invoke(view);
        } catch (Throwable error) {
            // fail silently to avoid crashes
        }
    }

    @Override
    public void fixLayouts(View rootView, CaptureFlags captureFlags) {
        if (!captureFlags.isDebugMode()) {
            return;
        }

        if (layoutClass == null || requestLayoutMethod == null) {
            return;
        }

        for (Object view : ViewFinder.findViews(rootView, this.layoutClass)) {
            requestLayoutOf((View) view);
        }
    }

}
