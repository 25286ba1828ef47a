package com.telnono.light;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A camera preview kept on a tiny overlay surface (see LightOther), through which the flash is
 * driven in torch mode. The camera is opened once the surface exists; the callback then hears
 * cameraReady, or cameraNotAvailable when the camera cannot be had.
 */
public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

	Camera mCamera;
	private ICameraInit callback;

	@SuppressWarnings("deprecation")
	public PreviewSurface(Context context) {
		super(context);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCallback(ICameraInit callback) {
		this.callback = callback;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			releaseCamera();
			if (callback != null) {
				callback.cameraNotAvailable();
			}
			return;
		}
		if (callback != null) {
			callback.cameraReady();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	public void lightOn() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void lightOff() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	/** Nothing happens before the camera is open. */
	private void setFlashMode(String mode) {
		if (mCamera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(mode);
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
