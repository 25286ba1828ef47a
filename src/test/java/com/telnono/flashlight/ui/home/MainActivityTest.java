/*
 * Drives the home activity under Robolectric with one scenario per test. Each test seeds shared
 * preferences, starts the activity through start, then acts through taps, slider progress, touch
 * events or Back. It then checks the LED mode through LedProbe, the fragment in the brightness
 * container, the background colour, the window brightness and the saved preferences. Behaviour
 * driven by the clock is advanced with idleFor; the SOS case polls real time instead, because it
 * runs on its own thread.
 */
package com.telnono.flashlight.ui.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.find.DownloadDialog;
import com.telnono.flashlight.ui.find.FindV28Activity;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.light.LedProbe;
import com.telnono.light.Light;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The home screen: switch, light types, screen light, strobe/SOS, timer, alarm and Back. */
public class MainActivityTest extends HomeTestBase {
	/**
	 * Set by start, which every test calls before any helper below reads from it.
	 */
	private MainActivity main;

	/** Starts the home screen with the saved light type and auto-open off. */
	private void start(int lightType) {
		// Auto-open is turned off so the light stays off until the test taps the switch; the file
		// and key names are spelled as the app reads them.
		app.getSharedPreferences("setting", 0).edit().putBoolean("is_start_on_boot", false).commit();
		// setConstant runs after both commits, so the constants it builds see the new type that
		// the type checks below compare against.
		app.getSharedPreferences("type_flashligth", 0).edit().putInt("lightType", lightType).commit();
		((TorchApplication) app).setConstant();
		// setup drives create, start and resume; idle then runs posted work so views are settled
		// before any assertion.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	private void tapSwitch() {
		// Taps at (10,10) inside the switch view rather than calling performClick, so the switch's
		// own touch handling runs.
		tap(main.findViewById(R.id.flashlight_switch), 10, 10);
		idle();
	}

	private boolean switchOn() {
		// The on/off state is read from the timer dial view, not from the switch.
		return ((TimeCloseView) main.findViewById(R.id.time_close_view)).isOpenFlashlightState();
	}

	private Object shown() {
		// Null when no fragment is shown; its class tells the screen, screen-with-LED and alarm
		// modes apart.
		return main.getSupportFragmentManager().findFragmentById(R.id.brightness);
	}

	private int bgColor() {
		// Assumes the background is a ColorDrawable; the cast fails otherwise.
		return ((ColorDrawable) main.findViewById(R.id.brightness_bg).getBackground()).getColor();
	}

	private int color(int res) {
		return app.getResources().getColor(res);
	}

	private float windowBrightness() {
		// -1 means the window follows the system brightness; the screen modes set a value between
		// 0 and 1.
		return main.getWindow().getAttributes().screenBrightness;
	}

	private SeekBar slider(int side) {
		// Each side panel is a LinearLayout whose second child is the SeekBar; the tests use left
		// as strobe speed and right as brightness.
		return (SeekBar) ((LinearLayout) main.findViewById(side)).getChildAt(1);
	}

	@Test
	public void switchTurnsLedOnAndOffWithSound() throws Exception {
		start(1);
		tapSwitch();
		LedProbe.createSurface();
		assertEquals("torch", LedProbe.flashMode());
		assertTrue(sounds().wasResourcePlayed(R.raw.openflashlighton));

		tapSwitch();
		assertEquals("off", LedProbe.flashMode());
		assertTrue(sounds().wasResourcePlayed(R.raw.closeflashlightoff));
	}

	@Test
	public void typeSliderSnapsSavesAndReapplies() {
		start(1);
		tapSwitch();
		ChangeFlashTypeSeekBar bar = (ChangeFlashTypeSeekBar) main.findViewById(R.id.lightSwitchSeekBar);
		RadioGroup group = (RadioGroup) main.findViewById(R.id.rg_ligthtype);
		// Each row is {set progress, snapped progress, saved type, checked radio}: 80 snaps to 100
		// and type 2, 24 to 0 and type 0, 30 to 50 and type 1, so the bar has stops at 0, 50 and
		// 100.
		int[][] cases = {{80, 100, 2, R.id.rb_screen_flashlight}, {24, 0, 0, R.id.rb_screen}, {30, 50, 1, R.id.rb_flashlight}};
		for (int[] c : cases) {
			bar.setProgress(c[0]);
			// Called directly, as a finger release would, because the snapping and saving happen
			// there.
			bar.onStopTrackingTouch(bar);
			idle();
			assertEquals(c[1], bar.getProgress());
			assertEquals(c[2], app.getSharedPreferences("type_flashligth", 0).getInt("lightType", -1));
			assertEquals(c[2], ObjectFactory.getInstance().getConstantUtil().flashlightType);
			assertEquals(c[3], group.getCheckedRadioButtonId());
			if (c[2] == 2) { // the light is on: the new type applies at once, screen and LED
				assertTrue(shown() instanceof ScreenBrightnessFlashlightFragment);
				assertTrue(Light.isExistInstance());
			}
		}
	}

