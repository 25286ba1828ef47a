/*
 * A ViewPager that decides during each gesture whether its parent may take over the touch stream.
 * It blocks the parent on touch-down, keeps blocking while the finger moves more than 10 px
 * horizontally, hands control back for vertical moves, and releases the block on up or cancel.
 * Every event is still passed on to the normal ViewPager handling.
 */
package com.telnono.flashlight.ui.find;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

public class FreeViewPager extends ViewPager {
	/**
	 * Touch-down coordinates, used as the origin for the move thresholds.
	 */
	private float x;
	private float y;

	public FreeViewPager(Context context) {
		super(context);
	}

	public FreeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		ViewParent mViewParent = getParent(); // 拿到父控件
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			x = ev.getX();
			y = ev.getY();
			mViewParent.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mViewParent.requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_MOVE:
			// The horizontal test comes first. A move of 15 px across and 40 px down still keeps
			// the parent blocked, and the vertical branch applies only when the horizontal offset
			// is 10 px or less.
			if (Math.abs(ev.getX() - x) > 10) {
				// 横向滑动超过阈值时，禁止父控件拦截事件
				mViewParent.requestDisallowInterceptTouchEvent(true);
			} else if (Math.abs(ev.getY() - y) > 10) {
				// 否则纵向滑动超过阈值时，交给父控件处理
				mViewParent.requestDisallowInterceptTouchEvent(false);
			}
			break;

		default:
			break;
		}
		// The parent is only told whether it may intercept; the pager itself always receives the
		// event.
		return super.dispatchTouchEvent(ev);
	}

}
