package com.telnono.light;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;


/** Test helper: the LED's state, and the system's part around the preview surface. */
public class LedProbe {

	public static void reset() {
		ReflectionHelpers.setStaticField(Light.class, "instance", null);
		Light.isOpenFlashlight = false;
	}

	/** The preview surface on the window manager, or null. */
	public static PreviewSurface surface() {
		ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) {
			if (v instanceof PreviewSurface) {
				return (PreviewSurface) v;
			}
		}
		return null;
	}

	/** As the system does once the overlay shows: the surface is created. */
	public static void createSurface() {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
	}

	public static Camera camera() {
		return surface() == null ? null : surface().mCamera;
	}

	/** The camera's flash mode ("torch", "off"), or null with no camera open. */
	public static String flashMode() {
		return camera() == null ? null : camera().getParameters().getFlashMode();
	}
}
