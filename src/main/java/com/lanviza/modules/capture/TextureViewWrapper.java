package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

/**
 * This class stands in for a TextureView.
 * When drawn, it draws the wrapped TextureView's current bitmap on the canvas.
 */
public class TextureViewWrapper extends View {

    private TextureView textureView;

    public TextureViewWrapper(Context context) {
        super(context);
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // OutOfMemoryError and any exception are swallowed, so a failed copy leaves this area
        // blank instead of breaking the draw pass.
        try {

            if (textureView != null) {

                // TextureView.getBitmap returns a new bitmap of the view's size on every draw. It
                // returns null when no surface is available yet.
                final Bitmap bitmap = textureView.getBitmap();

                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, new Matrix(), new Paint());
                }
            }

        } catch (OutOfMemoryError | Exception e) {
            // Do nothing
        }
    }
}
