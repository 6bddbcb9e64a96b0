package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A list of choices of which any number can be ticked; the framework's own, under the name the
 * app's screens use.
 */
public class MultiSelectListPreference extends android.preference.MultiSelectListPreference {

	public MultiSelectListPreference(Context context) {
		super(context);
	}

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
