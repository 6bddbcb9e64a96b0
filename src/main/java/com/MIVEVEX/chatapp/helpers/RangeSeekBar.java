/*
 * Callers build it with the bounds and may then set the selection and a listener. On ACTION_DOWN
 * one thumb is picked, and it moves for the rest of the gesture. The listener gets the range on
 * every move when notifyWhileDragging is set, and otherwise once when the finger lifts or the
 * gesture is cancelled. Each setter and drag clamps one thumb against the other, so normalizedMin
 * never passes normalizedMax.
 */
package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum. Values are
 * kept as fractions of the bar (0 to 1) and converted back to the type of the bounds.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Kept only for its runtime type, which decides what denormalize returns.
	 */
	private final T absoluteMinValue;
	private final double absoluteMin, absoluteMax;
	private double normalizedMin = 0d, normalizedMax = 1d;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private boolean notifyWhileDragging = false;
	private boolean draggingMin;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMin = absoluteMinValue.doubleValue();
		this.absoluteMax = absoluteMaxValue.doubleValue();
		this.thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
		setFocusable(true);
	}

	public void setNotifyWhileDragging(boolean flag) {
		this.notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public void setSelectedMinValue(T value) {
		// Clamped to the other thumb: with min 0.2 and max 0.5, setting min to 0.6 leaves it at
		// 0.5, so to move the range upward set the max first.
		normalizedMin = Math.min(normalize(value), normalizedMax);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.max(normalize(value), normalizedMin);
		invalidate();
	}

	private double normalize(T value) {
		// Equal bounds would divide by zero, so every value then maps to the left end.
		if (absoluteMax == absoluteMin) {
			return 0d;
		}
		double n = (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
		return Math.max(0d, Math.min(1d, n));
	}

	@SuppressWarnings("unchecked")
	private T denormalize(double normalized) {
		double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
		if (absoluteMinValue instanceof Integer) {
			// Rounds to the nearest whole value: bounds 18 and 99 with fraction 0.5 give 58.5,
			// which becomes 59.
			return (T) Integer.valueOf((int) Math.round(v));
		} else if (absoluteMinValue instanceof Long) {
			return (T) Long.valueOf(Math.round(v));
		}
		// Any bound type other than Integer or Long comes back as a Double.
		return (T) Double.valueOf(v);
	}

	private float toScreen(double normalized) {
		// Inset by one thumb radius at each end, so a thumb at 0 or 1 is drawn whole.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double toNormalized(float x) {
		float usable = getWidth() - 2 * thumbRadius;
		// Before layout, or when the view is no wider than two thumbs, every touch maps to 0.
		if (usable <= 0) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (x - thumbRadius) / usable));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit from the parent it asks for 200 pixels; the height is always three
		// thumb radii.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? 200 : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, (int) (thumbRadius * 3));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		paint.setStrokeWidth(thumbRadius / 3);
		paint.setColor(Color.GRAY);
		canvas.drawLine(thumbRadius, cy, getWidth() - thumbRadius, cy, paint);
		paint.setColor(Color.rgb(51, 181, 229));
		canvas.drawLine(toScreen(normalizedMin), cy, toScreen(normalizedMax), cy, paint);
		canvas.drawCircle(toScreen(normalizedMin), cy, thumbRadius, paint);
		canvas.drawCircle(toScreen(normalizedMax), cy, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		double n = toNormalized(event.getX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// the thumb nearer the touch is dragged; on a tie the one that can move toward it
			draggingMin = Math.abs(n - normalizedMin) < Math.abs(n - normalizedMax)
					|| (normalizedMin == normalizedMax && n < normalizedMin);
			// Keeps a scrolling parent from taking over the drag once it has started.
			getParent().requestDisallowInterceptTouchEvent(true);
			moveThumb(n);
			return true;
		case MotionEvent.ACTION_MOVE:
			moveThumb(n);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			moveThumb(n);
			// When notifyWhileDragging is set, moveThumb has already reported this final position,
			// so the call here would repeat it.
			if (!notifyWhileDragging && listener != null) {
				listener.onRangeSeekBarValuesChanged(this, denormalize(normalizedMin), denormalize(normalizedMax));
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveThumb(double n) {
		if (draggingMin) {
			// With max at 0.4, dragging the min thumb to 0.7 stops it at 0.4.
			normalizedMin = Math.min(n, normalizedMax);
		} else {
			normalizedMax = Math.max(n, normalizedMin);
		}
		invalidate();
		if (notifyWhileDragging && listener != null) {
			listener.onRangeSeekBarValuesChanged(this, denormalize(normalizedMin), denormalize(normalizedMax));
		}
	}
}
