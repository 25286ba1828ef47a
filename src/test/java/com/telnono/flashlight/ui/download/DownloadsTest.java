/*
 * Exercises the download paths against the files and JSON served by TorchServer. Recommended apps
 * go through TorchApplication.startDownload into the in-app DownloadManager provider, and
 * DownloadService fetches them. The flash-screen APK goes through FlashScreenDownloadService, and
 * updates go through UpdateManager, UpdateDialog and UpdateDownloadService's signature check. Each
 * service is run until it stops itself. The tests then inspect provider rows, files on external
 * storage, notifications, started activities and the counts collected from the download-count
 * broadcast. The last test covers PackageUpdateReceiver restarting the app's services.
 */
package com.telnono.flashlight.ui.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.model.Update;
import com.telnono.flashlight.receviers.PackageUpdateReceiver;
import com.telnono.flashlight.service.FlashScreenDownloadService;
import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.service.PushService;
import com.telnono.flashlight.service.SFlashLightService;
import com.telnono.flashlight.service.UpdateDownloadService;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.find.UpdateDialog;
import com.telnono.flashlight.util.UpdateManager;
import com.telnono.stubserver.TorchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The download jobs against the server's stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/**
	 * MIME type the installer intent must carry.
	 */
	private static final String APK = "application/vnd.android.package-archive";

	private TorchServer server;
	private Application app;
	/**
	 * Every "count" extra from the download-count broadcast, in arrival order, with -1 when the
	 * extra is missing.
	 */
	private final List<Integer> counts = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		server = TorchServer.startForTest();
		app = RuntimeEnvironment.getApplication();
		// Storage starts mounted; one test removes it to see the request refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				counts.add(intent.getIntExtra("count", -1));
			}
		}, new IntentFilter("com.telnono.flashlight.downloadcount"));
		// Drains activities started before the test, so later checks see only those started by the
		// download.
		startedActivities();
	}

	/** Drops the app's shared settings so the next application starts as in a new process. */
	@After
	public void tearDown() throws Exception {
		server.stop();
		HomeTestBase.resetStatics();
	}

	@Test
	public void recommendedAppIsEnqueuedDownloadedCountedListedAndInstalled() throws Exception {
		Recommend notes = recommend("Notes", "com.example.notes");
		// The request queues a row and shows a toast naming the app.
		TorchApplication.startDownload(notes);
		assertEquals("Notes开始下载", ShadowToast.getTextOfLatestToast());

		runDownloadService();
		Cursor c = rows();
		assertTrue(c.moveToFirst());
		assertEquals(DownloadManager.STATUS_SUCCESSFUL, c.getInt(c.getColumnIndexOrThrow("status")));
		// local_uri holds a plain path, used directly as a File.
		File file = new File(c.getString(c.getColumnIndexOrThrow("local_uri")));
		c.close();
		// The file is saved in the public Downloads directory under the package name plus ".apk".
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"com.example.notes.apk"), file);
		assertArrayEquals(served("com.example.notes.apk"), Files.readAllBytes(file.toPath()));
		// counted while running, cleared when done
		assertEquals(1, (int) counts.get(0));
		assertEquals(0, (int) counts.get(counts.size() - 1));
		assertEquals(0, app.getSharedPreferences("last_fetch_time", 0).getInt("download_count", -1));
		assertInstallerOpened(file);

		// DownloadActivity reads the same provider, so the finished row appears as its single item
		// at 100%.
		ListView list = (ListView) Robolectric.buildActivity(DownloadActivity.class).setup().get()
				.findViewById(R.id.download_list);
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("Notes", text(item, R.id.name));
		assertEquals("100%", text(item, R.id.percent));
		assertEquals("Complete", text(item, R.id.speed));

		// asking again tells the status instead of downloading twice
		TorchApplication.startDownload(notes);
		// A completed row makes a repeated request only show a toast, so the row count stays at 1.
		assertEquals("Notes已下载完成", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rowCount());
	}

	@Test
	public void knownPackagesTellTheirStatusNewestRowsFirst() throws Exception {
		// Rows are tagged with a package name, which later calls to startDownload use to find
		// earlier downloads of the same app.
		DownloadManager dm = new DownloadManager(app.getContentResolver(), app.getPackageName());
		// The three enqueues for a, b and a get ids 1, 2 and 3, and setStatus then overwrites each
		// status directly.
		setStatus(dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/a")).setPackageName("a")), 8);
		setStatus(dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/b")).setPackageName("b")), 4);
		setStatus(dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/a")).setPackageName("a")), 16);

		// Direction 2 returns the ids in descending order: 3, 2, 1.
		Cursor c = dm.query(new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true).orderBy("_id", 2));
		List<Long> ids = new ArrayList<Long>();
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		assertEquals("[3, 2, 1]", ids.toString());
		try {
			// Direction 3 is rejected with IllegalArgumentException.
			new DownloadManager.Query().orderBy("_id", 3);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// the newest row of a repeated package decides: 16 = failed, so it is downloaded again
		TorchApplication.startDownload(recommend("A", "a"));
		// The newest row for a is id 3 with 16, not id 1 with 8, so a new row 4 is queued.
		assertEquals("A开始下载", ShadowToast.getTextOfLatestToast());
		assertEquals(4, rowCount());
		// Row 4 is now in progress, so asking again only shows a toast; b's row with 4 gets the
		// same toast, and no row is added.
		TorchApplication.startDownload(recommend("A", "a"));
		assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
		TorchApplication.startDownload(recommend("B", "b"));
		assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
		assertEquals(4, rowCount());

		// With storage removed, the request is refused before any row is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TorchApplication.startDownload(recommend("C", "c"));
		assertEquals("SD卡未挂载或空间不足，不能下载", ShadowToast.getTextOfLatestToast());
		assertEquals(4, rowCount());
	}

	@Test
	public void failedDownloadIsMarkedAndLeavesNoFile() throws Exception {
		Recommend missing = recommend("Missing", "com.example.missing");
		// Points at a file the server does not have, so the transfer fails.
		missing.appdown = server.url() + "files/missing.apk";
		TorchApplication.startDownload(missing);
		runDownloadService();

		Cursor c = rows();
		assertTrue(c.moveToFirst());
		assertEquals(DownloadManager.STATUS_FAILED, c.getInt(c.getColumnIndexOrThrow("status")));
		c.close();
		// An empty Downloads directory shows that no partial file is kept.
		assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list().length);
		assertEquals("Download unsuccessful", notificationText(1));
		assertEquals(0, (int) counts.get(counts.size() - 1));
		// A failed download opens no installer.
		assertTrue(startedActivities().isEmpty());
	}

	@Test
	public void flashScreenApkIsDownloadedAndHandedToInstaller() throws Exception {
		FlashScreenModel flash = new FlashScreenModel();
		flash.appName = "Flash App";
		flash.appDownload = server.url() + "files/com.example.flash.apk";
		// The model travels to the service as the "flashScreen" extra.
		runService(FlashScreenDownloadService.class,
				new Intent(app, FlashScreenDownloadService.class).putExtra("flashScreen", flash));

		// Passes null because the service chooses the file name itself; the returned file is then
		// compared byte for byte.
		File file = assertInstallerOpened(null);
		assertArrayEquals(served("com.example.flash.apk"), Files.readAllBytes(file.toPath()));
		assertEquals("下载完成", notificationText(FlashScreenDownloadService.mNotificationId));
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The check fetches update.json off the main thread, so waitFor polls until the dialog
		// shows.
		UpdateManager.getUpdateManager().checkAppUpdate(activity, true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof UpdateDialog;
			}
		});
		UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
		// The title carries the offered version, 1.1.
		assertEquals("随手电筒1.1", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
		dialog.findViewById(R.id.btn_dialog_confirm).performClick();
		assertFalse(dialog.isShowing());

		// Confirming may start other services too, so earlier intents are skipped until
		// UpdateDownloadService's turns up.
		Intent start = shadowOf(app).getNextStartedService();
		while (!UpdateDownloadService.class.getName().equals(start.getComponent().getClassName())) {
			start = shadowOf(app).getNextStartedService();
		}
		// only this app signed with its own key goes to the installer
		Update update = (Update) start.getSerializableExtra("update");
		// The file name is the URL-encoded download URL, so ':' becomes %3A and '/' becomes %2F,
		// and no subdirectories appear under download/.
		File apk = new File(Environment.getExternalStorageDirectory(), "download/" + URLEncoder.encode(update.downloadUrl));
		// The archive claims the app's own package name but a signature different from the
		// installed one set below.
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature("0bad") };
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.setPackageArchiveInfo(apk.getPath(), archive);
		pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0a11") };
		runService(UpdateDownloadService.class, start);
		// On a signature mismatch, no installer opens, the file is deleted and the failure
		// notification is shown.
		assertTrue(startedActivities().isEmpty());
		assertFalse(apk.exists());
		assertEquals("下载失败", notificationText(UpdateDownloadService.mNotificationId));

		// The archive now has the installed signature, so a rerun with the same intent reaches the
		// installer with the served bytes.
		archive.signatures = new Signature[] { new Signature("0a11") };
		pm.setPackageArchiveInfo(apk.getPath(), archive);
		runService(UpdateDownloadService.class, start);
		assertInstallerOpened(apk);
		assertArrayEquals(served("flashlight-1.1.apk"), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void noNewerVersionSaysSo() throws Exception {
		// Overwrites update.json with version 1.0, so no newer version is offered.
		Files.write(new File(server.dataDir(), "update.json").toPath(),
				"{\"id\":1,\"version\":\"1.0\",\"downloadUrl\":\"x\",\"note\":\"\"}".getBytes(StandardCharsets.UTF_8));
		// Reset so that an earlier toast cannot satisfy the wait below.
		ShadowToast.reset();
		UpdateManager.getUpdateManager().checkAppUpdate(Robolectric.buildActivity(Activity.class).setup().get(), true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
	}

	@Test
	public void packageUpdateRestartsTheServices() {
		// Sensitivity 3 and the filter switch on, so all three services qualify when restarted.
		app.getSharedPreferences("setting", 0).edit().putInt("adjust_sensitivity", 3).commit();
		app.getSharedPreferences("ScreenFilter", 0).edit().putBoolean("FilterSwitch", true).commit();
		// Drains earlier service starts, so later checks see only the receiver's.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// Replacing another package starts nothing.
		new PackageUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED,
				Uri.parse("package:com.example.other")));
		assertNull(shadowOf(app).getNextStartedService());

		// The app's own package name restarts all three services, with LayerService given mode
		// 101.
		new PackageUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED,
				Uri.parse("package:com.telnono.flashlight")));
		Set<String> started = new HashSet<String>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i.getComponent().getClassName());
			if (i.getComponent().getClassName().equals(LayerService.class.getName())) {
				assertEquals(101, i.getIntExtra("mode", 0));
			}
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList(SFlashLightService.class.getName(),
				PushService.class.getName(), LayerService.class.getName())), started);
	}

	private Recommend recommend(String name, String pkg) {
		Recommend r = new Recommend();
		r.appname = name;
		r.applink = pkg;
		// The download and icon URLs both point under the server's files/ directory, named after
		// the package.
		r.appdown = server.url() + "files/" + pkg + ".apk";
		r.icon = server.url() + "files/" + pkg + ".png";
		return r;
	}

	private byte[] served(String name) throws Exception {
		// Reads the served file from the server's data directory for byte-for-byte comparison.
		return Files.readAllBytes(new File(server.dataDir(), "files/" + name).toPath());
	}

	private Cursor rows() {
		// Every provider row, unfiltered and unsorted.
		return app.getContentResolver().query(DownloadManager.CONTENT_URI, null, null, null, null);
	}

	private int rowCount() {
		Cursor c = rows();
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Writes a status straight into the provider by _id, outside the download flow.
	 */
	private void setStatus(long id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		app.getContentResolver().update(DownloadManager.CONTENT_URI, values, "_id=?",
				new String[] { String.valueOf(id) });
	}

	/** DownloadService as TorchApplication and the provider start it, run until it stops itself. */
	private void runDownloadService() throws Exception {
		runService(DownloadService.class, new Intent(app, DownloadService.class));
	}

	private <T extends Service> void runService(Class<T> type, Intent intent) throws Exception {
		// The service does its work off the main thread and calls stopSelf at the end, so that
		// call marks completion.
		final ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service.get()).isStoppedBySelf();
			}
		});
		// A last idle runs anything still posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 1000 rounds of 10 ms, about ten seconds. Idling each round delivers handler posts
		// from background threads; after the last round the test fails with "timed out".
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private List<Intent> startedActivities() {
		List<Intent> started = new ArrayList<Intent>();
		// Each call to getNextStartedActivity removes one intent, so this drains the queue in
		// start order and later calls see only newer starts.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			started.add(i);
		}
		return started;
	}

	/** The one activity started is the package installer on the file; returns the file. */
	private File assertInstallerOpened(File expected) {
		List<Intent> started = startedActivities();
		// Requires exactly one start, and the message lists the intents on failure.
		assertEquals(started.toString(), 1, started.size());
		Intent install = started.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		// The file path comes from the data URI.
		File file = new File(install.getData().getPath());
		if (expected != null) {
			assertEquals(expected, file);
		}
		return file;
	}

	private String notificationText(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(id);
		// Fails when no notification has that id; String.valueOf turns missing text into "null".
		assertNotNull(n);
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}
}