	@Test
	public void screenLightColoursSlidersHideAndSave() {
		start(0);
		tapSwitch();
		assertTrue(shown() instanceof ScreenBrightnessFragment);
		assertFalse(Light.isExistInstance());
		assertEquals(color(R.color.default_flashscreen), bgColor());
		// The screen light starts at full window brightness.
		assertEquals(1f, windowBrightness(), 0.001f);

		// A 200 px leftward swipe on the background moves from the default colour to red.
		swipe(e -> main.findViewById(R.id.brightness_bg).dispatchTouchEvent(e), -200);
		assertEquals(color(R.color.red), bgColor());
		((LinearLayout) main.findViewById(R.id.bottom_flag)).getChildAt(3).performClick();
		assertEquals(color(R.color.blue), bgColor());
		// Progress 200 is applied as 200/255 of full window brightness.
		slider(R.id.right).setProgress(200);
		assertEquals(200 / 255f, windowBrightness(), 0.001f);
		slider(R.id.right).setProgress(50); // below 100: kept at 100, not applied
		assertEquals(200 / 255f, windowBrightness(), 0.001f);

		// After 5 s with no touch, the side panels and the close button hide.
		idleFor(5000);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.left).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_close).getVisibility());

		main.findViewById(R.id.iv_close).performClick();
		idle();
		assertNull(shown());
		assertFalse(switchOn());
		// Closing sets -1, handing brightness back to the system.
		assertEquals(-1f, windowBrightness(), 0.001f);
		// Colour index 3 is the bottom row's fourth child (blue); the saved brightness is 100
		// because the 50 was clamped to 100.
		assertEquals(3, app.getSharedPreferences("screenfalshlight", 0).getInt("screencolor", -1));
		assertEquals(100, app.getSharedPreferences("screenfalshlight", 0).getInt("switchBrightness", -1));
	}

	@Test
	public void strobeHalfPeriodIsThousandOverSpeedAndSosStartsWithShortSteps() throws Exception {
		start(0);
		tapSwitch();
		int white = color(R.color.default_flashscreen);
		// Speed 5 gives a half period of 1000/5 = 200 ms: white through 199 ms, black at 200 ms,
		// white again at 400 ms.
		slider(R.id.left).setProgress(5);
		idleFor(199);
		assertEquals(white, bgColor());
		idleFor(1);
		assertEquals(color(R.color.black), bgColor());
		idleFor(200);
		assertEquals(white, bgColor());

		// SOS runs on its own thread; its first off and on steps last 300 ms
		slider(R.id.left).setProgress(10);
		List<Long> changes = new ArrayList<>();
		int last = bgColor();
		// Polls every 5 ms for up to 5 s of real time, because the looper clock does not drive the
		// SOS thread; it stops at three colour changes.
		for (long end = System.nanoTime() + 5_000_000_000L; changes.size() < 3 && System.nanoTime() < end; ) {
			Thread.sleep(5);
			idle();
			if (bgColor() != last) {
				last = bgColor();
				changes.add(System.nanoTime() / 1_000_000);
			}
		}
		assertEquals(3, changes.size());
		// The two gaps between three changes are checked against a wide window, 150 to under 600
		// ms, around the 300 ms steps to absorb thread scheduling.
		for (int i = 1; i < 3; i++) {
			long step = changes.get(i) - changes.get(i - 1);
			assertTrue("step " + step, step >= 150 && step < 600);
		}
	}

	@Test
	public void screenWithLedBlinksTheLedWithTheScreen() {
		start(2);
		tapSwitch();
		LedProbe.createSurface();
		assertTrue(shown() instanceof ScreenBrightnessFlashlightFragment);
		assertEquals("torch", LedProbe.flashMode());
		// Speed 4 gives 1000/4 = 250 ms steps; the checks at 250 ms and 500 ms see the LED on,
		// then off with a black screen.
		slider(R.id.left).setProgress(4);
		idleFor(250);
		assertEquals("torch", LedProbe.flashMode());
		idleFor(250);
		assertEquals("off", LedProbe.flashMode());
		assertEquals(color(R.color.black), bgColor());
	}

	@Test
	public void dialTimerTurnsTheLightOffWhenItEnds() throws Exception {
		start(1);
		tapSwitch();
		LedProbe.createSurface();
		// Kept so its release can be checked after the timer ends.
		Camera camera = LedProbe.camera();
		View dial = main.findViewById(R.id.rotating);
		tap(dial, dial.getWidth(), dial.getHeight() / 2f); // a quarter turn: 15 minutes
		// 899 s is one second before the 15-minute end, so the light is still on; the next second
		// crosses 900 s.
		idleFor(899_000);
		assertEquals("torch", LedProbe.flashMode());
		idleFor(1000);
		assertFalse(switchOn());
		assertFalse(Light.isExistInstance());
		assertTrue(shadowOf(camera).isReleased());
		// Exactly one off sound, played when the timer closes the light.
		assertEquals(1, sounds().getResourcePlaybacks(R.raw.closeflashlightoff).size());
	}

	@Test
	public void doubleTapOnAlarmFlashesWithDogSoundUntilLeft() throws Exception {
		// is_dog makes the alarm play the dog sound.
		app.getSharedPreferences("setting", 0).edit().putBoolean("is_dog", true).commit();
		start(1);
		View alarm = main.findViewById(R.id.btn_alarm);
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs 50 ms long, the second starting 150 ms after the first; times[i & 2]
		// gives each event its pair's down time (0 for i = 0 and 1, 150 for i = 2 and 3).
		long[] times = {0, 50, 150, 200};
		for (int i = 0; i < 4; i++) {
			alarm.dispatchTouchEvent(MotionEvent.obtain(t + times[i & 2], t + times[i],
					i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
		}
		idle();
		assertTrue(shown() instanceof ScreenAlarmBrightnessFragment);
		assertTrue(MainActivity.isAlarm);
		// A loop of -1 repeats the sound until it is stopped.
		assertEquals(-1, sounds().getResourcePlaybacks(R.raw.dog).get(0).loop);
		assertEquals(color(R.color.red), bgColor());
		assertEquals(1f, windowBrightness(), 0.001f);
		assertTrue(Light.isExistInstance());
		int[] at = new int[2]; // a tap over the hidden switch stays on the alarm screen
		main.findViewById(R.id.flashlight_switch).getLocationInWindow(at);
		tap(main.getWindow().getDecorView(), at[0] + 10, at[1] + 10);
		idle();
		assertTrue(shown() instanceof ScreenAlarmBrightnessFragment);
		// 100 ms later the alarm colour has moved from red to blue.
		idleFor(100);
		assertEquals(color(R.color.blue), bgColor());

		main.onBackPressed();
		idle();
		assertNull(shown());
		assertFalse(MainActivity.isAlarm);
		// The LED is checked only after 1 s of clock, once the fragment is gone.
		idleFor(1000);
		assertFalse(Light.isExistInstance());
	}

	@Test
	public void backTwiceExitsAndButtonsOpenTheirTargets() {
		List<Recommend> shortcuts = new ArrayList<>();
		for (String name : new String[] {"One", "Two"}) {
			Recommend r = new Recommend();
			r.appname = name;
			r.applink = "com.example." + name;
			r.other = "0";
			shortcuts.add(r);
		}
		// Saved before start, so the home screen reads the two shortcuts when it is created.
		new TorchDAO(app).saveMainshortcut(shortcuts);
		start(1);
		TextView label = (TextView) main.findViewById(R.id.find_text_one);
		assertEquals("One", label.getText().toString());
		View bar = main.findViewById(R.id.lightSwitchSeekBar); // below the shortcut row, inside the window
		// The slider must have a height and end within its parent, so the shortcut row cannot push
		// it out of the window.
		assertTrue(bar.getHeight() > 0 && bar.getBottom() <= ((View) bar.getParent()).getHeight());
		// Tapping the first shortcut shows the download dialog.
		label.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		main.findViewById(R.id.iv_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		main.findViewById(R.id.iv_find).performClick();
		assertEquals(FindV28Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The light is on when Back is pressed, so finishing must also release it.
		tapSwitch();
		// The first Back only shows the exit toast; the second finishes the activity.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals(main.getString(R.string.exit_app_toast), ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertFalse(Light.isExistInstance());
	}

	@Test
	public void galaxyAceAsksForASecondTapAfterStart() throws Exception {
		ShadowBuild.setModel("GT-S5830");
		start(1);
		// Sleeps 2.6 s of real time and then idles so the delayed toast is posted; the model is
		// set before start.
		Thread.sleep(2600);
		idle();
		assertTrue(ShadowToast.showedToast("请再次点击开关"));
	}
}
