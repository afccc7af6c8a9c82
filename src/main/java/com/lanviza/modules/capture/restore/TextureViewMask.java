/*
 * Adds nothing to TextureViewWrapper but a constructor taking the context, so all drawing comes
 * from the parent class.
 */
package com.lanviza.modules.capture.restore;

import android.content.Context;

import com.lanviza.modules.capture.TextureViewWrapper;

/**
 * The view placed above a TextureView during a capture: it draws the TextureView's bitmap.
 */
public class TextureViewMask extends TextureViewWrapper {

    public TextureViewMask(Context context) {
        super(context);
    }
}
