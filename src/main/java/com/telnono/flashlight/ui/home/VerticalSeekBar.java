package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the bottom end is 0 and the top end is the maximum.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The thumb is placed from the swapped size, so it is laid out again for each value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	/**
	 * The listener gets start, change and stop as with a horizontal bar; the value follows the
	 * finger's height.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onStartTrackingTouch();
				trackTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				trackTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				trackTouch(event);
				onStopTrackingTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				onStopTrackingTouch();
				break;
		}
		return true;
	}

	private OnSeekBarChangeListener listener;

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	private void onStartTrackingTouch() {
		if (listener != null) {
			listener.onStartTrackingTouch(this);
		}
	}

	private void onStopTrackingTouch() {
		if (listener != null) {
			listener.onStopTrackingTouch(this);
		}
	}

	private void trackTouch(MotionEvent event) {
		int height = getHeight() - getPaddingLeft() - getPaddingRight();
		if (height <= 0) {
			return;
		}
		float y = getHeight() - getPaddingLeft() - event.getY();
		int progress = (int) (getMax() * y / height);
		setProgress(Math.max(0, Math.min(getMax(), progress)));
	}
}
