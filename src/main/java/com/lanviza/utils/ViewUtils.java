package com.lanviza.utils;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.modules.capture.HiddenViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class contains {@link android.view.View} utility methods, such as search
 * for {@link android.view.View} by class.
 */
public class ViewUtils {
    /** Whether view has password input */
    public final static int INPUT_TYPE_TEXT_PASSWORD = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    /** Whether view has numeric password (PIN) input */
    public final static int INPUT_TYPE_NUMBER_PASSWORD = InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_VARIATION_PASSWORD;


    /**
     * Print view tree and return the result as {@link java.lang.String} buffer
     * @param v root view
     * @param indent indent width
     *
     * @return text representation of view tree
     */
    private static String printViewTree(View v, int indent) {
        // Each level adds 4 spaces of indent before the class name. For example, a grandchild line
        // starts with 8 spaces.
        StringBuilder builder = new StringBuilder(32);

        while(builder.length() < indent)
            builder.append(' ');

        builder.append(v.getClass().toString());

        builder.append(" #").append(v.getId());

        builder.append(' ');

        int[] buf = new int[2];

        v.getLocationOnScreen(buf);

        String reason = "";

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            reason += " TextView.text='" + tv.getText() + "'";
        }

        if (v.willNotCacheDrawing()) {
            reason += " willNotCacheDrawing";
        }

        if (v.willNotDraw()) {
            reason += " willNotDraw";
        }

        if (v.getVisibility() != View.VISIBLE) {
            reason += " visibility=" + v.getVisibility();
        }

        if (!v.isShown()) {
            reason += " !isShown";
        }

        if(v instanceof GLSurfaceView) {
            builder.append(" GLSurfaceView");
        }

        if(v instanceof SurfaceView) {
            builder.append(" SurfaceView");

            // workaround to check if google maps
            if (v.getClass().getName().startsWith("maps.")) {
                builder.append(" GoogleMaps");
            }
        }

        // TextureView exists from API 14, so the class check is guarded.
        if(Build.VERSION.SDK_INT >= 14 && v instanceof TextureView) {
            builder.append(" TextureView");
        }

        builder.append(" (" + buf[0] + ","
                + buf[1] + " "
                + v.getMeasuredWidth() + "x" + v.getMeasuredHeight() + ")" + reason);

        if(v instanceof WebView) {
            WebView wv = (WebView) v;
            builder.append(" url: ");
            builder.append(wv.getUrl());
        }

