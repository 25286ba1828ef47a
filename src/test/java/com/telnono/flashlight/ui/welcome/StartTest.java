/*
 * Covers the launch path: the application's start-up services and image loader, the welcome
 * activity's choice of next screen, and the guide's enter button. The has_show_guide flag in the
 * kuaijie preferences links these parts. While it is unset, welcome opens the guide; once it is
 * set, welcome opens home, or first shows a stored flash screen. The guide sets the flag and
 * passes its download choice to home as an extra.
 */
package com.telnono.flashlight.ui.welcome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.service.PushService;
import com.telnono.flashlight.ui.download.DownloadService;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.util.TorchDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/** From the launcher: the application's start, the welcome screen and the first-run guide. */
public class StartTest extends HomeTestBase {

	/**
	 * Throws a NullPointerException when no activity was started, because getNextStartedActivity
	 * then returns null.
	 */
	private static String next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunStartsServicesAndOpensTheGuide() {
		// No activity has been built yet, so these services and the loader come from the
		// application's start.
		Map<String, Intent> services = startedServices();
		assertTrue(services.containsKey(PushService.class.getName()));
		assertTrue(services.containsKey(DownloadService.class.getName()));
		assertTrue(ImageLoader.getInstance().isInited());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(GuideActivity.class.getName(), next(welcome));
		// Welcome finishes itself after starting the guide.
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void laterRunShowsTheStoredFlashScreenAndAFlingSkipsIt() {
		app.getSharedPreferences("kuaijie", 0).edit().putBoolean("has_show_guide", true).commit();
		WelcomeActivity plain = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// With the flag set and no flash screen stored, welcome goes straight to home.
		assertEquals(MainActivity.class.getName(), next(plain));

		FlashScreenModel screen = new FlashScreenModel();
		screen.id = 1;
		screen.name = "Try it";
		screen.showCount = 2;
		screen.pic = "http://127.0.0.1:9/none.png";
		TorchDAO dao = new TorchDAO(app);
		dao.saveFlashScreen(Collections.singletonList(screen));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("Try it", ((Button) welcome.findViewById(R.id.btn_install)).getText().toString());
		// Showing the flash screen lowers the stored showCount from 2 to 1.
		assertEquals(1, dao.queryShowFlashScreen().showCount);
		// Nothing is started while the flash screen is showing.
		assertNull(shadowOf(welcome).getNextStartedActivity());
		// A 200 px leftward fling skips to home.
		swipe(welcome::onTouchEvent, -200);
		assertEquals(MainActivity.class.getName(), next(welcome));
	}

	@Test
	public void guideEnterRecordsTheFlagAndMainStartsTheChosenDownload() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Moving to the last page marks the third dot as current.
		pager.setCurrentItem(2);
		idle();
		ImageView dot3 = (ImageView) guide.findViewById(R.id.dot_3);
		assertEquals(R.drawable.guide_dot_current, shadowOf(dot3.getDrawable()).getCreatedFromResId());

		((CheckBox) guide.findViewById(R.id.cb_download)).setChecked(true);
		// With the download box checked, enter stores the flag and starts home with GuideDownload
		// set to true.
		guide.findViewById(R.id.btn_enter).performClick();
		assertTrue(app.getSharedPreferences("kuaijie", 0).getBoolean("has_show_guide", false));
		Intent main = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("GuideDownload", false));

		// External storage must be mounted for home to start the download asked for by the extra.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(MainActivity.class, main).setup();
		assertTrue(ShadowToast.showedToast("神指应用锁开始下载"));
	}
}
