/*
 * Actions from the form and editor; FormLayout sends thumbnail clicks, EditorLayout sends save and
 * cancel.
 */
package com.lanviza.activities.feedback.layouts;

import android.view.View;

public interface FeedbackButtonsInterface {

	void onCancelFeedback(View v);

	void onSend(View v);

	void onScreenshotThumbnailClick(View v);

	void onCancelEditMode();

	void onSaveEditMode();
}
