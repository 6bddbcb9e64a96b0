/*
 * Each nested class is a TextView that sets its font family in its three-argument constructor. The
 * shorter constructors chain down to it, so creation from code and inflation from XML both get the
 * face.
 */
package com.MIVEVEX.chatapp.fontedViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextViews in the app's Roboto faces: the system's "sans-serif-light" is Roboto Light and
 * "sans-serif-condensed-light" Roboto Condensed Light. In layouts:
 * {@code <view class="com.MIVEVEX.chatapp.fontedViews.TextViews$RobotoLight" .../>}.
 */
public final class TextViews {

	/**
	 * Only a holder for the nested classes, so it is never instantiated.
	 */
	private TextViews() {
	}

	public static class RobotoLight extends TextView {

		public RobotoLight(Context context) {
			this(context, null);
		}

		public RobotoLight(Context context, AttributeSet attrs) {
			// Passing the platform's default TextView style keeps the look a plain TextView gets
			// from the theme.
			this(context, attrs, android.R.attr.textViewStyle);
		}

		public RobotoLight(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			// Set after super, so it replaces any typeface the style or the XML attributes gave.
			setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		}
	}

	public static class RobotoCondensedLight extends TextView {

		public RobotoCondensedLight(Context context) {
			this(context, null);
		}

		public RobotoCondensedLight(Context context, AttributeSet attrs) {
			this(context, attrs, android.R.attr.textViewStyle);
		}

		public RobotoCondensedLight(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			setTypeface(Typeface.create("sans-serif-condensed-light", Typeface.NORMAL));
		}
	}
}
