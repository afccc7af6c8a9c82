/*
 * Hosts the feedback form and the screenshot editor in one frame and switches between them by
 * visibility, keeping the current screenshot in one field. Entering editor mode shows the editor
 * and hides the form. Saving captures the edited bitmap into that field and pushes it into both
 * views, while cancelling clears the strokes and restores the last kept bitmap in both, so
 * repeated edits build on the last save. Form queries and focus requests pass straight through to
 * the FormLayout.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;

public class FeedbackLayout extends LinearLayout {

	private FormLayout formLayout;

	private final EditorLayout editorLayout;

	private Bitmap screenshotBitmap;

	public static final int PADDING = 25;

	public static final int MARGIN = 25;

	public static final float SMALL_TEXT_SIZE = 11f;

	/**
	 * removePoweredBy is unboxed, so it must not be null; when it is false a credit line is added
	 * below the frame.
	 */
	public FeedbackLayout(Context context, FeedbackOptions feedbackOptions, String currentEmail, Bitmap thumbnailImage,
			FeedbackButtonsInterface buttonsCallback, int pendingCount, Boolean removePoweredBy) {

		super(context);

		screenshotBitmap = thumbnailImage;

		this.setOrientation(LinearLayout.VERTICAL);

		formLayout = new FormLayout(context, currentEmail, feedbackOptions, screenshotBitmap, buttonsCallback,
				pendingCount);

		editorLayout = new EditorLayout(context, screenshotBitmap, buttonsCallback);

		final FrameLayout layout = new FrameLayout(context);
		layout.addView(formLayout);
		// Added last, the editor sits over the form within the frame; the mode methods keep only
		// one of them visible.
		layout.addView(editorLayout);

		// Touches on the frame are dropped while another visible window covers this one.
		layout.setFilterTouchesWhenObscured(true);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 0.9f;
		this.addView(layout, layoutParams);

		if (!removePoweredBy) {
			TextView textView = new TextView(context);
			textView.setText("Powered by LanviZa");
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			this.addView(textView);
		}

	}

	public EditText getEmailEditText() {
		return formLayout.getEmailEditText();
	}

	public EditText getFeedbackText() {
		return formLayout.getFeedbackText();
	}

	public void editorMode() {
		editorLayout.show();
		formLayout.hide();
	}

	public void formMode() {
		formLayout.show();
		editorLayout.hide();
	}

	public void cancelEditorMode() {
		editorLayout.clean();
		editorLayout.setScreenshot(screenshotBitmap);

		// FormLayout.setScreenshot uses the thumbnail view, which exists only if the constructor
		// got a non-null thumbnailImage.
		formLayout.setScreenshot(screenshotBitmap);
		formMode();
	}

	public void saveAndExitEditorMode() {
		// Replaces the kept bitmap, so a later cancel restores this edited version rather than the
		// first screenshot.
		screenshotBitmap = editorLayout.getEditedScreenshot();
		editorLayout.setScreenshot(screenshotBitmap);

		formLayout.setScreenshot(screenshotBitmap);
		formMode();
	}

	public boolean isEditorMode() {
		// Visibility alone decides the mode, since editorMode and formMode each hide one view when
		// showing the other.
		return editorLayout.getVisibility() == View.VISIBLE;
	}

	public Bitmap getNewScreenshot() {
		return screenshotBitmap;
	}

	public void requestFocusForTextInput() {
		formLayout.requestFocusForTextInput();
	}

	public void requestFocusForEmailInput() {
		formLayout.requestFocusForEmailInput();
	}

	public boolean isScreenshotDisabledByUser() {
		return formLayout.isScreenshotDisabledByUser();
	}

	public void enableSendButton() {
		formLayout.enableSendButton();
	}
}
