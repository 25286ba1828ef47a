/*
 * Robolectric tests of the smaller tool screens: the earthquake alarm, the incoming-call flash
 * settings, number flagging and the time page. No server is used, and the statics are reset before
 * and after each test so detector and factory state does not carry over.
 */
package com.telnono.flashlight.ui.find;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.hardware.ShakeDetector;
import com.telnono.flashlight.ui.home.ScreenAlarmBrightnessFragment;
import com.telnono.flashlight.util.ObjectFactory;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

	@Before
	@After
	public void reset() {
		HomeTestBase.resetStatics();
	}

	@Test
	public void earthquakeShowsTheAlarmAndRearmsWhenItCloses() {
		EarthQuakeActivity a = Robolectric.buildActivity(EarthQuakeActivity.class).setup().get();
		ShakeDetector detector = ObjectFactory.getInstance().getShakeDetector(a.getApplicationContext());
		// Creating the screen alone turns the earthquake flag on and registers the activity as the
		// detector's listener.
		assertTrue(ObjectFactory.getInstance().getConstantUtil().earthquake);
		assertSame(a, ReflectionHelpers.getField(detector, "earthquakeLister"));

		// Two alerts in a row still leave only one back-stack entry, so a second alert does not
		// stack another alarm fragment.
		ReflectionHelpers.callInstanceMethod(detector, "notifyearthquake");
		ReflectionHelpers.callInstanceMethod(detector, "notifyearthquake");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.brightness) instanceof ScreenAlarmBrightnessFragment);
		assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());

		// Closing the alarm clears the running flag, so the detector can fire again.
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse((Boolean) ReflectionHelpers.getField(detector, "isRunningEarth"));
	}

	@Test
	public void incomingCallSettingsAreSavedWhereTheReceiverReadsThem() {
		IncomingCallActivity a = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
		SharedPreferences sp = a.getSharedPreferences("IncomingCall", Context.MODE_PRIVATE);
		// Turning the flash on saves it and reveals the time rows.
		a.findViewById(R.id.toggle_flash).performClick();
		assertTrue(sp.getBoolean("incoming_call_flash", false));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_time_picker).getVisibility());

		a.findViewById(R.id.layout_open_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picked time is saved and shown as "21:05", with the minute padded to two digits.
		picker.updateTime(21, 5);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		assertEquals("21:05", sp.getString("open_time", null));
		assertEquals("21:05", ((TextView) a.findViewById(R.id.tv_open_time)).getText().toString());

		a.findViewById(R.id.btn_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void flagNumbersAndTimePage() {
		FlagNumberActivity a = Robolectric.buildActivity(FlagNumberActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.expandableListView);
		list.expandGroup(1);
		// Builds group 1's first row directly through the adapter, with a FrameLayout as its
		// parent, and clicks that row's flag button.
		View child = list.getExpandableListAdapter().getChildView(1, 0, true, null, new FrameLayout(a));
		child.findViewById(R.id.tv_flag).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("标记13000000001为：", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// Picking the second flag option shows its toast and closes the dialog.
		dialog.findViewById(R.id.layout_flag_2).performClick();
		assertEquals("13000000001被标记为骚扰电话", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		TimeActivity t = Robolectric.buildActivity(TimeActivity.class).setup().get();
		// The WebView shadow records the last URL it was given instead of loading it.
		assertEquals("http://m.torch.example/hv/suishou/index.html",
				shadowOf((WebView) t.findViewById(R.id.webView1)).getLastLoadedUrl());
		t.findViewById(R.id.back).performClick();
		assertTrue(t.isFinishing());
	}
}
