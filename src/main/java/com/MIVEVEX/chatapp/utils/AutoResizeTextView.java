/*
 * Fits one line of text to the view's width. It measures the text with a copy of the paint and
 * steps the size down a pixel at a time, starting from the size set at construction, until the
 * text fits or reaches the minimum. Text changes and a new minimum each request a layout, and
 * onLayout does the fitting.
 */
package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, down to a minimum size, until the text fits its width.
 */
public class AutoResizeTextView extends TextView {

	private float maxTextSize;
	private float minTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		// The minimum starts equal to the maximum, so the text never shrinks until setMinTextSize
		// is called.
		minTextSize = maxTextSize;
	}

	/** The smallest size, in pixels, the text may shrink to. */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (width <= 0 || getText() == null) {
			return;
		}
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		while (size > minTextSize && paint.measureText(getText().toString()) > width) {
			size = Math.max(minTextSize, size - 1);
			paint.setTextSize(size);
		}
		// Setting the size requests another layout, so skipping an unchanged size stops that from
		// repeating.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
