package com.telnono.light;

import android.content.Context;

/**
 * GT-S5830 flash control, through the camera preview of a LightOther. Light.clearMemory neither
 * turns this model's light off nor releases it, so that one preview, with its camera, is kept for
 * every later instance: the next start drives the same LED instead of opening the camera again.
 * The screens show a notice that it cannot blink.
 */
public class LightSamsungS5830 extends Light {
	private static LightOther preview;

	public LightSamsungS5830(Context activity) {
		if (preview == null) {
			preview = new LightOther(activity);
		} else if (preview.mSurface.mCamera != null) {
			// The camera is ready already, so no cameraReady comes: switch on as it would.
			switchFlashlight(true);
		}
	}

	@Override
	public void release() {
		preview.release();
		preview = null;
	}

	@Override
	public boolean switchFlashlight(boolean b) {
		return preview.switchFlashlight(b);
	}
}
