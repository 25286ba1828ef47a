package com.telnono.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.ui.home.SoundControl;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.flashlight.util.TorchDBHelper;
import com.telnono.light.LedProbe;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Base of the home area's tests. Robolectric keeps static fields from test to test while each test
 * gets a new application, so the app's shared objects are dropped before a test (and the settings
 * loaded again, as at start) and after it (so the next application starts as in a new process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshState() throws Exception {
		resetState();
		((TorchApplication) app).setConstant();
	}

	@After
	public void resetState() {
		resetStatics();
	}

	/**
	 * A new process starts with fresh singletons; tests share one class loader, so every test class
	 * that starts the app drops them before (other classes may leave them set) and after each test.
	 */
	public static void resetStatics() {
		ReflectionHelpers.setStaticField(ObjectFactory.class, "objectFactory", null);
		ReflectionHelpers.setStaticField(TorchDBHelper.class, "mdbHelper", null);
		TorchApplication.isFindLoaded = false;
		LedProbe.reset();
		SoundControl.soundEffect = null;
		MainActivity.isAlarm = false;
		TorchConstant.isRunApp = false;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The services started since the last call, by class name. */
	protected Map<String, Intent> startedServices() {
		Map<String, Intent> started = new HashMap<>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			started.put(i.getComponent().getClassName(), i);
		}
		return started;
	}

	/** The shadow of the sound pool that SoundControl plays through. */
	protected static ShadowSoundPool sounds() throws Exception {
		Field f = SoundEffect.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(SoundControl.soundEffect));
	}

	/** Presses and lifts a finger at (x, y) of the view. */
	public static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A quick horizontal swipe of dx pixels from x = 160, handed to the given touch handler. */
	protected static void swipe(Consumer<MotionEvent> target, float dx) {
		long t = SystemClock.uptimeMillis();
		target.accept(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
		for (int i = 1; i <= 4; i++) {
			target.accept(MotionEvent.obtain(t, t + 10 * i, i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
					160 + dx * i / 4, 200, 0));
		}
	}
}
