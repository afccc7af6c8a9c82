package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * This class stands in for a SurfaceHolder (SurfaceView, VideoView etc) the app is using.
 * When drawn, it draws the holder's cached bitmap on the canvas.
 */
public class SurfaceHolderWrapperView extends View {

    private BitmapSurfaceHolder surfaceHolder;

    public SurfaceHolderWrapperView(Context context) {
        super(context);
    }

    public void setSurfaceHolder(BitmapSurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Without a holder, only the base View drawing happens. Call setSurfaceHolder before
        // drawing to get the cached content.
        if (surfaceHolder != null) {
            surfaceHolder.drawCachedBitmapOntoCanvas(canvas);
        }
    }
}
