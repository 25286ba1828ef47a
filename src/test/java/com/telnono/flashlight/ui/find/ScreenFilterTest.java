/*
 * Robolectric tests of the eye-protection filter. They cover ScreenFilterActivity's one-key and
 * scheduled modes as they drive LayerService, the schedule-window check, the installer check in
 * one-key mode, and the slider, guide and shortcut. The service is created by hand through a
 * ServiceController, and deliver() forwards to it the start intents the app recorded, so every
 * mode change is followed by deliver() before its effects are checked. The activity and service
 * share state through the "ScreenFilter" preferences and LayerService's static layer and float
 * views.
 */
package com.telnono.flashlight.ui.find;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.service.LayerService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ScreenFilterTest {
	/**
	 * Set only by tests that need the service; reset() destroys it.
	 */
	private ServiceController<LayerService> service;

	/**
	 * JUnit builds a new instance for each test, so when this runs before a test the field is
	 * still null, and only the run after the test destroys a service.
	 */
	@Before
	@After
	public void reset() {
		if (service != null) {
			service.destroy();
		}
		HomeTestBase.resetStatics();
	}

	/** "H:mm" for now plus the given minutes, as the screen writes its times. */
	private static String time(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		// The hour is not padded and the minute is padded to two digits. For example, 9:05 plus 60
		// minutes gives "10:05", and 23:30 plus 60 gives "0:30", crossing midnight.
		return c.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", c.get(Calendar.MINUTE));
	}

	/** Hands the LayerService starts to the service, as the system would, then runs the broadcasts. */
	private void deliver() {
		Application app = RuntimeEnvironment.getApplication();
		// the ones started so far only: the service's own schedule thread may add more meanwhile
		List<Intent> started = new ArrayList<Intent>();
		// Drains the application's queue of started services completely before any of them is
		// delivered.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i);
		}
		for (Intent i : started) {
			if (LayerService.class.getName().equals(i.getComponent().getClassName())) {
				// Passes flags 0 and start id 1, as a first plain start would.
				service.withIntent(i).startCommand(0, 1);
			}
		}
		// Runs the broadcasts and posts that the service's start commands queued on the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int image(ScreenFilterActivity a, int id) {
		// Returns the resource id the drawable was created from, so the toggle images can be
		// compared by id.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void oneKeyAndScheduledModesEachSwitchTheLayer() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE);
		// The window runs from an hour before now to an hour after, so scheduled mode lands inside
		// it at whatever time the test runs.
		sp.edit().putString("open_time", time(-60)).putString("close_time", time(60)).commit();
		service = Robolectric.buildService(LayerService.class).create();
		ScreenFilterActivity a = Robolectric.buildActivity(ScreenFilterActivity.class).setup().get();
		deliver();

		// one-key: the floating toggle switches the layer on, with its notification
		a.findViewById(R.id.btn_onekey).performClick();
		deliver();
		assertTrue(sp.getBoolean("FilterOneKey", false));
		// One-key mode alone does not show the layer; the tap on the floating toggle below does.
		assertNull(LayerService.getLayerView());
		assertEquals(R.drawable.ic_togglebtn_yes, image(a, R.id.btn_onekey));
		// Asks the service to add its floating toggle, which is then tapped with a down and up
		// event at (5, 5).
		service.withIntent(new Intent().putExtra("mode", LayerService.MODE_ONEKEY_FLOAT_WINDOW_SHOW)).startCommand(0, 1);
		View toggle = ReflectionHelpers.getStaticField(LayerService.class, "mFloatView");
		long t = SystemClock.uptimeMillis();
		toggle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		toggle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		deliver();
		assertNotNull(LayerService.getLayerView());
		assertTrue(sp.getBoolean("FilterEnable", false));
		assertEquals(R.layout.custom_notification,
				shadowOf(service.get()).getLastForegroundNotification().contentView.getLayoutId());

		// scheduled, inside its window: one-key goes off, the layer stays on
		a.findViewById(R.id.btn_switch).performClick();
		deliver();
		assertTrue(sp.getBoolean("FilterSwitch", false));
		assertFalse(sp.getBoolean("FilterOneKey", false));
		assertNotNull(LayerService.getLayerView());
		assertEquals(R.drawable.ic_togglebtn_no, image(a, R.id.btn_onekey));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_time_picker).getVisibility());

		// switched off inside its hours, it stays off. The stopped schedule thread reports the interrupt
		// on System.err: holding that stream keeps it waiting until the layer flag has been cleared.
		Thread schedule = ReflectionHelpers.getField(service.get(), "mThread");
		PrintStream err = System.err;
		// Runs on the thread that writes the preference, which is inside the synchronized block.
		// wait(50) releases err's monitor so the schedule thread can print its report and end. It
		// loops only for the FilterEnable key, and for at most 60 rounds of 50 ms, about three
		// seconds.
		SharedPreferences.OnSharedPreferenceChangeListener onCleared = (p, key) -> {
			for (int i = 0; i < 60 && "FilterEnable".equals(key) && schedule.isAlive(); i++) {
				try {
					err.wait(50);
				} catch (InterruptedException e) {
				}
			}
		};
		sp.registerOnSharedPreferenceChangeListener(onCleared);
		// PrintStream synchronizes on itself while printing, so holding err keeps the schedule
		// thread blocked until the listener above lets it go.
		synchronized (err) {
			a.findViewById(R.id.btn_switch).performClick();
			deliver();
		}
		// Delivers any starts that the schedule thread added while the block held it.
		deliver();
		assertFalse(schedule.isAlive());
		assertFalse(sp.getBoolean("FilterSwitch", false));
		assertNull(LayerService.getLayerView());
		assertEquals("护眼精灵已关闭", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneKeyModeWithTheLayerOffStaysOneKeyUnderTheInstaller() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo installer = new ActivityManager.RunningTaskInfo();
		// With the installer as the top task, CheckTask sees it as the foreground app.
		installer.topActivity = ComponentName.unflattenFromString(LayerService.APP_INSTALL);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(installer));
		service = Robolectric.buildService(LayerService.class).create()
				.withIntent(new Intent().putExtra("mode", LayerService.MODE_ONEKEY_ON_FILTER_OFF)).startCommand(0, 1);
		// Runs the check once on the test thread instead of waiting for a timer.
		service.get().new CheckTask(app).run();
		deliver();
		SharedPreferences sp = app.getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE);
		assertTrue(sp.getBoolean("FilterOneKey", false));
		assertFalse(sp.getBoolean("FilterSwitch", false));
	}

	@Test
	public void theScheduleWindowHoldsItsOpenTimeButNotItsCloseTime() {
		// the times are around now, so the window wraps past midnight or not by the hour of the run
		assertTrue(LayerService.isFilterEnable(time(-60), time(60)));
		assertTrue(LayerService.isFilterEnable(time(0), time(60)));
		assertFalse(LayerService.isFilterEnable(time(60), time(120)));
		assertFalse(LayerService.isFilterEnable(time(-60), time(0)));
		// Equal open and close times count as enabled.
		assertTrue(LayerService.isFilterEnable(time(30), time(30)));
	}

	@Test
	public void sliderPreviewGuideAndShortcut() {
		ScreenFilterActivity a = Robolectric.buildActivity(ScreenFilterActivity.class).setup().get();
		SeekBar seekBar = (SeekBar) a.findViewById(R.id.seek_bar_filter_setting);
		seekBar.setProgress(50);
		assertEquals("50%", ((TextView) a.findViewById(R.id.tv_percent)).getText().toString());
		shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_preview).getVisibility());
		// Starting to drag the slider broadcasts the preview with FilterLayer set to 1.
		assertEquals(1, lastBroadcast(a).getIntExtra("FilterLayer", 0));

		// The guide needs three clicks before the shortcut step is shown.
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.iv_guide).performClick();
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_guide_shortcut).getVisibility());

		a.findViewById(R.id.right).performClick();
		((PopupWindow) ReflectionHelpers.getField(a, "mPopup")).getContentView().findViewById(R.id.layout_send).performClick();
		assertEquals(ScreenFilterActivity.SHORTCUT_NAME, lastBroadcast(a).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	private static Intent lastBroadcast(ScreenFilterActivity a) {
		List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
		// Throws if nothing was broadcast; otherwise returns the most recent intent.
		return sent.get(sent.size() - 1);
	}
}
