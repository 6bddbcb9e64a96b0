/*
 * setViewPager registers the view as the pager's page listener and copies its current page;
 * onPageSelected then keeps currentItem in step and redraws. The dot count is read from the
 * pager's adapter at every draw, so a change in the number of pages shows at the next redraw.
 */
package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a pager, the current page's dot filled; the dots run across, or down when
 * the orientation is vertical (1), and follow the pager as it pages.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private int orientation = LinearLayout.HORIZONTAL;
	private int currentItem;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		// Unhooks from an earlier pager so that pager stops moving this indicator.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		viewPager.addOnPageChangeListener(this);
		currentItem = pager.getCurrentItem();
		invalidate();
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		invalidate();
	}

	public void setCurrentItem(int item) {
		// Without a pager only the drawn dot moves.
		if (viewPager != null) {
			viewPager.setCurrentItem(item);
		}
		currentItem = item;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		// No pager, no adapter or a single page draws nothing.
		if (count < 2) {
			return;
		}
		float radius = 4 * getResources().getDisplayMetrics().density;
		float step = radius * 3;
		boolean vertical = orientation == LinearLayout.VERTICAL;
		// Centres the row of dots: at density 1 the radius is 4 and the step 12, so three dots in
		// a 100-pixel width start at (100 - 24) / 2 = 38, with centres at 38, 50 and 62.
		float start = ((vertical ? getHeight() : getWidth()) - step * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			float along = start + step * i;
			paint.setStyle(i == currentItem ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(i == currentItem ? Color.WHITE : Color.LTGRAY);
			canvas.drawCircle(vertical ? getWidth() / 2f : along, vertical ? along : getHeight() / 2f, radius, paint);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentItem = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
