/*
 * Builds the feedback form: an action bar on top and, inside a scroll view, an optional
 * pending-feedback banner, an email field, a feedback field and, only when a screenshot is given,
 * an include-screenshot checkbox with a clickable thumbnail and caption. The checkbox shows or
 * hides the thumbnail and caption and records the choice that isScreenshotDisabledByUser reports.
 * Clicks on the thumbnail or caption go to the FeedbackButtonsInterface. The focus requests move
 * focus to a field and, after 200 ms, send it a synthetic tap.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;

/**
 * The main feedback form presented by FeedbackLayout
 */
public class FormLayout extends LinearLayout {

	public static final String EMAIL_HINT = "Write your email";

	private static final String FEEDBACK_HINT = "Write your feedback";

	private static final String CHECKBOX_TEXT = "Include screenshot";

	private static final String UNDER_SCREENSHOT_TEXT = "Click to edit screenshot";

	private ActionBarLayout actionBarLayout;

	private final EditText emailEditText;

	private final EditText feedbackText;

	private TextView underScreenshotText;

	/**
	 * Built only when the constructor gets a non-null bitmap, so setScreenshot and the show and
	 * hide helpers need that case.
	 */
	private ImageView screenshotThumbnail;

	/**
	 * Starts false because the checkbox starts ticked; set to true once the user unticks it.
	 */
	private boolean isScreenshotDisabledByUser = false;

	public static final String FEEDBACK_TEXT_CONTENT_DESCRIPTION = "feedback text";

	public static final String EMAIL_CONTENT_DESCRIPTION = "your email";

	public EditText getEmailEditText() {
		return emailEditText;
	}

	public EditText getFeedbackText() {
		return feedbackText;
	}

	public final static String SCREENSHOT_THUMBNAIL_CONTENT_DESCRIPTION = "screenshot_thumbnail";

	public final static String SCREENSHOT_CHECKBOX_CONTENT_DESCRIPTION = "Attach screenshot checkbox";

