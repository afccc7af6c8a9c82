/*
 * A thin subclass of GLSurfaceWrapperView. Its constructors and its setter hand the GLSurfaceView
 * straight to the parent class, which does all the drawing.
 */
package com.lanviza.modules.capture.restore;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.lanviza.modules.capture.GLSurfaceWrapperView;

/**
 * The view placed above a GLSurfaceView during a capture: it draws the surface's pixels.
 */
public class GLSurfaceViewMask extends GLSurfaceWrapperView {

    public GLSurfaceViewMask(Context context) {
        super(context);
    }

    public GLSurfaceViewMask(Context context, GLSurfaceView surface) {
        super(context, surface);
    }

    /**
     * setSurface only forwards to setGlSurfaceView, so any checks or state belong to the parent
     * class.
     */
    public void setSurface(GLSurfaceView surface) {
        setGlSurfaceView(surface);
    }
}
