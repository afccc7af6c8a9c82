/*
 * Draws a round colored button for the editor's palette and reports its color to a
 * ColorSelectCallback when pressed while its selection flag is set. On API 16 and later the
 * constructor builds a rounded-rectangle background whose corner radius equals its 500-pixel size,
 * so it renders as a circle. It then runs toggleSelect, which flips the flag it was given and sets
 * the ring to match.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;

/**
 * A button in the shape of circle, as the selected colors in the editor
 */
public class CircleButton extends Button {

	private final ColorSelectCallback callback;

	/**
	 * Decides whether a press fires the callback; on API 16 and later toggleSelect keeps it paired
	 * with the ring width.
	 */
	private boolean isColorSelected;

	private final int color;

	private GradientDrawable gradientDrawable = null;

	private static final int STROKE_WIDTH = 8;

	private static final int DEFAULT_PRESSED_RING_WIDTH_DIP = 4;

	public CircleButton(Context context, int color, boolean isColorSelected, ColorSelectCallback callback) {
		super(context);

		this.callback = callback;
		this.isColorSelected = isColorSelected;
		this.color = color;

		final int size = 500;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			gradientDrawable = new GradientDrawable();
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			gradientDrawable.setCornerRadius(size);
			gradientDrawable.setColor(color);
			gradientDrawable.setSize(size, size);
			gradientDrawable.setStroke(STROKE_WIDTH, Color.GREEN);

			this.setBackground(gradientDrawable);

			this.toggleSelect();
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);

		if (!pressed) {
			return;
		}

		// Only the press (pressed true), not the release, can fire the callback, and only while
		// the flag is set.
		if (isColorSelected) {
			callback.colorSelected(this, color);
		}
	}

	/**
	 * A set flag becomes cleared with an 8-pixel green ring, and a cleared flag becomes set with
	 * no ring. Below API 16 gradientDrawable stays null, so nothing changes.
	 */
	public void toggleSelect() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (this.isColorSelected()) {
				this.isColorSelected = false;
				gradientDrawable.setStroke(STROKE_WIDTH, Color.GREEN);
			} else {
				this.isColorSelected = true;
				gradientDrawable.setStroke(0, Color.GREEN);
			}
		}
	}

	public boolean isColorSelected() {
		return this.isColorSelected;
	}
}
