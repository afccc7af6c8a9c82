/*
 * Editor action bar events; EditorLayout's implementation sets brush color and forwards save and
 * cancel.
 */
package com.lanviza.activities.feedback.layouts;

public interface EditorActionBarCallback {

	public void onColorSelected(int colorSelected);

	public void onUndo();

	public void onSave();

	public void onCancel();

}
