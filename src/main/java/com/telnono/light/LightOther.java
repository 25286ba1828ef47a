/*
 * Controls the flashlight on other devices through a PreviewSurface placed in a 1x1 overlay
 * window; the surface receives this object as its camera callback. turnOn and turnOff set the
 * shared flag and pass the request on to the surface. release removes the window and the camera
 * and sets both fields to null, after which turnOn and turnOff only change the flag.
 */
package com.telnono.light;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * 其他机型闪光灯控制
 */
public class LightOther extends Light {
	PreviewSurface mSurface;
	WindowManager wm;

	public LightOther(Context activity) {
		// 创建
		if (mSurface == null) {
			mSurface = new PreviewSurface(activity);
			mSurface.setCallback(this);

			wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			// A 1x1 pixel at the top-left that takes no focus or touches, so the surface is on
			// screen without covering anything usable.
			lp.width = 1;
			lp.height = 1;
			lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			lp.x = 0;
			lp.y = 0;
			lp.format = android.graphics.PixelFormat.RGBA_8888;// 设置像素格式
			lp.alpha = 1.0f;

			wm.addView(mSurface, lp);
		}
	}

	@Override
	public void release() {
		super.release();
		try {
			// Exceptions from removing a view that is already gone are ignored so that the camera
			// is still released.
			wm.removeView(mSurface);
		} catch (Exception e) {
		}
		if (mSurface != null) {
			mSurface.releaseCamera();
		}
		mSurface = null;
		wm = null;
	}

	@Override
	public void turnOn() {
		super.turnOn();
		if (mSurface != null)
			mSurface.lightOn();
	}

	@Override
	public void turnOff() {
		super.turnOff();
		if (mSurface != null)
			mSurface.lightOff();
	}

	@Override
	public boolean switchFlashlight(boolean b) {
		if (b) {
			turnOn();
		} else {
			turnOff();
		}
		// The flag comes from Light.turnOn or turnOff, not from the surface, so it reads true even
		// after release has removed the surface.
		return isOpenFlashlight;
	}
}
