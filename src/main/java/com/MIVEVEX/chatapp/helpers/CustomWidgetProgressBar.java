/*
 * Draws a circular playback indicator for a MediaPlayer on top of a ProgressBar, choosing what to
 * show from a small state code. The host attaches a player with setmCurrentMP and moves the state
 * through setIState, onReady and the player callbacks onCompletion and onInfo, and onDraw reads
 * that state on every frame. While the state is playing and the player reports playing, onDraw
 * draws a stop icon, sets progress to the player position, strokes an arc in proportion to
 * progress over max, then invalidates itself to keep animating. Otherwise it falls back to the
 * ProgressBar's own drawing with the drawable mapped to the state.
 */
package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.MIVEVEX.QuestChatApp.R;

import java.util.HashMap;

public class CustomWidgetProgressBar extends ProgressBar implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * Starts in the buffering state, so the first frames show the spinner until setIState or
	 * onReady changes it.
	 */
	private int iState = CWPB_LOADING_BUFFERING;

	public final static int CWPB_DEFAULT = 0;
	public final static int CWPB_LOADING_BUFFERING = 1;
	public final static int CWPB_PLAYING = 2;
	public final static int CWPB_COMPLETE = 3;

	private ClipDrawable progressClipDrawable;
	private GradientDrawable progressGradientDrawable;
	private LayerDrawable progressLayerDrawable;
	/**
	 * Maps each state code, as a decimal string key from "0" to "3", to the drawable that onDraw
	 * and setIState install as the indeterminate drawable; a state with no key yields null.
	 */
	private HashMap drawableHMap = new HashMap();
	private boolean prepared = false;
	private MediaPlayer mCurrentMP;
	private boolean showProgress = true;

	private Bitmap mImage;
	private Bitmap mImageStop;

	private BitmapDrawable bitmapDrawable;
	private BitmapDrawable bmStopDrawable;

	private Paint mPaint;
	public static final String TAG = "CustomWidgetProgressBar";
	float arch = 0;

	public CustomWidgetProgressBar(Context context) {
		super(context);
		InitDefault(context, null);
		Log.i(TAG, "constructor:(1) ");
	}

	public CustomWidgetProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		InitDefault(context, attrs);
		Log.i(TAG, "constructor:(3) ");
	}

	public CustomWidgetProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitDefault(context, attrs);

		Log.i(TAG, "constructor:(2) ");
	}

	public MediaPlayer getmCurrentMP() {
		return mCurrentMP;
	}

	public MediaPlayer getMediaPlayer() {
		return getmCurrentMP();
	}

	public void setmCurrentMP(MediaPlayer mCurrentMP) {
		this.mCurrentMP = mCurrentMP;
	}

	public void setPrepared(boolean prepared) {
		this.prepared = prepared;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public static Bitmap getBitmap(Resources r, int resId) {
		// Decodes the raw resource stream into a bitmap, which is null if the data cannot be
		// decoded.
		return BitmapFactory.decodeStream(r.openRawResource(resId));
	}

	private void InitDefault(Context context, AttributeSet attrs) {
		// The drawn image comes from the android:src attribute of the layout tag; a missing
		// attribute, or a widget made in code (no attributes), gives resource id 0 and no image.
		int prog_bgd_id = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

		mImage = prog_bgd_id == 0 ? null : getBitmap(getResources(), prog_bgd_id);
		mImageStop = getBitmap(getResources(), R.drawable.icon_stop);

		if (mImage == null) {
			Log.i(TAG, "Image is null ");
		}
		bitmapDrawable = new BitmapDrawable(mImage);
		bmStopDrawable = new BitmapDrawable(mImageStop);

		mPaint = new Paint();
		mPaint.setColor(0xff90ff1e);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(8);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setAntiAlias(true);
		mPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), new int[] { 0xff90ff1e, 0xff6ab600, 0xff7ba836 },
				null, Shader.TileMode.MIRROR));
		progressGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xff90ff1e, 0xff6ab600,
				0xff7ba836 });
		// Half opacity (0x80 of 0xff) for the gradient that fills the clipped progress layers.
		progressGradientDrawable.setAlpha(0x80);
		progressClipDrawable = new ClipDrawable(progressGradientDrawable, Gravity.CENTER_HORIZONTAL, ClipDrawable.HORIZONTAL);

		// The same clip drawable backs both the secondary and the primary progress layers, so both
		// share one clip level.
		Drawable[] progressDrawables = { bitmapDrawable, bmStopDrawable, progressClipDrawable, progressClipDrawable };
		progressLayerDrawable = new LayerDrawable(progressDrawables);
		progressLayerDrawable.setId(0, android.R.id.background);
		progressLayerDrawable.setId(1, android.R.id.background);
		progressLayerDrawable.setId(2, android.R.id.secondaryProgress);
		progressLayerDrawable.setId(3, android.R.id.progress);

		drawableHMap.put("0", bitmapDrawable);
		// Keeps the ProgressBar's default indeterminate drawable, read before anything replaces
		// it, for the buffering state and for onDraw's paused fallback.
		drawableHMap.put("1", getIndeterminateDrawable());
		drawableHMap.put("2", progressLayerDrawable);
		drawableHMap.put("3", bitmapDrawable);

		// Set the overall ProgressBar Drawable
		setProgressDrawable(progressLayerDrawable);

		// Field initializers have already run, so barPosition is 0 here and this zeroes both
		// positions.
		resetBarPosition(barPosition);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Set the drawable for the current state
		setIndeterminateDrawable((Drawable) drawableHMap.get(String.valueOf(this.iState)));

		boolean isPlaying = false;
		if (mCurrentMP != null) {
			// isPlaying can throw in player states that forbid the query; that case counts as not
			// playing.
			try {
				isPlaying = mCurrentMP.isPlaying();
			} catch (Exception e) {
				isPlaying = false;
			}
		}

		if (this.iState == CWPB_PLAYING) {
			if (isPlaying == true) {

				// The stop icon fills the view with a 2-pixel inset, and the arc uses a 3-pixel
				// inset so it sits just inside it.
				bmStopDrawable.setBounds(2, 2, (getMeasuredWidth() - 2), getMeasuredHeight() - 2);
				bmStopDrawable.draw(canvas);

				setIndeterminate(false);
				RectF bounds = new RectF(3, 3, (getMeasuredWidth() - 3), (getMeasuredHeight() - 3));
				int progress_pc = getProgress();
				// Arc angle is progress as a fraction of max times 360: progress 250 with max 1000
				// gives 90 degrees.
				arch = ((progress_pc / (float) getMax()) * 360);

				if (mCurrentMP != null) {
					if (showProgress == true) {
						updateBarPosition(mCurrentMP);
					}

					int currentPosition = mCurrentMP.getCurrentPosition();
					// Progress becomes the player position in milliseconds, so the arc is full
					// only when that position equals max.
					setProgress(currentPosition);

					arch = ((currentPosition / (float) getMax()) * 360);
				}

				// Starts at 0 degrees, the 3 o'clock position, and sweeps clockwise without
				// joining the centre.
				canvas.drawArc(bounds, 0, arch, false, mPaint);

				// Requests the next frame so the arc keeps moving for as long as the player is
				// playing.
				invalidate();
			} else {
				// The state is playing but the player is not, so the buffering spinner shows
				// instead.
				setIndeterminateDrawable((Drawable) drawableHMap.get("1"));
				super.onDraw(canvas);
			}
		} else if (this.iState == 5) {
			progressGradientDrawable.draw(canvas);

			RectF bounds = new RectF(10, 10, 50, 50);
			int str_angle = 0;
			int sweep_angle = 30;

			canvas.drawArc(bounds, str_angle, sweep_angle, false, mPaint);
		} else {
			super.onDraw(canvas);
		}
	}

	private int barPosition = 0;
	private int lastRealPosition = 0;

	protected synchronized void setBarPosition(int barPosition) {
		this.barPosition = barPosition;
	}

	public void resetBarPosition(int barPosition) {
		resetBarPosition(barPosition, 0);
	}

	public void resetBarPosition(int barPosition, int lastRealPosition) {
		setBarPosition(barPosition);
		this.lastRealPosition = lastRealPosition;

	}

	/**
	 * Advances an estimate by 20 per call and reads the player only once the estimate is more than
	 * 100 past the last real reading, then pulls it back if it overshot. Example: from 0, the
	 * sixth call reaches 120, and a real position of 90 sets both lastRealPosition and barPosition
	 * to 90.
	 */
	protected void updateBarPosition(MediaPlayer mp) {
		setBarPosition(barPosition + 20);
		if (barPosition > (lastRealPosition + 100)) {
			int currentPosition = mp.getCurrentPosition();
			lastRealPosition = currentPosition;
			if (barPosition > currentPosition) {
				setBarPosition(currentPosition);
			}
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i(TAG, "OnInfo: what=" + what + "  extra=" + extra);

		// Only this what/extra pair ends playback here: the state becomes complete, the player is
		// reset and has to be prepared again; returning false reports the info as not handled.
		if (what == 0x64 && extra == -38) {
			setIState(CWPB_COMPLETE);
			mp.reset();
			setPrepared(false);
		}

		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	public void onReady() {
		setIState(CWPB_DEFAULT);

		resetBarPosition(0);

		Log.i(TAG, "onReady: iState = " + iState);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "onCompletion: done");
		setIState(CWPB_COMPLETE);
		resetBarPosition(0);
	}

	/**
	 * Synchronized like onDraw, so a state change cannot land partway through a frame.
	 */
	public synchronized void setIState(int iState) {
		this.iState = iState;

		// Only complete and playing swap the drawable at once; other states wait for onDraw to
		// install theirs.
		if (iState == CWPB_COMPLETE || iState == CWPB_PLAYING) {
			Log.i(TAG, "onDraw: iState=" + this.iState);
			setIndeterminateDrawable((Drawable) drawableHMap.get(String.valueOf(this.iState)));
		}
	}
}
