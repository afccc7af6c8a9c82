/*
 * Wraps the app's real SurfaceHolder. The app locks and posts as usual but draws into an offscreen
 * bitmap. Posting copies that bitmap onto the real surface and stores a copy in lastFrame, which
 * drawCachedBitmapOntoCanvas paints into the screenshot. Every other method passes straight
 * through, so callbacks, size and format still act on the real surface.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stands in for the holder of an app's SurfaceView, whose content a screenshot cannot read: the app
 * draws each frame into a bitmap here, which is then posted to the real surface and kept as the
 * last frame, for {@link SurfaceHolderWrapperView} to draw into the screenshot.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {

    private final SurfaceHolder holder;
    private Bitmap drawing;
    private Bitmap lastFrame;
    private Rect dirty;

    public BitmapSurfaceHolder(SurfaceHolder holder) {
        this.holder = holder;
    }

    @Override
    public Canvas lockCanvas() {
        return lockCanvas(null);
    }

    /**
     * @return a canvas over this holder's bitmap, the size of the surface, or null while the surface
     * has no size
     */
    @Override
    public Canvas lockCanvas(Rect dirty) {
        Rect frame = holder.getSurfaceFrame();
        if (frame.width() <= 0 || frame.height() <= 0) {
            return null;
        }
        // A new bitmap is made only when the surface size changes, which drops the old content. A
        // 1080 by 1920 frame costs 1080 × 1920 × 4 = 8,294,400 bytes, and lastFrame holds a second
        // bitmap of that size.
        if (drawing == null || drawing.getWidth() != frame.width() || drawing.getHeight() != frame.height()) {
            drawing = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        }
        // Saved so the post asks the real surface for the same dirty rect. lockCanvas() passes
        // null, meaning the whole surface.
        this.dirty = dirty;
        return new Canvas(drawing);
    }

    /**
     * Posts the drawn frame to the real surface and keeps a copy of it.
     */
    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // Call only after a lockCanvas that returned a canvas, since drawing must exist. The
        // canvas argument is ignored and drawing is posted. If the real surface gives no canvas,
        // the post is skipped but the frame is still cached.
        Canvas surface = holder.lockCanvas(dirty);
        if (surface != null) {
            surface.drawBitmap(drawing, 0, 0, null);
            holder.unlockCanvasAndPost(surface);
        }
        synchronized (this) {
            // A copy is taken because drawing is overwritten by the next frame. The lock keeps
            // drawCachedBitmapOntoCanvas from reading lastFrame while it is being replaced.
            lastFrame = drawing.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public synchronized void drawCachedBitmapOntoCanvas(Canvas canvas) {
        if (lastFrame != null) {
            canvas.drawBitmap(lastFrame, 0, 0, null);
        }
    }

    @Override
    public void addCallback(Callback callback) {
        holder.addCallback(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        holder.removeCallback(callback);
    }

    @Override
    public boolean isCreating() {
        return holder.isCreating();
    }

    @Override
    public void setType(int type) {
        holder.setType(type);
    }

    @Override
    public void setFixedSize(int width, int height) {
        holder.setFixedSize(width, height);
    }

    @Override
    public void setSizeFromLayout() {
        holder.setSizeFromLayout();
    }

    @Override
    public void setFormat(int format) {
        holder.setFormat(format);
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
        holder.setKeepScreenOn(screenOn);
    }

    @Override
    public Surface getSurface() {
        return holder.getSurface();
    }

    @Override
    public Rect getSurfaceFrame() {
        return holder.getSurfaceFrame();
    }
}
