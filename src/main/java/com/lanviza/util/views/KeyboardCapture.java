/*
 * Static helpers: isForced reads a JVM system property, and draw paints a dark grey block over the
 * window area that the IME insets report.
 */
package com.lanviza.util.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * The soft keyboard is drawn by another process, so a capture cannot show it. Keyboard capture
 * marks where it covers a window instead.
 */
public class KeyboardCapture {

    /**
     * @return true when the system property {@code lanviza.keyboardCapture} is "true"
     */
    public static boolean isForced() {
        // Boolean.getBoolean is false when the property is unset or holds anything but "true",
        // ignoring case.
        return Boolean.getBoolean("lanviza.keyboardCapture");
    }

    /**
     * Fills the part of the window that the keyboard covers, in the canvas's screen coordinates.
     */
    public static void draw(Canvas canvas, View root) {
        // Root window insets with typed IME queries need Android R (API 30), so older devices draw
        // nothing.
        WindowInsets insets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? root.getRootWindowInsets() : null;
        if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
            Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
            int[] position = new int[2];
            root.getLocationOnScreen(position);
            Paint paint = new Paint();
            paint.setColor(Color.DKGRAY);
            // The IME inset counts up from the root's bottom edge; e.g. a root at screen y 0 that
            // is 2000 tall, with an 800 px inset, is filled from y 1200 to 2000 across its width.
            int bottom = position[1] + root.getHeight();
            canvas.drawRect(position[0], bottom - keyboard.bottom, position[0] + root.getWidth(), bottom, paint);
        }
    }
}
