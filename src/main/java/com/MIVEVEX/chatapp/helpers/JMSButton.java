package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A button that shows a picture, which its screen swaps as its state changes (record, stop, play).
 */
public class JMSButton extends ImageButton {

	public JMSButton(Context context) {
		super(context);
	}

	public JMSButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawable(Drawable drawable) {
		setImageDrawable(drawable);
	}
}
