/*
 * Robolectric tests of the find screen, run against a stub server that is started fresh for every
 * test. They cover the category tabs and their grids built from the server's recommend.json,
 * banner paging, offering a game again after its download failed, and the retry layout after a
 * failed fetch. They also cover the menu's links to other screens and the download dialog's Wi-Fi
 * and mobile-data paths. Several tests rewrite recommend.json in the server's data directory, so
 * those edits must happen before buildActivity triggers the fetch. Fetches run on other threads,
 * so each test waits with FindTests.idleUntil on a visible result instead of idling the looper
 * once.
 */
package com.telnono.flashlight.ui.find;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.download.DownloadManager;
import com.telnono.flashlight.ui.theme.ThemeActivity;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.Utils;
import com.telnono.stubserver.TorchServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FindV28ActivityTest {
	/**
	 * Started in setUp and stopped in tearDown, so no test sees another test's edits to the
	 * server's files.
	 */
	private TorchServer server;

	@Before
	public void setUp() throws Exception {
		// Called on both sides of every test, so whatever static state it clears is the same at
		// the start of each test and is not left behind for other classes.
		HomeTestBase.resetStatics();
		server = TorchServer.startForTest();
		// the loading spinner repeats without end; frames then run only as the clock advances
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void tearDown() {
		server.stop();
		HomeTestBase.resetStatics();
	}

	/**
	 * Finds the page's fragment by the tag FragmentPagerAdapter gives it, "android:switcher:<pager
	 * id>:<position>". This works only once that page's fragment exists and has a view; before
	 * that, findFragmentByTag or getView returns null and the chain throws.
	 */
	private static GridView grid(FindV28Activity a, int page) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.vPager);
		return (GridView) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + page).getView().findViewById(R.id.gridview);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheServersCategoriesAndRefreshesEveryTab() throws Exception {
		// String.replace rewrites the file in place before the activity is built. If the searched
		// text is not in the file, the file stays unchanged without any error, and the banner
		// assertions below would then test unedited data.
		File json = new File(server.dataDir(), "recommend.json"); // category 40 without a banner
		Files.write(json.toPath(), new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)
				.replace("files/com.example.c40.app1.png", "app/pic/none.png").getBytes(StandardCharsets.UTF_8));
		final FindV28Activity a = Robolectric.buildActivity(FindV28Activity.class).setup().get();
		// The first tab's label being filled is the sign that the category fetch has reached the
		// UI.
		FindTests.idleUntil(() -> text(a, R.id.type_1).length() > 0);
		assertEquals("精品", text(a, R.id.type_1));
		assertEquals("市场导航", text(a, R.id.type_2));
		assertEquals("游戏金榜", text(a, R.id.type_3));
		assertEquals(3, ((ViewPager) a.findViewById(R.id.vPager)).getAdapter().getCount());
		// the first tab's app with a picture goes to its banner pager, the other two to its grid
		assertEquals(View.VISIBLE, a.findViewById(R.id.banner_viewpager).getVisibility());
		assertEquals(2, grid(a, 0).getAdapter().getCount());

		// category split: shortcuts stored apart, the banner class dropped, categories by cid
		TorchDAO dao = new TorchDAO(a);
		assertEquals(2, dao.queryAllshortcut().size());
		assertEquals(3, dao.queryAppByCid(40).size());
		for (Recommend r : dao.queryAllTypeApp()) {
			assertNotEquals("发现页banner", r.appclassname);
		}

		// the bannerless second tab lists its three apps; fresh data with one more reaches it, and
		// fresh data without the third tab's games empties its list
		assertEquals(3, grid(a, 1).getChildCount());
		// Gson parses the file as a list of string-keyed maps, so "cid" is compared as a string
		// below. Entries whose cid is written as a number would parse as doubles and would not
		// match "38".
		List<Map<String, Object>> list = new Gson().fromJson(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8),
				new TypeToken<List<Map<String, Object>>>() {}.getType());
		// The LinkedHashMap copy keeps every other field of entry 7 and changes only the link and
		// the icon, so the added app joins the same category as that entry.
		Map<String, Object> app = new LinkedHashMap<String, Object>(list.get(7));
		app.put("applink", "com.example.c40.grid");
		app.put("appicon", "{server}app/pic/none.png");
		list.add(app);
		list.removeIf(m -> "38".equals(m.get("cid")));
		Files.write(json.toPath(), new Gson().toJson(list).getBytes(StandardCharsets.UTF_8));
		// Starts a second fetch directly, handing it the activity's handler so the results return
		// the same way as the first fetch.
		ObjectFactory.getInstance().getTorchTask(a).getBranner(a.handler);
		FindTests.idleUntil(() -> grid(a, 1).getAdapter().getCount() == 4);
		assertEquals(4, grid(a, 1).getAdapter().getCount());
		assertEquals(0, games(a).getAdapter().getCount());
	}

	/**
	 * Third page's list; it has the same lookup preconditions as grid().
	 */
	private static ListView games(FindV28Activity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.vPager);
		return (ListView) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":2").getView().findViewById(R.id.lvSpecialType);
	}

	@Test
	public void twoBannersFillTheThreePagesTheirPagerHolds() throws Exception {
		File json = new File(server.dataDir(), "recommend.json");
		// The search text includes the newline and the two-space indent, so the edit depends on
		// the file's exact formatting. It gives the entry with uid 111 an icon, which makes two
		// banners.
		Files.write(json.toPath(), new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)
				.replace("\"appicon\": \"\",\n  \"uid\": \"111\"", "\"appicon\": \"{server}files/com.example.c35.app2.png\",\n  \"uid\": \"111\"")
				.getBytes(StandardCharsets.UTF_8));
		final FindV28Activity a = Robolectric.buildActivity(FindV28Activity.class).setup().get();
		FindTests.idleUntil(() -> text(a, R.id.type_1).length() > 0);
		final ViewPager banners = (ViewPager) a.findViewById(R.id.banner_viewpager);
		// At item 1, ViewPager also keeps one page on each side (its default offscreen limit), so
		// three child views appear only if the adapter offers at least three pages for the two
		// banners.
		banners.setCurrentItem(1);
		FindTests.idleUntil(() -> banners.getChildCount() == 3);
		assertEquals(3, banners.getChildCount());
	}

	@Test
	public void aGameWhoseDownloadFailedIsOfferedAgain() throws Exception {
		final FindV28Activity a = Robolectric.buildActivity(FindV28Activity.class).setup().get();
		FindTests.idleUntil(() -> text(a, R.id.type_3).length() > 0);
		DownloadManager dm = new DownloadManager(a.getContentResolver(), a.getPackageName());
		// Port 1 on the loopback address accepts no download. The row is then marked failed
		// directly through the content resolver, so its status does not depend on a real attempt.
		long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:1/g.apk")).setPackageName("com.example.c38.app2"));
		ContentValues failed = new ContentValues();
		failed.put("status", DownloadManager.STATUS_FAILED);
		a.getContentResolver().update(DownloadManager.CONTENT_URI, failed, "_id=?", new String[] { String.valueOf(id) });
		// The confirmation prompt shows that clicking the game leads to a download again instead
		// of treating the game as already queued.
		games(a).performItemClick(null, 0, 0);
		assertEquals("确定使用手机流量下载？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void failedFetchShowsTheRetryLayoutAndTheMenuOpensItsScreens() throws Exception {
		String url = server.url();
		// Set before the activity is built, so its first fetch goes to an unreachable port and
		// fails. The real address is restored before the retry click.
		System.setProperty(TorchServer.SERVER_PROPERTY, "http://127.0.0.1:1/");
		final FindV28Activity a = Robolectric.buildActivity(FindV28Activity.class).setup().get();
		final View fail = a.findViewById(R.id.layout_load_fail);
		FindTests.idleUntil(() -> fail.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, fail.getVisibility());
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());

		System.setProperty(TorchServer.SERVER_PROPERTY, url);
		fail.performClick();
		FindTests.idleUntil(() -> a.findViewById(R.id.vPager).getVisibility() == View.VISIBLE);
		assertEquals("精品", text(a, R.id.type_1));

		int[] items = { R.id.setting, R.id.theme, R.id.protect_eye, R.id.incomingCall };
		Class<?>[] screens = { SettingActivity.class, ThemeActivity.class, ScreenFilterActivity.class, IncomingCallActivity.class };
		for (int i = 0; i < items.length; i++) {
			// Each click starts with Utils.lastClickTime at zero, so none of these quick clicks
			// sees the time left by the one before it.
			ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
			a.findViewById(items[i]).performClick();
			// getNextStartedActivity removes one intent per call, so each screen is matched to the
			// click that started it.
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(View.GONE, a.findViewById(R.id.iv_theme_update).getVisibility());
	}

	private static DownloadDialog showDialog(Activity a, String applink, int networkType) {
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The dialog's behaviour depends on this active network type, which must be set before
		// show().
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				networkType, 0, true, NetworkInfo.State.CONNECTED));
		Recommend r = new Recommend();
		r.appname = "Notes";
		r.appcompany = "Notes Studio";
		r.bt = "small and free";
		r.applink = applink;
		// The download URL also points to port 1, so no file is really fetched.
		r.appdown = "http://127.0.0.1:1/files/" + applink + ".apk";
		r.icon = r.img = "";
		DownloadDialog dialog = new DownloadDialog(a, r, "left-DL", false);
		dialog.show();
		return dialog;
	}

	@Test
	public void downloadDialogDownloadsOnWifiAtOnceButAsksOnMobileData() throws Exception {
		// The download path needs mounted external storage, which Robolectric does not report by
		// default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		DownloadDialog dialog = showDialog(a, "com.example.wifi", ConnectivityManager.TYPE_WIFI);
		assertEquals("Notes", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper();
		// On Wi-Fi the download starts with only a toast and no confirmation dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Notes开始下载", ShadowToast.getTextOfLatestToast());

		// The toast count is taken before the mobile case. That case must first add no toast, then
		// add exactly one after the positive button, and that toast arrives from background work,
		// hence idleUntil.
		final int toasts = ShadowToast.shownToastCount();
		showDialog(a, "com.example.mobile", ConnectivityManager.TYPE_MOBILE).findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定使用手机流量下载？", shadowOf(confirm).getMessage().toString());
		assertEquals(toasts, ShadowToast.shownToastCount());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FindTests.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}
}
