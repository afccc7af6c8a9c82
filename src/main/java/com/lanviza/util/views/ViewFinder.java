/*
 * Wraps ViewUtils' tree walks: typed filtering, index lookup and hit testing delegate to inherited
 * helpers, while collectRects and findScrollableViewAt walk and measure the views directly, using
 * screen coordinates from getLocationOnScreen.
 */
package com.lanviza.util.views;

import android.graphics.Rect;
import android.view.View;

import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches a view tree: {@link ViewUtils} with typed results and the searches the capture and touch
 * code make.
 */
public class ViewFinder extends ViewUtils {

    /**
     * @return the views under {@code root}, itself included, that are instances of {@code type}
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> findViews(View root, Class<T> type) {
        return filter(root, type);
    }

    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        // Same as findViews, with T limited to View subclasses.
        return findViews(root, type);
    }

    public static int indexInParent(View view) {
        return findViewIndex(view);
    }

    /**
     * @return the rects on screen of the measured ad views under {@code root}
     */
    public static List<ViewRect> collectRects(View root) {
        List<ViewRect> rects = new ArrayList<ViewRect>();
        for (Object found : filterPrefix(root, Strings.COM_GOOGLE_ADS_AD_VIEW)) {
            // Each match is cast to View unchecked, so filterPrefix is relied on to yield only
            // views.
            View ad = (View) found;
            int width = ad.getMeasuredWidth();
            int height = ad.getMeasuredHeight();
            // A view that is not yet measured, or measured at zero size, is skipped, so an ad that
            // has not been laid out adds no rect.
            if (width > 0 && height > 0) {
                int[] position = new int[2];
                ad.getLocationOnScreen(position);
                // Screen coordinates; e.g. a 320x50 ad at (0, 1800) gives Rect(0, 1800, 320,
                // 1850), and every rect carries the same network name.
                rects.add(new ViewRect(Strings.COM_GOOGLE_ADS_AD_VIEW, ad, new Rect(position[0], position[1], position[0] + width, position[1] + height)));
            }
        }
        return rects;
    }

    /**
     * @return the deepest view under {@code root} at the screen point, or null
     */
    public static View findViewAt(View root, int x, int y) {
        // A null root gives null without calling hittestView.
        return root == null ? null : hittestView(root, x, y);
    }

    /**
     * @return {@code start} or its nearest ancestor that can scroll and holds the screen point, or
     * null
     */
    public static View findScrollableViewAt(View start, int x, int y) {
        int[] position = new int[2];
        // Climbs through getParent while the parent is a View; a parent that is not a View, such
        // as the top of the window, ends the walk.
        for (View v = start; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            v.getLocationOnScreen(position);
            // The left and top edges count as inside and the right and bottom edges do not; e.g. a
            // 100x100 view at (50, 50) holds x 50 to 149.
            boolean holdsPoint = x >= position[0] && y >= position[1] && x < position[0] + v.getWidth() && y < position[1] + v.getHeight();
            // A view that misses the point or cannot scroll does not stop the walk; its ancestors
            // are still tested, and any one scroll direction is enough.
            if (holdsPoint && (v.canScrollVertically(1) || v.canScrollVertically(-1) || v.canScrollHorizontally(1) || v.canScrollHorizontally(-1))) {
                return v;
            }
        }
        return null;
    }
}
