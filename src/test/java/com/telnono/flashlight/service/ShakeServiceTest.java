/*
 * Checks shake-to-light end to end. SFlashLightService reads "adjust_sensitivity", and the
 * ShakeDetector obtained from ObjectFactory listens on a shadow accelerometer. Synthetic readings
 * then switch the LED, a notification and a vibration. The detector is a shared instance, so tests
 * read or set its threshold between shakes, and TorchConstant.isRunApp makes shakes count for
 * nothing. The last test sets the same sensitivity through the SettingActivity slider, bound to
 * the running service.
 */
package com.telnono.flashlight.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;

import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.hardware.ShakeDetector;
import com.telnono.flashlight.ui.find.SettingActivity;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.light.LedProbe;
import com.telnono.light.Light;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Shake to light: the service, the detector's threshold and the Settings slider. */
public class ShakeServiceTest extends HomeTestBase {
	/**
	 * Added to the SensorManager in setUp so the service finds an accelerometer to listen on.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private ShadowSensorManager sensors;

	@Before
	public void setUp() {
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
	}

	private SFlashLightService startService(int sensitivity) {
		// The sensitivity is saved before the service is built, so the service starts with this
		// value.
		app.getSharedPreferences("setting", 0).edit().putInt("adjust_sensitivity", sensitivity).commit();
		return Robolectric.buildService(SFlashLightService.class).create().startCommand(0, 1).get();
	}

	/**
	 * Three swings out of the rest position and back, each reaching a squared distance of 250,
	 * with more than the detector's 40 ms between readings.
	 */
	private void shake() throws InterruptedException {
		// sqrt(250) is about 15.81, so a reading of (a, 0, 0) lies at squared distance 250 from
		// rest.
		float a = (float) Math.sqrt(250);
		// Thirteen readings: rest, full swing, half back, rest, repeated three times, and a final
		// rest.
		float[] xs = {0, a, a / 2, 0, 0, a, a / 2, 0, 0, a, a / 2, 0, 0};
		for (float x : xs) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {x, 0, 0}).build());
			// 50 ms sleeps keep the readings more than 40 ms apart.
			Thread.sleep(50);
		}
		// Runs what the shake handling posted to the main looper before the caller asserts.
		idle();
	}

	private boolean notified() {
		// Notification id 1 is present while the shaken-on light is on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1) != null;
	}

	@Test
	public void shakeTogglesLedWithNotificationAndVibration() throws Exception {
		startService(20);
		ShakeDetector detector = ObjectFactory.getInstance().getShakeDetector(app);
		// Sensitivity 20 gives threshold 100; the slider test shows 40 giving 120.
		assertEquals(100, detector.getShakeThreshold());
		assertTrue(sensors.hasListener(detector, accelerometer));

		shake();
		assertTrue(Light.isExistInstance());
		LedProbe.createSurface();
		assertEquals("torch", LedProbe.flashMode());
		assertTrue(notified());
		// Switching the light on vibrates for 40 ms.
		assertEquals(40, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		Thread.sleep(1000);
		shake();
		// A second set of swings turns the light off and removes the notification.
		assertFalse(Light.isExistInstance());
		assertFalse(notified());
	}

	@Test
	public void weakShakeAtLowSensitivityAndShakesWhileAppIsInFrontAreIgnored() throws Exception {
		// At sensitivity 0, swings of squared distance 250 do not light the LED.
		startService(0);
		shake();
		assertFalse(Light.isExistInstance());

		// Lowering the threshold to 20, far under 250, leaves isRunApp as the only thing that can
		// stop this shake.
		ObjectFactory.getInstance().getShakeDetector(app).setShakeThreshold(20);
		TorchConstant.isRunApp = true;
		shake();
		assertFalse(Light.isExistInstance());
	}

	@Test
	public void settingsSliderSetsSensitivityAndZeroStopsTheService() {
		SFlashLightService service = startService(0);
		// Registers the service's binder, so SettingActivity's bindService connects to this very
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SFlashLightService.class),
				service.onBind(null));
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The shake row opens a window outside the activity's view tree, so the slider is searched
		// for among the window manager's views.
		settings.findViewById(R.id.relative_shake_switch).performClick();
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		SeekBar slider = null;
		for (View v : wm.getViews()) {
			if (v.findViewById(R.id.shakesensitivity) != null) {
				slider = (SeekBar) v.findViewById(R.id.shakesensitivity);
			}
		}
		// Drains earlier service starts, so the check below sees only the restart caused by the
		// slider.
		startedServices();

		slider.setProgress(40);
		// setProgress alone changes nothing; the listener acts when tracking stops, so that
		// callback is invoked by hand.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		idle();
		assertEquals(40, app.getSharedPreferences("setting", 0).getInt("adjust_sensitivity", -1));
		// Progress 40 is saved, gives threshold 120 and starts the service again.
		assertEquals(120, ObjectFactory.getInstance().getShakeDetector(app).getShakeThreshold());
		assertTrue(startedServices().containsKey(SFlashLightService.class.getName()));

		slider.setProgress(0);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(SFlashLightService.class.getName(), stopped.getComponent().getClassName());
		// Progress 0 stops the service and clears the shake flag in ObjectFactory's ConstantUtil.
		assertFalse(ObjectFactory.getInstance().getConstantUtil().shake);
	}
}