	/**
	 * feedbackOptions must not be null, since both the email visibility and the initial focus
	 * depend on it.
	 */
	public FormLayout(Context context, String currentEmail, FeedbackOptions feedbackOptions,
			final Bitmap screenshotBitmap, final FeedbackButtonsInterface buttonsCallback, int pendingCount) {

		super(context);
		this.setOrientation(LinearLayout.VERTICAL);

		actionBarLayout = new ActionBarLayout(context, buttonsCallback);
		this.addView(actionBarLayout);

		LinearLayout formContent = new LinearLayout(context);
		formContent.setOrientation(LinearLayout.VERTICAL);

		// The banner is added only for a positive count, so zero or a negative count shows
		// nothing.
		if (pendingCount > 0) {
			formContent.addView(createPendingFeedbackView(context, pendingCount));
		}

		emailEditText = new EditText(context);
		emailEditText.setContentDescription(EMAIL_CONTENT_DESCRIPTION);
		emailEditText.setHint(EMAIL_HINT);
		emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// A null or empty email leaves the field blank so that its hint shows.
		if (currentEmail != null && !currentEmail.isEmpty()) {
			emailEditText.setText(currentEmail);
		}

		if (!feedbackOptions.isEmailFieldVisible()) {
			// GONE rather than INVISIBLE, so the hidden field takes no space in the form.
			emailEditText.setVisibility(GONE);
		}

		LayoutParams emailEditTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		emailEditTextParams.setMargins(FeedbackLayout.MARGIN, FeedbackLayout.MARGIN, FeedbackLayout.MARGIN,
				FeedbackLayout.MARGIN);
		formContent.addView(emailEditText, emailEditTextParams);

		feedbackText = new EditText(context);
		feedbackText.setContentDescription(FEEDBACK_TEXT_CONTENT_DESCRIPTION);

		feedbackText.setHint(FEEDBACK_HINT);
		feedbackText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		if ((currentEmail != null && !currentEmail.isEmpty()) || !feedbackOptions.isEmailFieldVisible()) {
			// focus on text, user has email or email is hidden
			feedbackText.requestFocus();
		}

		LayoutParams feedbackEditTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		feedbackEditTextParams.setMargins(FeedbackLayout.MARGIN, FeedbackLayout.MARGIN, FeedbackLayout.MARGIN,
				FeedbackLayout.MARGIN);
		formContent.addView(feedbackText, feedbackEditTextParams);

		if (screenshotBitmap != null) {
			// Add checkbox for the screen capture attachment.
			final CheckBox checkbox = new CheckBox(context);
			checkbox.setText(CHECKBOX_TEXT);
			checkbox.setContentDescription(SCREENSHOT_CHECKBOX_CONTENT_DESCRIPTION);
			checkbox.setChecked(true);
			checkbox.setTextSize(FeedbackLayout.SMALL_TEXT_SIZE);
			checkbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleCheckbox((CheckBox) v);
				}
			});

			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// With MARGIN and PADDING both 25, integer math gives a left margin of 37 (75 / 2) and
			// a bottom margin of 12 (25 / 2).
			layoutParams
					.setMargins(
							FeedbackLayout.MARGIN * 3 / 2,
							0,
							FeedbackLayout.MARGIN,
							FeedbackLayout.PADDING / 2);

			formContent.addView(checkbox, layoutParams);

			screenshotThumbnail = new ImageView(context);
			screenshotThumbnail.setContentDescription(SCREENSHOT_THUMBNAIL_CONTENT_DESCRIPTION);
			screenshotThumbnail.setImageBitmap(screenshotBitmap);

			screenshotThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				GradientDrawable gradientDrawable = new GradientDrawable();
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				gradientDrawable.setStroke(2, Color.BLACK);
				screenshotThumbnail.setBackground(gradientDrawable);
			}

			screenshotThumbnail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonsCallback.onScreenshotThumbnailClick(v);
				}
			});

			// Both sides use the platform thumbnail height, making a square that CENTER_CROP fills
			// by trimming the screenshot's longer side.
			LayoutParams screenshotLayoutParams = new LayoutParams(context.getResources().getDimensionPixelSize(
					android.R.dimen.thumbnail_height), context.getResources().getDimensionPixelSize(
					android.R.dimen.thumbnail_height));
			screenshotLayoutParams.setMargins(FeedbackLayout.MARGIN, 0, FeedbackLayout.MARGIN, 0);

			formContent.addView(screenshotThumbnail, screenshotLayoutParams);

			underScreenshotText = new TextView(context);
			underScreenshotText.setText(UNDER_SCREENSHOT_TEXT);
			underScreenshotText.setTextColor(Color.rgb(137, 166, 155));
			underScreenshotText.setTextSize(FeedbackLayout.SMALL_TEXT_SIZE);

			// The caption gets the same click action as the thumbnail, but passes itself as the
			// view.
			underScreenshotText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonsCallback.onScreenshotThumbnailClick(v);
				}
			});

			LayoutParams underScreenshotTextLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// A left margin of 50 indents the caption past the thumbnail's 25.
			underScreenshotTextLayoutParams.setMargins(2 * FeedbackLayout.MARGIN, FeedbackLayout.MARGIN,
					FeedbackLayout.MARGIN, FeedbackLayout.MARGIN);
			formContent.addView(underScreenshotText, underScreenshotTextLayoutParams);
		}

		// Only the form content scrolls; the action bar was added outside the scroll view and
		// stays on top.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(formContent);
		this.addView(scrollView);

	}

	public void hide() {
		this.setVisibility(View.GONE);
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
		// Each return to the form puts focus back on the feedback field.
		feedbackText.requestFocus();
	}

	public void setScreenshot(Bitmap screenshotBitmap) {
		screenshotThumbnail.setImageBitmap(screenshotBitmap);
	}

	private void hideScreenshotThumbnail() {
		screenshotThumbnail.setVisibility(GONE);
		underScreenshotText.setVisibility(GONE);
	}

	private void showScreenshotThumbnail() {
		screenshotThumbnail.setVisibility(VISIBLE);
		underScreenshotText.setVisibility(VISIBLE);
	}

	private void toggleCheckbox(CheckBox checkbox) {
		// The click listener runs after the checkbox has already flipped, so checked here means
		// the user wants the screenshot attached.
		if (checkbox.isChecked()) {
			showScreenshotThumbnail();
			isScreenshotDisabledByUser = false;
		} else {
			hideScreenshotThumbnail();
			isScreenshotDisabledByUser = true;
		}
	}

	void requestFocusForTextInput() {
		feedbackText.requestFocus();
		postShowKeyboard(feedbackText);
	}

	void requestFocusForEmailInput() {
		emailEditText.requestFocus();
		postShowKeyboard(emailEditText);
	}

	/**
	 * Waits 200 ms, then sends a down event and an up event at (0,0) so the field reacts as it
	 * would to a real tap, which can bring up the soft keyboard that requestFocus alone does not
	 * open. new Handler() binds to the calling thread's looper, so callers must be on a thread
	 * that has one, such as the UI thread.
	 */
	private void postShowKeyboard(final EditText input) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0));
				input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0));
			}

		}, 200);
	}

	public boolean isScreenshotDisabledByUser() {
		return isScreenshotDisabledByUser;
	}

	public void enableSendButton() {
		actionBarLayout.enableSendButton();
	}

	private View createPendingFeedbackView(Context context, int pendingCount) {
		TextView pendingFeedbackView = new TextView(context);
		pendingFeedbackView.setBackgroundColor(Color.YELLOW);
		// A count of 1 gives "There is 1 unsent feedback"; a count of 3 gives "There are 3 unsent
		// feedbacks".
		if (pendingCount == 1) {
			pendingFeedbackView.setText("There is " + pendingCount + " unsent feedback");
		} else {
			pendingFeedbackView.setText("There are " + pendingCount + " unsent feedbacks");
		}
		pendingFeedbackView.setGravity(Gravity.CENTER);
		// Converts 4 dp to pixels with the display density, e.g. 8 px at density 2.0; the int cast
		// drops any fraction.
		int padding = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pendingFeedbackView.setPadding(padding, padding, padding, padding);
		pendingFeedbackView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		return pendingFeedbackView;
	}
}
