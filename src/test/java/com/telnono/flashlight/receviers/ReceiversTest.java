/*
 * Feeds phone-state changes and the boot broadcast straight into IncomingCallReceiver and
 * BootCompletedReceiver, after writing their settings to shared preferences. The call tests build
 * the allowed time window around the current clock with inHours. They then step the main looper
 * with HomeTestBase's idleFor and read the LED state through Light and LedProbe.
 */
package com.telnono.flashlight.receviers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.service.PushService;
import com.telnono.flashlight.service.SFlashLightService;
import com.telnono.light.LedProbe;
import com.telnono.light.Light;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Map;

/** Incoming-call flash and the restart at boot. */
public class ReceiversTest extends HomeTestBase {

	@Before
	public void setUp() {
		// Granted before each test because the call tests read the ringing state through
		// TelephonyManager.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** The time of day hours from now, as "H:mm". */
	private static String inHours(int hours) {
		// Adding hours rolls over midnight: at 23:30, inHours(1) gives "0:30" and inHours(-1)
		// gives "22:30". The hour has no leading zero, while the minutes are padded to two digits.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, hours);
		return c.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", c.get(Calendar.MINUTE));
	}

	private void call(int state, boolean enabled, String open, String close) {
		// commit writes synchronously, so the receiver sees these values as soon as it runs.
		app.getSharedPreferences("IncomingCall", 0).edit().putBoolean("incoming_call_flash", enabled)
				.putString("open_time", open).putString("close_time", close).commit();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		// The receiver is invoked directly with the state already set on the TelephonyManager
		// shadow, without broadcast delivery.
		new IncomingCallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	@Test
	public void ringingInsideTheWindowBlinksTheLedUntilAnswered() {
		call(TelephonyManager.CALL_STATE_RINGING, true, inHours(-1), inHours(1));
		idleFor(100);
		assertTrue(Light.isExistInstance());
		LedProbe.createSurface();
		assertEquals("torch", LedProbe.flashMode());
		// Each 500 ms step flips the mode, so the LED toggles every half second while the phone
		// rings.
		idleFor(500);
		assertEquals("off", LedProbe.flashMode());
		idleFor(500);
		assertEquals("torch", LedProbe.flashMode());

		// Going off-hook removes the light at once, and a further second of looper time does not
		// bring it back.
		call(TelephonyManager.CALL_STATE_OFFHOOK, true, inHours(-1), inHours(1));
		assertFalse(Light.isExistInstance());
		idleFor(1000);
		assertFalse(Light.isExistInstance());
	}

	@Test
	public void noBlinkOutsideTheWindowOrWhenOff() {
		call(TelephonyManager.CALL_STATE_RINGING, true, inHours(1), inHours(2));
		idleFor(1000);
		assertFalse(Light.isExistInstance());
		call(TelephonyManager.CALL_STATE_RINGING, false, inHours(-1), inHours(1));
		idleFor(1000);
		assertFalse(Light.isExistInstance());
		// a window running past midnight: all day but the coming hour
		call(TelephonyManager.CALL_STATE_RINGING, true, inHours(2), inHours(1));
		idleFor(100);
		assertTrue(Light.isExistInstance());
	}

	@Test
	public void bootRestartsShakePushAndScreenFilterPerSettings() {
		// Drains services started earlier, so the map below holds only what the boot receiver
		// starts.
		startedServices();
		app.getSharedPreferences("setting", 0).edit().putInt("adjust_sensitivity", 10).commit();
		app.getSharedPreferences("ScreenFilter", 0).edit().putBoolean("FilterSwitch", true).commit();
		new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Map<String, Intent> started = startedServices();
		assertTrue(started.containsKey(SFlashLightService.class.getName()));
		assertTrue(started.containsKey(PushService.class.getName()));
		// Sensitivity 10 and the filter switch on lead to all three services, with LayerService
		// given mode 101.
		assertEquals(101, started.get(LayerService.class.getName()).getIntExtra("mode", 0));
	}
}
