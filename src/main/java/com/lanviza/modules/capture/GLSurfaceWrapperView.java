package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.utils.BitmapUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class stands in for a GLSurfaceView.
 * When drawn, it reads the wrapped GLSurfaceView's content and draws it on the canvas.
 */
public class GLSurfaceWrapperView extends GLSurfaceView {

    private GLSurfaceView glSurfaceView;

    private final Object mutex = new Object();

    public GLSurfaceWrapperView(Context context) {
        super(context);
    }

    public GLSurfaceWrapperView(Context context, GLSurfaceView glSurfaceView) {
        super(context);
        this.glSurfaceView = glSurfaceView;
    }

    public void setGlSurfaceView(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        // Without a GL view (the one-argument constructor, or setGlSurfaceView(null)) there is
        // nothing to read, and only the base View drawing happens.
        if (glSurfaceView == null) {
            return;
        }
        int width = glSurfaceView.getWidth();
        int height = glSurfaceView.getHeight();

        if (width > 0 && height > 0) {// check if view is ready to be drawn

            // A one-element array lets the anonymous callback set the flag. It is read and written
            // only while holding mutex.
            final boolean[] callbackDone = {false};

            drawGLSurfaceViewOnTheCanvas(glSurfaceView, new GetBitmapFromGlSurfaceViewCallback() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    //consume the bitmap
                    canvas.drawBitmap(bitmap, new Matrix(), new Paint());

                    //unblock the threads
                    synchronized (mutex) {
                        // Both callback paths must set the flag and notify. Otherwise the waiting
                        // draw never returns.
                        callbackDone[0] = true;
                        mutex.notify();
                    }
                }

                @Override
                public void onError(String error) {
                    Log.d(Config.TAG, error);

                    //unblock the threads
                    synchronized (mutex) {
                        callbackDone[0] = true;
                        mutex.notify();
                    }
                }
            });

            //wait for callback to be executed
            //this is potentially dangerous since we are holding the view thread, however, we won't congest that much
            //since we are waiting on that thread, which of now is locked anyway since we are busy drawing.
            synchronized (mutex) {
                // An interrupt ends the wait early, and onDraw returns whether or not the bitmap
                // was drawn.
                try {
                    // The flag is checked before waiting, so a callback that finishes before
                    // wait() starts is not missed. The loop also absorbs spurious wakeups.
                    while (!callbackDone[0]) {
                        mutex.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Pulls the bitmap from the open gl surface using queue events.
     * Writes the data on the android canvas.
     */
    private void drawGLSurfaceViewOnTheCanvas(final GLSurfaceView glSurfaceView, final GetBitmapFromGlSurfaceViewCallback callback) {

        try {

            final Runnable getBitmapFromGlSurfaceViewRunnable = new Runnable() {
                @Override
                public void run() {

                    // This runs on the GL thread through queueEvent, so the current EGL context is
                    // the wrapped surface's.
                    GL10 gl10 = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();

                    final Bitmap bitmap = BitmapUtils.createBitmapFromGLSurface(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight(), gl10);

                    if (bitmap == null) {
                        callback.onError("createBitmapFromGLSurface returned null");
                    } else { // bitmap is ready, notify the callback
                        callback.onBitmapReady(bitmap);
                    }
                }
            };

            // The read runs asynchronously on the GL thread, and onDraw blocks until a callback
            // fires.
            glSurfaceView.queueEvent(getBitmapFromGlSurfaceViewRunnable);

        } catch (Exception e) {
            // Only failures while building or queueing the runnable are caught here. Calling
            // onError releases the waiting draw.
            callback.onError("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());

        } catch (OutOfMemoryError e) {
            callback.onError("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + e.getMessage());
        }
    }

    /**
     * Each request calls exactly one of these methods from the queued runnable.
     */
    public interface GetBitmapFromGlSurfaceViewCallback {
        void onBitmapReady(Bitmap bitmap);
        void onError(String error);
    }

}
