package com.MIVEVEX.chatapp.helpers.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that pages up and down: each page is drawn shifted vertically instead of
 * horizontally, and touches reach the pager with x and y swapped.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(page.getHeight() * position);
			}
		});
	}

	private MotionEvent swapXY(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();
		if (width > 0 && height > 0) {
			event.setLocation(event.getY() / height * width, event.getX() / width * height);
		}
		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
		swapXY(event);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(swapXY(event));
	}
}