        builder.append("\n");

        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            // Recursion depth equals the depth of the view tree.
            for(int i = 0; i < vg.getChildCount(); i ++) {
                builder.append(printViewTree(vg.getChildAt(i), indent + 4));
            }
        }

        return builder.toString();
    }

    /**
     * Print view tree and return the result as {@link java.lang.String} buffer
     * @param v root view
     *
     * @return text representation of view tree
     */
    public static String printViewTree(View v) {
        return printViewTree(v, 0);
    }

    // Builds a list with the class name of a shown view and, for a view group,
    // a list of its shown children (class names, or printed trees for child groups)
    public static List visibleTreeList(View v) {

        // A view that is not shown yields an empty list.
        ArrayList arrayList = new ArrayList();

        if (v.isShown()) {
            arrayList.add(v.getClass().getName());
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                ArrayList<Object> children = new ArrayList<Object>();
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View viewAt = vg.getChildAt(i);
                    if (viewAt.isShown()) {
                        if (viewAt instanceof ViewGroup) {
                            // A shown child group contributes its whole printed tree as one
                            // string, with no shown check below it. A shown leaf contributes only
                            // its class name.
                            children.add(ViewUtils.printViewTree(viewAt));
                        } else {
                            children.add(viewAt.getClass().getName());
                        }
                    }

                }
                arrayList.add(children);
            }
        }

        return arrayList;
    }

    /**
     * Recursively extract {@code clazz} views from a given root view {@code v}.
     *
     * @param v root view
     * @param clazz view class which we need
     * @param dst list where to store extracted {@code clazz} views
     *
     * @return {@code dst} object.
     */
    @SuppressWarnings("unchecked")
    private static List filter(View v, Class clazz,List dst) {
        // Pre-order: a matching parent is added before its matching descendants. The root itself
        // is included when it matches.
        if(clazz.isInstance(v)) {
            dst.add(v);
        }

        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for(int i = 0, len = vg.getChildCount(); i < len; i ++) {
                filter(vg.getChildAt(i), clazz, dst);
            }
        }

        return dst;
    }

    /**
     * Recursively extract {@code clazz} views from a given root view {@code v}.
     *
     * @param v root view
     * @param clazz view class which we need
     *
     * @return list of {@link View}s
     */
    public static List filter(View v, Class clazz) {
        return filter(v, clazz, new ArrayList());
    }

    private static List filterPrefix(View v, String prefix, List dst) {
        if(v.getClass().getName().startsWith(prefix)) {
            dst.add(v);
        }
		
		/* traverse all subviews */
        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for(int i = 0, len = vg.getChildCount(); i < len; i ++) {
                filterPrefix(vg.getChildAt(i), prefix, dst);
            }
        }
		
		return dst;
    }

    /**
     * Recursively extract views whose class name starts with {@code prefix}
     * from a given root view {@code v}.
     *
     * @param v root view
     * @param prefix class name prefix
     *
     * @return list of {@link View}s
     */
    public static List filterPrefix(View v, String prefix) {
        return filterPrefix(v, prefix, new ArrayList());
    }

    /**
     * Returns {@code View} position from parent.
     *
     * @param v {@link android.view.View} whos index we would like to find
     *
     * @return position relative from parent layout
     */
    public static int findViewIndex(View v) {
    	// Assumes the parent is a ViewGroup. A view not found among the children also returns 0,
    	// the same as the first child.
    	ViewGroup parent = (ViewGroup) v.getParent();
    	
    	for(int i = 0, len = parent.getChildCount(); i < len; i ++) {
    		if(parent.getChildAt(i) == v) {
    			return i;
    		}
    	}
    	
    	return 0;
    }
    
    /**
     * Check whether {@code p} is {@code v} or a descendant of {@code v}.
     *
     * @param v {@link android.view.View} to check children of
     * @param p {@link android.view.View} to be searched for
     *
     * @return true if {@code p} is a descendant of {@code v}, or
     * if {@code v == p}
     */
    public static boolean isChildOf(View v, View p) {
    	if(v == p)
    		return true;
    	
    	if(v instanceof ViewGroup) {
    		ViewGroup vg = (ViewGroup) v;
    		
    		for(int i = 0, len = vg.getChildCount(); i < len; i ++) {
    			if(isChildOf(vg.getChildAt(i), p))
    				return true;
    		}
    	}
    	
    	return false;
    }

    /**
     * Find root view of {@code view}.
     *
     * @return root view, might be {@code view} if already root view.
     */
    public static View getRootView(View view) {
        // Follows getRootView until a view is its own root.
        while(view.getRootView() != null && view != view.getRootView()) {
            view = view.getRootView();
        }

        return view;
    }

    private static List<View> findById(View v, int id, List<View> dest) {
        if (v.getId() == id) {
            dest.add(v);
        }
		
		/* traverse all subviews */
        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for(int i = 0; i < vg.getChildCount(); i++) {
                findById(vg.getChildAt(i), id, dest);
            }
        }

        return dest;
    }

    public static List<View> findById(View root, int id) {
        ArrayList<View> ret = new ArrayList<View>();
        findById(root, id, ret);
        return ret;
    }

    public static ViewNode getViewTreeJson(List<View> rootViews, HiddenViews hiddenViews, int width, int height, Set<String> addToClosedCaptions) {
        Rect appRect = new Rect(0, 0, width, height);

        ViewNode rootNode = new ViewNode();
        rootNode.setName("app");
        rootNode.setWidth(width);
        rootNode.setHeight(height);

        // Each root is built and filtered on its own. An exception in one root drops only that
        // root. Captions go into the caller's set.
        for (View rootView: rootViews) {
            try {
                ViewNode viewRoot = getViewTreeJson(rootView, hiddenViews, appRect, addToClosedCaptions);
                if (shouldAddViewNode(viewRoot, appRect)) {
                    rootNode.addChild(viewRoot);
                }
            }
            catch (Exception e) {
                // skip
            }
        }

        return rootNode;
    }

    private static ViewNode getViewTreeJson(View v, HiddenViews hiddenViews, Rect appRect, Set<String> closedCaptions) {
        ViewNode node = new ViewNode();
        node.setName(v.getClass().toString());
        node.setVisibility(v.getVisibility());

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        node.setX(location[0]);
        node.setY(location[1]);

        node.setWidth(v.getMeasuredWidth());
        node.setHeight(v.getMeasuredHeight());

        CharSequence contentDescription = v.getContentDescription();
        node.setContentDescription(contentDescription != null ? contentDescription.toString() : "");

        node.setId(v.getId());
        // Below API 14 alpha is always reported as 1.
        node.setAlpha(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? v.getAlpha() : 1f);
        node.setIsFocusable(v.isFocusable());
        node.setIsEnabled(v.isEnabled());

        if (v instanceof TextView) {
            TextView textView = (TextView)v;

            // The mask requires a class and its password variation bits.
            // TYPE_CLASS_TEXT (0x1) | TYPE_TEXT_VARIATION_PASSWORD (0x80) is 0x81. A web password
            // type (0xE1) masked with 0x81 also gives 0x81. A numeric password (PIN) is
            // TYPE_CLASS_NUMBER (0x2) | TYPE_NUMBER_VARIATION_PASSWORD (0x10), 0x12. Masked text is
            // never added to the captions.
            if (hiddenViews.isHidden(v) ||
                    (textView.getInputType() & ViewUtils.INPUT_TYPE_TEXT_PASSWORD) == ViewUtils.INPUT_TYPE_TEXT_PASSWORD ||
                    (textView.getInputType() & ViewUtils.INPUT_TYPE_NUMBER_PASSWORD) == ViewUtils.INPUT_TYPE_NUMBER_PASSWORD) {
                node.setText("*****");
            }
            else {
                node.setText(textView.getText() == null ? "" :  textView.getText().toString());

                if (textView.getText() != null) {
                    // A caption is added only when this node is visible and overlaps the app rect.
                    if (shouldAddViewNode(node, appRect)) {
                        closedCaptions.add(textView.getText().toString());
                    }
                }
            }
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View childAt = vg.getChildAt(i);
                // A hidden child is skipped together with its whole subtree.
                if (hiddenViews.isHidden(childAt)) {
                    continue;
                }

                ViewNode visibleChild = getViewTreeJson(childAt, hiddenViews, appRect, closedCaptions);
                // Skip children that are not visible or lie outside the app area
                if (shouldAddViewNode(visibleChild, appRect)) {
                    node.addChild(visibleChild);
                }
            }
        }

        return node;
    }

    private static boolean shouldAddViewNode(ViewNode node, Rect appRect) {
        return node.isVisible() && node.fitsInside(appRect);
    }

    private static boolean pointInView(View v, int x, int y) {
        int[] buf = new int[2];
        v.getLocationOnScreen(buf);

        // The view area is half-open. A view at (100,200) measured 50x40 covers x 100..149 and y
        // 200..239, so (150,210) misses.
        if (x >= buf[0] && y >= buf[1]) {
            final int w = v.getMeasuredWidth();
            final int h = v.getMeasuredHeight();

            if (x < buf[0] + w && y < buf[1] + h) {
                return true;
            }
        }

        return false;
    }

    /**
     * Performs hit-test on a given root view.
     * @param root root view to perform hit test on
     * @param x x coordinate
     * @param y y coordinate
     * @return <code>null</code> if point is not inside
     */
    public static View hittestView(View root, int x, int y) {
        if (!pointInView(root, x, y))
            return null;

        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            // The first child in index order that contains the point is descended into. The
            // deepest view on that path is returned, or the group itself when no child contains
            // the point.
            for (int i = 0, len = vg.getChildCount(); i < len; i ++) {
                View v = vg.getChildAt(i);
                if (pointInView(v, x, y)) {
                    return hittestView(v, x, y);
                }
            }
        }

        return root;
    }

    /**
     * Tries to get text out of a view.
     * @param v view to read text or content description from
     * @return the text, "" if there is none, or {@code null} if {@code v} is {@code null}
     */
    public static String getTextFromView(View v) {
        // Empty text falls back to the content description. An empty description gives "", never
        // null, for a non-null view.
        if (v == null)
            return null;

        CharSequence title = null;

        if (v instanceof TextView) {
            title = ((TextView) v).getText();
            if (title != null && title.length() == 0) {
                title = null;
            }
        }

        if (title == null) {
            title = v.getContentDescription();
            if (title != null && title.length() == 0) {
                title = null;
            }
        }

        if (title != null) {
            return title.toString();
        }

        return "";
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        // Compare-and-set loop: when another thread changed the counter between get and set, it
        // retries. Returned ids stay in 1..0x00FFFFFF. For example, 0x00FFFFFF is returned, then
        // the next id is 1.
        if (Build.VERSION.SDK_INT < 17) {
            for (;;) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF)
                    newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
        else {
            return View.generateViewId();
        }
    }
}
