/*
 * Shows a wheel from 3' 0" to 8' 0" in whole inches, starting at the stored centimetres converted
 * back to inches. On OK it converts the choice to centimetres and persists it if the change
 * listener agrees.
 */
package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * A height picked in feet and inches and kept as whole centimetres (an int).
 */
public class NumberPickerDialogPreference extends DialogPreference {

	private static final int MIN_INCHES = 36;
	private static final int MAX_INCHES = 96;
	private static final double CM_PER_INCH = 2.54;

	private NumberPicker picker;

	public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new NumberPicker(getContext());
		String[] labels = new String[MAX_INCHES - MIN_INCHES + 1];
		for (int inches = MIN_INCHES; inches <= MAX_INCHES; inches++) {
			// Each label is the feet and the remaining inches, so 70 becomes 5' 10".
			labels[inches - MIN_INCHES] = (inches / 12) + "' " + (inches % 12) + "\"";
		}
		picker.setMinValue(MIN_INCHES);
		picker.setMaxValue(MAX_INCHES);
		picker.setDisplayedValues(labels);
		picker.setWrapSelectorWheel(false);
		int inches = (int) Math.round(getPersistedInt(0) / CM_PER_INCH);
		// With nothing stored the value reads as 0, and the wheel starts at 68 inches (5' 8");
		// other values are clamped to the wheel's range.
		picker.setValue(Math.max(MIN_INCHES, Math.min(MAX_INCHES, inches == 0 ? 68 : inches)));
		return picker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			picker.clearFocus();
			// 70 inches gives 177.8, rounded to 178 cm, which reads back as 70.
			int centimetres = (int) Math.round(picker.getValue() * CM_PER_INCH);
			if (callChangeListener(centimetres)) {
				persistInt(centimetres);
			}
		}
	}
}
