/*
 * Exercises the skin screen against a local TorchServer started for each test: listing skins,
 * downloading, applying and deleting them, and the home screen picking up the applied skin.
 * Choreographer frames are paused, so helpers advance the clock with idleFor. waitFor alternates
 * real sleeps with clock steps until a condition holds, giving the app's worker threads time.
 * position maps a skin id to an adapter row, tap waits until that row is laid out, and download
 * and apply chain these to reach the NOUSED and USED states.
 */
package com.telnono.flashlight.ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.util.BitmapUtil;
import com.telnono.flashlight.util.FileUtil;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.StorageUtils;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.stubserver.TorchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The skin screen against the server's stand-in (skin 1 "Ocean" code 0, skin 2 "Forest" code 1), and the home screen's skin. */
public class ThemeTest extends HomeTestBase {
	/**
	 * Colours the Forest skin defines for normal text, light and shortcut text; tests compare
	 * saved preferences and home-screen text colours with them.
	 */
	private static final int FOREST_NORMAL = 0xFFF0FFF0, FOREST_LIGHT = 0xFFAAFFAA, FOREST_SHORTCUT = 0xFF228833;

	private TorchServer server;
	private ThemeActivity theme;
	private SharedPreferences themes;
	private TorchDAO dao;

	@Before
	public void serve() throws Exception {
		// ThemeActivity sets its tab cursor's size on every layout pass, which asks for another pass:
		// frames then run only as the clock moves (idleFor).
		ShadowChoreographer.setPaused(true);
		// stopServer stops it after each test.
		server = TorchServer.startForTest();
		themes = app.getSharedPreferences("themes", 0);
		dao = new TorchDAO(app);
		// Stored skins and both theme directories are cleared, so each test starts with only the
		// default skin.
		dao.deleteSkins();
		FileUtil.deleteFile(StorageUtils.getThemeDownloadDirectory(app));
		FileUtil.deleteFile(StorageUtils.getIndividualThemeDirectory(app));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until done, giving the app's threads time. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of a 20 ms sleep plus 20 ms of clock, about 10 s of real time, before
		// the test fails.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
			idleFor(20);
		}
		// The extra 50 ms lets work posted by the last change run.
		idleFor(50);
	}

	private void openTheme() {
		theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();
		// 100 ms of clock lets the paused choreographer run frames, so the pager's fragments are
		// attached.
		idleFor(100);
	}

	private BaseThemeFragment page(int i) {
		// FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>; page 0 is
		// the local tab and page 1 the online tab.
		return (BaseThemeFragment) theme.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.vPager + ":" + i);
	}

	private OnlineThemeGridAdapter onlineList() throws InterruptedException {
		// The online adapter is set only once the list arrives, so null means it is still loading.
		waitFor(() -> ((ThemeOnlineFragment) page(1)).adapter != null);
		return ((ThemeOnlineFragment) page(1)).adapter;
	}

	private static int position(BaseThemeAdapter<Skin, ?> list, int id) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItem(i).id == id) {
				return i;
			}
		}
		// Fails the test rather than returning -1, so a missing skin is reported by its id.
		throw new AssertionError("no skin " + id);
	}

	/** Taps the grid's item once it is laid out (a list that grew may take a while to show it). */
	private static void tap(GridView grid, int position) throws InterruptedException {
		// Child indexes count from the first visible row, so both the wait and the click subtract
		// getFirstVisiblePosition.
		waitFor(() -> grid.getChildCount() > position - grid.getFirstVisiblePosition());
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
	}

	/** Taps the online skin and waits until it is downloaded and stored. */
	private Skin download(int id) throws InterruptedException {
		OnlineThemeGridAdapter list = onlineList();
		Skin skin = list.getItem(position(list, id));
		tap(page(1).mGridView, position(list, id));
		// NOUSED marks a skin that is stored but not applied.
		waitFor(() -> skin.status == BaseItemThemeView.THEME_NOUSED);
		return skin;
	}

	/** Taps the skin in the local tab and waits until it is applied. */
	private void apply(Skin skin) throws InterruptedException {
		// The local adapter is static and read through the class, not through the page.
		tap(page(0).mGridView, position(ThemeLocalFragment.adapter, skin.id));
		waitFor(() -> skin.status == BaseItemThemeView.THEME_USED);
	}

	@Test
	public void skinScreenHasLocalAndOnlineTabs() {
		openTheme();
		ViewPager pager = (ViewPager) theme.findViewById(R.id.vPager);
		// Two pages; on a fresh start the local list holds only the default skin, already in use.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, ThemeLocalFragment.adapter.getCount());
		assertTrue(ThemeLocalFragment.adapter.getItem(0).isDefauleTheme);
		assertEquals(BaseItemThemeView.THEME_USED, ThemeLocalFragment.adapter.getItem(0).status);
		theme.findViewById(R.id.theme_online).performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void onlineListShowsTheSkinsAndFailurePanelRetries() throws Exception {
		// Port 1 on loopback refuses connections, so the first load fails and shows the failure
		// panel.
		System.setProperty(TorchServer.SERVER_PROPERTY, "http://127.0.0.1:1/");
		openTheme();
		waitFor(() -> page(1).ivThemeFailure.getVisibility() == View.VISIBLE);
		assertNull(((ThemeOnlineFragment) page(1)).adapter);

		// The retry reads the address again, so after this change it reaches the running server.
		System.setProperty(TorchServer.SERVER_PROPERTY, server.url());
		page(1).ivThemeFailure.performClick();
		OnlineThemeGridAdapter list = onlineList();
		assertEquals(View.GONE, page(1).ivThemeFailure.getVisibility());
		assertEquals(2, list.getCount());
		View cell = page(1).mGridView.getChildAt(0);
		assertEquals("Ocean", ((TextView) cell.findViewById(R.id.theme_name)).getText().toString());
		// Sizes are shown in KB.
		assertTrue(((TextView) cell.findViewById(R.id.theme_size)).getText().toString().endsWith("KB"));
		assertEquals(View.VISIBLE, cell.findViewById(R.id.theme_img_flag).getVisibility());
	}

	@Test
	public void skinListArrivingAfterTheScreenWasLeftIsDropped() throws Exception {
		ActivityController<ThemeActivity> screen = Robolectric.buildActivity(ThemeActivity.class).setup();
		theme = screen.get();
		idleFor(100);
		ThemeOnlineFragment online = (ThemeOnlineFragment) page(1);
		OnlineThemeGridAdapter shown = online.adapter;
		// The message is sent to the fragment's handler after the screen is destroyed; the adapter
		// must stay the same object.
		screen.pause().stop().destroy();
		online.handler.obtainMessage(15, Collections.singletonList(new Skin())).sendToTarget();
		idleFor(100);
		assertSame(shown, online.adapter);
	}

	@Test
	public void downloadShowsProgressThenStoresTheSkin() throws Exception {
		openTheme();
		OnlineThemeGridAdapter list = onlineList();
		int p = position(list, 1);
		Skin ocean = list.getItem(p);
		// The skin's size string is its byte count, compared below with the progress bar maximum
		// and the file length.
		int total = Integer.parseInt(ocean.size);
		tap(page(1).mGridView, p);
		assertEquals(BaseItemThemeView.THEME_DOWNLODING, ocean.status);
		// the size and half the bytes, as TorchTask reports them
		ocean.handler.handleMessage(Message.obtain(null, 11, total));
		ocean.handler.handleMessage(Message.obtain(null, 12, total / 2));
		// A fresh item view is built so it reflects the skin's current progress.
		ProgressBar bar = (ProgressBar) list.getView(p, null, page(1).mGridView).findViewById(R.id.progress_download);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(total, bar.getMax());
		assertEquals(total / 2, bar.getProgress());
		// The skin is not in the database while it is still downloading.
		assertNull(dao.querySKinFindById(1));

		waitFor(() -> ocean.status == BaseItemThemeView.THEME_NOUSED);
		File pack = new File(StorageUtils.getThemeDownloadDirectory(app), "1");
		assertEquals(total, pack.length());
		assertEquals(pack.toString(), dao.querySKinFindById(1).url);
		// The futureMap entry is removed when the download ends.
		assertTrue(list.futureMap.isEmpty());
		assertTrue(ThemeLocalFragment.adapter.getObjects().contains(ocean));

		openTheme(); // downloaded skins are listed last
		list = onlineList();
		// Forest (id 2) now comes first, and Ocean comes second marked NOUSED.
		assertEquals(2, (int) list.getItem(0).id);
		assertEquals(BaseItemThemeView.THEME_NOUSED, list.getItem(1).status);
	}

	@Test
	public void atMostThreeDownloadsRunAtOnce() throws Exception {
		openTheme();
		OnlineThemeGridAdapter list = onlineList();
		// Three placeholder entries fill futureMap, so the tap below is refused and the skin stays
		// at DOWNLOD.
		for (int i = 100; i < 103; i++) {
			list.futureMap.put(i, null);
		}
		tap(page(1).mGridView, 0);
		assertEquals(BaseItemThemeView.THEME_DOWNLOD, list.getItem(0).status);
		assertEquals(3, list.futureMap.size());
		// Removing one entry frees a slot, so the next tap starts the download.
		list.futureMap.remove(100);
		tap(page(1).mGridView, 0);
		assertEquals(BaseItemThemeView.THEME_DOWNLODING, list.getItem(0).status);
	}

	@Test
	public void appliedSkinRepaintsHomeAndDefaultRestoresIt() throws Exception {
		// Home is created and then stopped, so it sits in the background while the skin changes
		// and repaints when restarted.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		idleFor(100);
		home.pause().stop();
		openTheme();
		Skin forest = download(2);
		apply(forest);
		// skins_theme holds the applied skin's id and code holds its code (1 for Forest), followed
		// by its colours and a distinguishability of 720.
		assertEquals(2, themes.getInt("skins_theme", 0));
		assertEquals(1, themes.getInt("code", 0));
		assertEquals(FOREST_NORMAL, themes.getInt("normal", 0));
		assertEquals(FOREST_LIGHT, themes.getInt("light", 0));
		assertEquals(FOREST_SHORTCUT, themes.getInt("shortcut", 0));
		assertEquals(720, themes.getInt("distinguishability", 0));
		// Applying unpacks the skin's images into the individual theme directory.
		File alarm = new File(StorageUtils.getIndividualThemeDirectory(app), "drawable/alarm.png");
		assertTrue(alarm.exists());

		home.restart().start().resume();
		idleFor(100);
		MainActivity main = home.get();
		assertEquals(FOREST_NORMAL, ((TextView) main.findViewById(R.id.iv_find)).getCurrentTextColor());
		assertEquals(FOREST_SHORTCUT, ((TextView) main.findViewById(R.id.find_text_one)).getCurrentTextColor());
		// The alarm button's bitmap has the width of the unpacked image after scaleToFit, which
		// shows home loaded it from the skin.
		assertEquals(BitmapUtil.scaleToFit(BitmapFactory.decodeFile(alarm.toString())).getWidth(),
				((BitmapDrawable) ((ImageView) main.findViewById(R.id.btn_alarm)).getDrawable()).getBitmap().getWidth());

		home.pause().stop();
		// Item 0 of the local list is the default skin.
		apply(ThemeLocalFragment.adapter.getItem(0));
		TorchConstant constant = ObjectFactory.getInstance().getConstantUtil();
		// the home screen's observer reads "code" back as it is told
		assertEquals(0, constant.themeCode);
		assertEquals(0, themes.getInt("code", 1));
		assertEquals(BaseItemThemeView.THEME_NOUSED, forest.status);
		// Returning to the default removes the unpacked files.
		assertFalse(alarm.exists());
		home.restart().start().resume();
		idleFor(100);
		// The default text colour is tran_black.
		assertEquals(app.getResources().getColor(R.color.tran_black),
				((TextView) main.findViewById(R.id.iv_find)).getCurrentTextColor());
	}

	@Test
	public void deletingTheSkinInUseReturnsToDefault() throws Exception {
		openTheme();
		Skin ocean = download(1);
		Skin forest = download(2);
		apply(forest);
		GridView local = page(0).mGridView;
		int p = position(ThemeLocalFragment.adapter, 2);
		// The long-click listener is called directly to enter delete mode on the skin in use.
		local.getOnItemLongClickListener().onItemLongClick(local, local.getChildAt(p), p, p);
		idleFor(50);
		assertTrue(ThemeActivity.isDeleteShow);
		// PREPARE_DEL_USED marks the applied skin as selected for deletion.
		assertEquals(BaseItemThemeView.THEME_PREPARE_DEL_USED, forest.status);

		theme.findViewById(R.id.imageView_shanchu).performClick();
		// Waits until the default is applied again: skins_theme is 0 and the first local item's
		// status equals 1.
		waitFor(() -> themes.getInt("skins_theme", -1) == 0 && ThemeLocalFragment.adapter.getItem(0).status == 1);
		List<Skin> left = ThemeLocalFragment.adapter.getObjects();
		assertEquals(2, left.size());
		// The default and Ocean remain, in that order.
		assertEquals(ocean, left.get(1));
		assertEquals(0, themes.getInt("code", 1));
		assertFalse(ThemeActivity.isDeleteShow);
		assertNull(dao.querySKinFindById(2));
		assertFalse(new File(StorageUtils.getThemeDownloadDirectory(app), "2").exists());
		assertEquals(BaseItemThemeView.THEME_DOWNLOD, forest.status); // online tab: to download again
	}

	@Test
	public void longPressOnFindAppliesAFetchedSkinThenDefaultAndFetchesMore() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(100);
		TextView find = (TextView) main.findViewById(R.id.iv_find);
		// none stored: one is fetched, downloaded and applied (only Forest is on the server for now)
		File ocean = new File(server.dataDir(), "skins/1"), aside = new File(server.dataDir(), "ocean");
		// renameTo must succeed, otherwise both skins would still be served.
		assertTrue(ocean.renameTo(aside));
		find.performLongClick();
		// Fetching, downloading and applying run in the background; the change of text colour
		// marks the end.
		waitFor(() -> find.getCurrentTextColor() == FOREST_NORMAL);
		assertEquals(2, themes.getInt("skins_theme", 0));
		assertEquals(1, ObjectFactory.getInstance().getConstantUtil().themeCode);
		assertEquals(1, dao.querySKin().size());

		// one stored and in use: the default is the only other choice, and one more is fetched
		assertTrue(aside.renameTo(ocean));
		// With Ocean served again, the second long press switches to the default and also fetches
		// it.
		find.performLongClick();
		int black = app.getResources().getColor(R.color.tran_black);
		// Three conditions: the default is applied, two skins are stored, and the home text is
		// back to tran_black.
		waitFor(() -> themes.getInt("skins_theme", -1) == 0 && dao.querySKin().size() == 2 && find.getCurrentTextColor() == black);
		assertEquals(0, ObjectFactory.getInstance().getConstantUtil().themeCode);
	}
}
