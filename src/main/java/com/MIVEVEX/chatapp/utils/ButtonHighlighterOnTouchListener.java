package com.MIVEVEX.chatapp.utils;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Tints an image button while it is pressed and clears the tint when the touch ends. It never
 * consumes the touch, so the view's click and long-click listeners still fire.
 */
public class ButtonHighlighterOnTouchListener implements View.OnTouchListener {

	private final ImageView imageView;

	public ButtonHighlighterOnTouchListener(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			imageView.setColorFilter(Color.argb(61, 45, 45, 45));
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			imageView.setColorFilter(null);
		}
		return false;
	}
}
