package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.BitmapUtil;

/**
 * The auto-off dial of the home screen. The user turns the pointer clockwise from the top to set a
 * time, one degree for every ten seconds (a full turn is an hour). While the light is on, the
 * pointer runs back towards the top once a second; when it gets there the time has ended and
 * OnTimeEndlistener.timeEnd is called. A dial left at the top sets no time.
 */
public class RotateView extends View {

	/** Seconds per degree of the dial */
	public static final int SECONDS_PER_DEGREE = 10;
	private static final int TICK = 1000;

	private Bitmap bmRotating;
	private Bitmap bmOpen;
	private Bitmap bmClose;
	private Matrix matrix = new Matrix();
	private boolean isOpen = false;
	/** Seconds left on the dial */
	private int seconds = 0;
	private Handler handler = new Handler();
	private OnTimeEndlistener onTimeEndListener;

	public RotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bmRotating = BitmapUtil.parsingThemeBitmap(context, R.drawable.ic_rotating);
		bmOpen = BitmapUtil.parsingThemeBitmap(context, R.drawable.ic_rotating_flashlight_open);
		bmClose = BitmapUtil.parsingThemeBitmap(context, R.drawable.ic_rotating_flashlight_close);
	}

	/**
	 * timeEnd: the dial has run down while the light was on. timeStart: the user has set a new
	 * time on the dial.
	 */
	public interface OnTimeEndlistener {
		void timeEnd();

		void timeStart();
	}

	public void setOnTimeEndListener(OnTimeEndlistener listener) {
		this.onTimeEndListener = listener;
	}

	public void switchState(boolean isOpen) {
		this.isOpen = isOpen;
		invalidate();
	}

	/**
	 * Starts running the dial down from the time set on it; nothing runs when no time is set.
	 */
	public void openRotateDegree(int flashlightType) {
		handler.removeCallbacks(tick);
		if (seconds > 0) {
			handler.postDelayed(tick, TICK);
		}
		invalidate();
	}

	/**
	 * Sets the dial to the given number of seconds, then runs it down as openRotateDegree does.
	 */
	public void openRotateDegreeBaseTime(int time, int flashlightType) {
		seconds = Math.max(0, Math.min(360 * SECONDS_PER_DEGREE, time));
		openRotateDegree(flashlightType);
	}

	/**
	 * Stops the run and turns the pointer back to the top.
	 */
	public void closeRotateDegree() {
		handler.removeCallbacks(tick);
		seconds = 0;
		invalidate();
	}

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			seconds--;
			invalidate();
			if (seconds <= 0) {
				seconds = 0;
				if (onTimeEndListener != null) {
					onTimeEndListener.timeEnd();
				}
			} else {
				handler.postDelayed(this, TICK);
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				handler.removeCallbacks(tick);
				seconds = (int) angleOf(event.getX(), event.getY()) * SECONDS_PER_DEGREE;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				seconds = (int) angleOf(event.getX(), event.getY()) * SECONDS_PER_DEGREE;
				invalidate();
				if (onTimeEndListener != null) {
					onTimeEndListener.timeStart();
				}
				break;
			default:
				break;
		}
		return true;
	}

	/** Clockwise angle 0..359 of a point, measured from the top of the dial's centre. */
	private float angleOf(float x, float y) {
		double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
		if (angle < 0) {
			angle += 360;
		}
		return (float) angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bmState = isOpen ? bmOpen : bmClose;
		if (bmState != null) {
			canvas.drawBitmap(bmState, getWidth() / 2 - bmState.getWidth() / 2,
					getHeight() / 2 - bmState.getHeight() / 2, null);
		}
		if (bmRotating != null) {
			matrix.setTranslate(getWidth() / 2 - bmRotating.getWidth() / 2,
					getHeight() / 2 - bmRotating.getHeight() / 2);
			matrix.postRotate((float) seconds / SECONDS_PER_DEGREE, getWidth() / 2, getHeight() / 2);
			canvas.drawBitmap(bmRotating, matrix, null);
		}
	}

	public void showImage() {
		bmRotating = BitmapUtil.getThemeBitmap(getContext(), R.drawable.ic_rotating);
		bmOpen = BitmapUtil.getThemeBitmap(getContext(), R.drawable.ic_rotating_flashlight_open);
		bmClose = BitmapUtil.getThemeBitmap(getContext(), R.drawable.ic_rotating_flashlight_close);
		invalidate();
	}

	public void loadThemeImage() {
		BitmapUtil.getThemeBitmap(getContext(), R.drawable.ic_rotating);
		BitmapUtil.getThemeBitmap(getContext(), R.drawable.ic_rotating_flashlight_open);
		BitmapUtil.getThemeBitmap(getContext(), R.drawable.ic_rotating_flashlight_close);
	}
}
