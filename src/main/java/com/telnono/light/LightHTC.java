/*
 * Drives the flashlight on HTC devices by writing a brightness level to a sysfs file and, when it
 * can be found, by calling a hidden hardware service through reflection. The constructor looks up
 * that service once and then turns the light on, so creating an object lights it. turnOn writes
 * the stored level and turnOff writes "0"; both update the shared isOpenFlashlight flag, which
 * switchFlashlight returns.
 */
package com.telnono.light;

import android.os.IBinder;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * HTC 闪光灯控制
 */
public class LightHTC extends Light {

	private static final String LED_ON_DEFAULT = "127";
	private static final String LED_OFF = "0";

	private static LightHTC sFlashController = null;
	private Method setFlashlightBrightness = null;
	private Object svc = null;
	private boolean mPowerOn = false;
	private String mLedLevel = LED_ON_DEFAULT;

	/** constructor */
	public LightHTC() {
		super();
		reflectSetBrightness();
		turnOn();
	}

	/**
	 * Keeps its own singleton, separate from the shared instance in Light; the first call also
	 * turns the light on through the constructor.
	 */
	public static LightHTC getInstance() {
		if (sFlashController == null) {
			sFlashController = new LightHTC();
		}
		return sFlashController;
	}

	/**
	 * The level is kept as text: the file path writes it as given, while the framework path parses
	 * it with Integer.valueOf and fails on non-numeric text.
	 */
	public void setLevel(String level) {
		mLedLevel = level;
	}

	public String getLevel() {
		return mLedLevel;
	}

	public boolean isPowerOn() {
		return mPowerOn;
	}

	@Override
	public void turnOn() {
		super.turnOn();
		// Replaces the true set by super.turnOn with whether a level was actually applied.
		isOpenFlashlight = setLedLevel(mLedLevel);
	}

	@Override
	public void turnOff() {
		super.turnOff();
		setLedLevel(LED_OFF);
		isOpenFlashlight = false;
	}

	@Override
	public boolean switchFlashlight(boolean b) {
		if (b) {
			turnOn();
		} else {
			turnOff();
		}
		return isOpenFlashlight;
	}

	private void reflectSetBrightness() {

		try {
			// Any failure here, including a missing class, a missing method or a null service
			// object, leaves setFlashlightBrightness null so only the file is used.
			Class<?> c = Class.forName("android.os.ServiceManager");
			Method get = c.getMethod("getService", String.class);
			IBinder b = (IBinder) get.invoke(null, "htchardware");

			Class<?> c2 = Class.forName("android.os.IHtcHardwareService$Stub");
			Method asInterface = c2.getMethod("asInterface", IBinder.class);
			svc = asInterface.invoke(null, b);

			Class<? extends Object> c3 = svc.getClass();
			setFlashlightBrightness = c3.getMethod("setFlashlightBrightness", int.class);

			Log.d("FlashlightControler", "setLedLevelByFramework");

		} catch (Exception e) {
			e.printStackTrace();
			setFlashlightBrightness = null;
			Log.d("FlashlightControler", "setLedLevelByFile");
		}
	}

	private boolean setLedLevelByFramework(String level) {

		boolean ret = false;

		// Returns false without trying when the method lookup failed; any error during the call is
		// logged and also gives false.
		if (setFlashlightBrightness != null) {
			try {
				setFlashlightBrightness.invoke(svc, Integer.valueOf(level));
				ret = true;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Writes the brightness file when it exists and calls the framework method when it was found;
	 * the result is true when either of them set the level.
	 */
	private boolean setLedLevel(String level) {

		File file = new File("/sys/class/leds/flashlight/brightness");
		if (file != null && file.exists()) {
			boolean written = false;
			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				try {
					bw.write(level);
				} finally {
					bw.close();
				}
				written = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The framework call runs first, so it is tried even after a successful file write;
			// for example, a failed write with a working service still returns true.
			return setLedLevelByFramework(level) || written;
		} else {
			return setLedLevelByFramework(level);
		}
	}

}
