/*
 * CircleButton passes itself and its color here when pressed while selected.
 */
package com.lanviza.activities.feedback.layouts;

import android.view.View;

public interface ColorSelectCallback {

	void colorSelected(View view, int color);
}
