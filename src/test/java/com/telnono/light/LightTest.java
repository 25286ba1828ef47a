/*
 * Tests Light's choice of back end by manufacturer, the preview light's course from a 1×1 overlay
 * through torch on and off to release, and the shake timer. It uses app and idle from
 * HomeTestBase.
 */
package com.telnono.light;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.WindowManager;

import com.telnono.flashlight.HomeTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;

/** The LED back ends: which light a device gets, and the preview light's torch. */
public class LightTest extends HomeTestBase {

	@After
	public void tearDown() throws Exception {
		setManufacturerCache(null);
	}

	/**
	 * Light keeps the manufacturer in a static field. Clearing it by reflection makes the next
	 * getIstance read the shadowed Build value again, and tearDown clears it so the value does not
	 * carry over to later tests.
	 */
	private static void setManufacturerCache(String value) throws Exception {
		Field f = Light.class.getDeclaredField("manufacturer");
		f.setAccessible(true);
		f.set(null, value);
	}

	@Test
	public void htcGetsItsOwnLightOthersThePreviewLight() throws Exception {
		setManufacturerCache(null);
		ShadowBuild.setManufacturer("HTC");
		assertTrue(Light.getIstance(app) instanceof LightHTC);
		// The singleton is dropped between the two cases; otherwise getIstance would hand back the
		// first back end.
		LedProbe.reset();
		setManufacturerCache(null);
		ShadowBuild.setManufacturer("unknown");
		assertTrue(Light.getIstance(app) instanceof LightOther);
	}

	@Test
	public void previewLightTurnsTorchOnWhenCameraIsReadyAndReleasesIt() {
		Light light = Light.getIstance(app);
		PreviewSurface surface = LedProbe.surface();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) surface.getLayoutParams();
		assertEquals(1, lp.width);
		assertEquals(1, lp.height);
		assertNull(LedProbe.flashMode());

		LedProbe.createSurface();
		Camera camera = LedProbe.camera();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals("torch", LedProbe.flashMode());
		assertTrue(Light.isOpenFlashlight);
		assertSame(light, Light.getIstance(app));

		light.switchFlashlight(false);
		assertEquals("off", LedProbe.flashMode());
		Light.turnOnForServiceLight(app);
		assertEquals("torch", LedProbe.flashMode());

		Light.stopForServiceLight(app);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(LedProbe.surface());
		assertFalse(Light.isExistInstance());
		assertFalse(Light.isOpenFlashlight);
	}

	@Test
	public void aSecondShakeRestartsTheTimerWithoutClosingTheLight() throws Exception {
		Light.shakeOpenForServiceLight(app);
		Light.shakeOpenForServiceLight(app);
		Thread.sleep(200);
		idle();
		assertTrue(Light.isExistInstance());
		Light.shakeCloseForServiceLight(app);
		assertFalse(Light.isExistInstance());
	}
}
