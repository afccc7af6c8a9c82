package com.lanviza.modules.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.modules.capture.restore.GLSurfaceViewMask;
import com.lanviza.modules.capture.restore.OverlayAction;
import com.lanviza.modules.capture.restore.OverlayRenderer;
import com.lanviza.modules.capture.restore.Restorable;
import com.lanviza.modules.capture.restore.TextColorRestorer;
import com.lanviza.modules.capture.restore.TextureViewMask;
import com.lanviza.modules.capture.restore.ViewAlphaMask;
import com.lanviza.modules.capture.restore.WebViewWrapper;
import com.lanviza.modules.capture.restore.WillNotDrawRestorer;
import com.lanviza.util.constants.ClassNames;
import com.lanviza.util.views.ViewFinder;
import com.lanviza.util.views.ViewRect;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains logic to render {@link android.view.View} instances into a {@link Canvas} instances.
 * This process includes the following:
 *
 * <ul>
 *     <li>Applying proper {@link Matrix} configuration</li>
 *     <li>Searching through current views for 'special' cases - i.e. instances that may require
 *     special handling.</li>
 *     <li>Applying necessary tranformations (i.e. hiding password text) to said instances</li>
 *     <li>Taking the view bitmap representation (via {@link View#draw(Canvas)}</li>
 *     <li>Undoing any previous modifications to the views</li>
 * </ul>
 */
public class ViewRenderer {
    /**
     * Matches only when every bit of this constant is set in the input type.
     */
    private static final int PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    /**
     * A numeric password field (a PIN), matched the same way.
     */
    private static final int NUMBER_PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    /**
     * Alpha 0. Text drawn in this colour disappears and leaves the background visible.
     */
    private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);

    private final ViewFilter filter;
    private final List<View> views;
    private final List<ViewRect> collectedRects;
    private final Canvas canvas;
    private final CaptureFlags flags;

    public ViewRenderer(Canvas canvas, List<View> views, List<ViewRect> outRects, ViewFilter filter, CaptureFlags flags) {
        this.canvas = canvas;
        this.views = views;
        this.collectedRects = outRects;
        this.filter = filter;
        this.flags = flags;
    }

    /**
     * Renders a view into the canvas. The process includes several steps:
     * <p>
     * <ul>
     *     <li>Getting view location on screen and applying it to the translation matrix</li>
     *     <li>Getting view configuration through {@link #collectActions(View, ViewFilter, ScreenshotSink)}</li>
     *     <li>Rendering the view into the canvas</li>
     *     <li>Undoing the configurations previously applied</li>
     * </ul>
     * <p>
     * This method always undoes the configuration applied to the views, even if drawing fails.
     */
    private void renderView(Canvas canvas, ViewFilter f, View v) {
        // An excluded root is neither masked nor drawn. draw() still collects its rects.
        if (f.isExcluded(v)) {
            return;
        }

        final int[] pos = new int[2];
        final Matrix matrix = new Matrix();

        // getting X,Y location of the view on screen
        v.getLocationOnScreen(pos);

        // setting translate matrix for view's canvas on screen
        matrix.setTranslate(pos[0], pos[1]);
        // Replaces the canvas matrix for each view rather than concatenating, so one view's offset
        // never carries into the next.
        canvas.setMatrix(matrix);

        // Every change made here is undone in the finally block, even if draw() throws.
        ActionList actions = collectActions(v, f, null);

        try {
            v.draw(canvas);
        } finally {
            restoreAll(actions);
        }
    }

    /**
     * Go through all planned actions to "undo" any previous modifications
     * made to may target views prior to its rendering.
     * @param actions
     */
    private void restoreAll(ActionList actions) {
        // Restores run in the order the changes were made, not reversed.
        for (Restorable restorable : actions.actions) {
            restorable.restore();
        }
    }

    /**
     * Renders all views into the canvas and collects their rects. If an {@link OverlayRenderer}
     * is given, the rendering is handed to it together with a renderer that draws the views.
     *
     * @param next an optional renderer that wraps the view rendering
     */
    public void render(OverlayRenderer next) {
        // With an overlay, the overlay decides when the views draw. Whatever is handed back as
        // next is drawn before the views, so it ends up underneath them.
        if (next != null) {
            next.draw(canvas, new OverlayRenderer() {
                @Override
                public void draw(Canvas canvas, OverlayRenderer next) {

                    if (next != null) {
                        next.draw(canvas, null);
                    }

                    for (View view : views) {
                        renderView(canvas, filter, view);
                        collectedRects.addAll(ViewFinder.collectRects(view));
                    }
                }
            });

        } else {
            for (View view : views) {
                renderView(canvas, filter, view);
                collectedRects.addAll(ViewFinder.collectRects(view));
            }
        }
    }

    private static class ActionList {
        public List<Restorable> actions = new ArrayList<Restorable>();
    }

    /**
     * Each mask is inserted at index i + 1 so it sits directly above its target in the parent.
     * Every inserted view and changed property gets a Restorable.
     */
    private ActionList collectActions(View target, ViewFilter f, ScreenshotSink sink) {
        ActionList actions = new ActionList();

        for (SurfaceView surface : ViewFinder.findAll(target, SurfaceView.class)) {
            if (f.isExcluded(surface)) {
                continue;
            }

            // A restorer is added only when the flag was actually changed.
            if (surface.willNotDraw()) {
                surface.setWillNotDraw(false); // force surface mask to be drawn
                Restorable restorer = new WillNotDrawRestorer(surface);
                actions.actions.add(restorer);
            }

            ViewGroup parent = (ViewGroup) surface.getParent();

            // GLSurfaceView content is drawn through a mask placed above it
            if (surface instanceof GLSurfaceView) {

                int i = ViewFinder.indexInParent(surface);
                GLSurfaceView view = new GLSurfaceViewMask(surface.getContext(), (GLSurfaceView) surface);
                view.layout(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom());
                view.invalidate();
                view.setWillNotDraw(false); // force surface mask to be drawn

                // add a mask over the surfaceview
                parent.addView(view, i + 1);
                // and later restore
                Restorable restorer = new OverlayAction(view);
                actions.actions.add(restorer);
            }

            // Matched by exact class name, so subclasses do not get this mask. A GLSurfaceView of
            // that class gets both masks.
            if (surface.getClass().getName().equals(ClassNames.MASKED_SURFACE_CLASS)) {
                ViewGroup surfaceParent = (ViewGroup) surface.getParent();
                int i = ViewFinder.indexInParent(surface);
                GLSurfaceViewMask mask = new GLSurfaceViewMask(surface.getContext());
                mask.setSurface(null);

                mask.layout(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom());

                // add a mask over the surfaceview
                surfaceParent.addView(mask, i + 1);
                // and later restore
                mask.invalidate();
                Restorable restorer = new OverlayAction(mask);
                actions.actions.add(restorer);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Texture views only exist since API Level 14
            for (TextureView texture : ViewFinder.findAll(target, TextureView.class)) {
                if (f.isExcluded(texture)) {
                    continue;
                }

                ViewGroup surfaceParent = (ViewGroup) texture.getParent();
                int i = ViewFinder.indexInParent(texture);
                TextureViewMask mask = new TextureViewMask(texture.getContext());
                mask.setTextureView(texture);

                mask.layout(texture.getLeft(), texture.getTop(), texture.getRight(), texture.getBottom());

                // add a mask over the textureview
                surfaceParent.addView(mask, i + 1);
                // and later restore
                mask.invalidate();
                Restorable restorer = new OverlayAction(mask);
                actions.actions.add(restorer);
            }
        }


        for (WebView webView : ViewFinder.findAll(target, WebView.class)) {
            if (f.isExcluded(webView)) {
                continue;
            }

            ViewGroup surfaceParent = (ViewGroup) webView.getParent();
            int i = ViewFinder.indexInParent(webView);
            WebViewWrapper mask = new WebViewWrapper(webView.getContext());
            mask.setWebView(webView);

            // The wrapper takes the web view's scroll offset so the visible region matches. Below
            // API 14 the offset is not copied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mask.setScrollX(webView.getScrollX());
                mask.setScrollY(webView.getScrollY());
            }

            mask.layout(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());

            // add a mask over the webview
            surfaceParent.addView(mask, i + 1);
            // and later restore
            mask.invalidate();
            Restorable restorer = new OverlayAction(mask);
            actions.actions.add(restorer);
        }


        // The layer type is switched and reverted at once, so no Restorable is needed. Only the
        // exact class name matches.
        if (flags.isAppBarLayoutFixEnabled()) {
            // toggle the layer type of AppBarLayout views
            for (View view : ViewFinder.findAll(target, LinearLayout.class)) {
                if (view.getClass().getName().compareTo("android.support.design.widget.AppBarLayout") != 0) {
                    continue;
                }

                int original = view.getLayerType();
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Revert to the original layer type
                view.setLayerType(original, null);
            }
        }

        // masking password views
        if (!flags.isHidingAllInputs()) {
            // hide the text of visible password fields
            for (TextView input : ViewFinder.findAll(target, TextView.class)) {
                int type = input.getInputType();
                if ((type & PASSWORD_INPUT_TYPE) == PASSWORD_INPUT_TYPE
                        || (type & NUMBER_PASSWORD_INPUT_TYPE) == NUMBER_PASSWORD_INPUT_TYPE) {
                    // Views that are invisible or gone are left untouched.
                    if (input.getVisibility() == View.VISIBLE) {
                        // we need to mask the view
                        TextColorRestorer restorer = new TextColorRestorer(input);
                        input.setTextColor(TRANSPARENT); // hide it
                        actions.actions.add(restorer);
                    }
                }
            }
        }


        // hide the text of all visible input fields
        if (flags.isHidingAllInputs()) {
            // In this mode only EditText is masked. A plain TextView with a password input type is
            // drawn as is.
            for (EditText input : ViewFinder.findAll(target, EditText.class)) {
                if (input.getVisibility() == View.VISIBLE) {
                    // we need to mask the view
                    TextColorRestorer restorer = new TextColorRestorer(input);
                    input.setTextColor(TRANSPARENT); // hide it
                    actions.actions.add(restorer);
                }
            }
        }

        // NativeScript fix
        if (flags.isNativeScriptFixEnabled()) {
            // Views are only invalidated. Nothing is changed, so nothing needs restoring.
            for (View view : ViewFinder.findAll(target, View.class)) {
                String nativeScriptPackage = "org.nativescript.widgets.";

                if (view.getClass().getName().startsWith(nativeScriptPackage)) {
                    // invalidate so the view redraws into the canvas
                    view.invalidate();
                }
            }
        }


        // hide the views whose ids the filter lists
        for (int id : f.getHiddenViewIds()) {
            for (View view : ViewFinder.findById(target, id)) {
                ViewAlphaMask restorer = new ViewAlphaMask(view);
                view.setAlpha(0);
                actions.actions.add(restorer);
            }
        }

        return actions;
    }
}
