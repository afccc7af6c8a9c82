/*
 * Stacks an editor action bar above a frame in which a drawing panel is layered over an image of
 * the screenshot, and turns that frame back into a bitmap on request. Color picks from the action
 * bar reach the panel's brush, while save and cancel go to the FeedbackButtonsInterface given to
 * the constructor. The view starts hidden; show and hide switch its visibility. A layout listener
 * on the image sizes the panel to match the image once, the first time the image is laid out with
 * a non-zero size.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanviza.Config;

/**
 * A layout for editing (drawings to be added on) the screenshot
 */
public class EditorLayout extends LinearLayout {

	private final EditorActionBarLayout actionBar;

	private final FrameLayout content;

	private final ImageView imageToEdit;

	private DrawingPanel drawingPanel;

	public final static String DRAWING_BOARD_CONTENT_DESCRIPTION = "drawing_board";

	public EditorLayout(Context context, final Bitmap screenshotBitmap, final FeedbackButtonsInterface buttonsCallback) {

		super(context);

		this.setOrientation(LinearLayout.VERTICAL);

		actionBar = new EditorActionBarLayout(context, new EditorActionBarCallback() {

			@Override
			public void onColorSelected(int colorSelected) {
				// drawingPanel is read when a color is picked, not now, so assigning it later in
				// this constructor is enough.
				drawingPanel.setBrushColor(colorSelected);
			}

			@Override
			public void onUndo() {
				//STUB
			}

			@Override
			public void onSave() {
				buttonsCallback.onSaveEditMode();
			}

			@Override
			public void onCancel() {
				buttonsCallback.onCancelEditMode();
			}
		});
		this.addView(actionBar);

		content = new FrameLayout(context);
		content.setContentDescription(DRAWING_BOARD_CONTENT_DESCRIPTION);

		// Must add imageToEdit first, because it's the decor.
		// When it gets drawn the drawing surface has to be on_top.
		imageToEdit = new ImageView(context);
		imageToEdit.setImageBitmap(screenshotBitmap);
		imageToEdit.setAdjustViewBounds(false);

		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imageLayoutParams.gravity = Gravity.CENTER;

		content.addView(imageToEdit, imageLayoutParams);

		this.setBackgroundColor(Color.GRAY);
		// Starts hidden so the form is what appears first; FeedbackLayout calls show to enter
		// editor mode.
		this.hide();

		drawingPanel = new DrawingPanel(context);
		content.addView(drawingPanel);

		imageToEdit.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			boolean isFirstTime = true;

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {

				final int width = v.getWidth();
				final int height = v.getHeight();
				// Only the first layout with both sides above zero counts; later resizes of the
				// image leave the panel's size unchanged.
				if (isFirstTime && width > 0 && height > 0) {
					isFirstTime = false;

					drawingPanel.setDrawCanvasSize(width, height);

					// The change to the panel's layout params is posted to run after the current
					// layout pass instead of inside this callback.
					drawingPanel.post(new Runnable() {
						@Override
						public void run() {
							Log.d(Config.TAG, "run: set new LayoutParams");
							drawingPanel.getLayoutParams().width = width;
							drawingPanel.getLayoutParams().height = height;

							drawingPanel.requestLayout();
						}
					});
				}
			}
		});

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(FeedbackLayout.MARGIN, FeedbackLayout.MARGIN, FeedbackLayout.MARGIN,
				FeedbackLayout.MARGIN);
		this.addView(content, layoutParams);
	}

	public void hide() {
		this.setVisibility(View.GONE);
	}

	public Bitmap getEditedScreenshot() {
		// Dropping the old cache first makes the rebuilt one capture the screenshot and strokes as
		// they are now, not as of an earlier call.
		content.destroyDrawingCache();
		content.buildDrawingCache();
		return Bitmap.createBitmap(content.getDrawingCache());
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
	}

	public void clean() {
		// FeedbackLayout calls this on cancel so the next edit starts without the discarded
		// strokes.
		drawingPanel.cleanAll();
	}

	public void setScreenshot(Bitmap screenshotBitmap) {
		imageToEdit.setImageBitmap(screenshotBitmap);
	}
}
