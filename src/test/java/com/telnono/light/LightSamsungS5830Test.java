/*
 * Starts MainActivity twice on a device model that Light treats differently, so the light opened
 * by the first start is still held after that activity finishes. The second start's tap on the
 * switch must turn the same Camera's flash off, and the window manager must still hold only one
 * preview surface. State is kept apart by resetting statics before and after the test.
 */
package com.telnono.light;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;

import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The GT-S5830, whose light Light.clearMemory leaves on and open. Light reads the model when it
 * loads, so this class has a sandbox of its own (its own instrumented package), where the model is
 * set before anything touches Light.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telnono.light")
public class LightSamsungS5830Test {
	/**
	 * No application override in the Config, so this is the app's own application class, which
	 * setUp casts to TorchApplication.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The model is set first, since Light reads it when the class loads. resetStatics then
		// clears state from other tests before setConstant runs.
		ShadowBuild.setModel("GT-S5830");
		HomeTestBase.resetStatics();
		((TorchApplication) app).setConstant();
	}

	@After
	public void tearDown() {
		HomeTestBase.resetStatics();
	}

	private static MainActivity start() {
		// setup() takes the activity through create, start and resume; idling then runs what those
		// steps posted to the main looper.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void theNextStartDrivesTheSameLed() {
		MainActivity first = start(); // the light opens at start
		// Plays the system's surfaceCreated callback, after which the camera is open in torch
		// mode.
		LedProbe.createSurface();
		Camera camera = LedProbe.camera();
		assertEquals("torch", LedProbe.flashMode());
		first.onBackPressed();
		first.onBackPressed();
		assertTrue(first.isFinishing());

		MainActivity next = start();
		HomeTestBase.tap(next.findViewById(R.id.flashlight_switch), 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		// The same Camera object proves the second activity drove the light left open instead of
		// opening another.
		assertSame(camera, LedProbe.camera());
		assertEquals("off", LedProbe.flashMode());
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		assertEquals(1, wm.getViews().stream().filter(v -> v instanceof PreviewSurface).count());
	}
}
