/*
 * Drives TorchTask's network calls against a TorchServer on a free loopback port, started per
 * test; startForTest points the app at it through a system property. Each call reports by sending
 * a Message to a Handler. Recorder collects those on the main looper, and await keeps running that
 * looper until the expected what shows up. Some tests carry the results on into TorchDAO,
 * DownloadUtils or skin installation. The last two tests break the data files or the server and
 * check the error whats.
 */
package com.telnono.flashlight.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.model.PushModel;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.model.Update;
import com.telnono.flashlight.ui.welcome.DownloadUtils;
import com.telnono.stubserver.TorchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the store and the client need no app start
public class TorchTaskTest {

	/**
	 * Each test gets a fresh server with its own copy of the data folder, so a test that rewrites
	 * or deletes files there leaves the next test unaffected.
	 */
	private TorchServer server;
	private final TorchTask task = new TorchTask();
	private final Recorder recorder = new Recorder();

	@Before
	public void startServer() throws Exception {
		server = TorchServer.startForTest();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Records the messages sent to it on the main looper. */
	static class Recorder extends Handler {
		/**
		 * Parallel lists: index i of whats and of objs belong to the same message, which await
		 * relies on when it maps an index in whats to objs.
		 */
		final List<Integer> whats = new ArrayList<Integer>();
		final List<Object> objs = new ArrayList<Object>();

		Recorder() {
			// Bound to the main looper, so its messages are handled only when a test idles that
			// looper, as await does.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			whats.add(msg.what);
			objs.add(msg.obj);
		}

		/** Waits for a message of one of the given whats and hands back its obj. */
		Object await(int what) throws InterruptedException {
			// Polls up to 500 times at 10 ms, about five seconds, before giving up. If any other
			// message has arrived without the expected what, it fails at once and lists the whats
			// seen, rather than waiting out the time.
			for (int i = 0; i < 500; i++) {
				// Idling runs the messages already queued on the main looper, which is what moves
				// them into whats and objs.
				shadowOf(Looper.getMainLooper()).idle();
				int at = whats.indexOf(what);
				if (at >= 0) {
					return objs.get(at);
				}
				if (!whats.isEmpty()) {
					fail("got " + whats + " instead of " + what);
				}
				Thread.sleep(10);
			}
			throw new AssertionError("no message " + what);
		}
	}

	/**
	 * Overwrites a file in this test's copy of the data; the server reads its files again on each
	 * request, so the next call sees the new text.
	 */
	private void write(String name, String text) throws Exception {
		Files.write(new File(server.dataDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void recommendsAreFetchedAndStored() throws Exception {
		task.getBranner(recorder);
		// The message with what 36 carries the fetched list.
		List<Recommend> list = (List<Recommend>) recorder.await(36);
		TorchDAO dao = new TorchDAO(RuntimeEnvironment.getApplication());
		List<Recommend> apps = new ArrayList<Recommend>();
		List<Recommend> shortcuts = new ArrayList<Recommend>();
		// Rows in the main-screen shortcut category go to saveMainshortcut and the rest to
		// saveTypeApp. The served data must therefore hold at least three apps for each of cids
		// 35, 40 and 38, and two shortcuts with other "0".
		for (Recommend r : list) {
			(r.appclassname.equals("主界面快捷键") ? shortcuts : apps).add(r);
		}
		dao.saveTypeApp(apps);
		dao.saveMainshortcut(shortcuts);
		for (int cid : new int[] { 35, 40, 38 }) {
			assertTrue(dao.queryAppByCid(cid).size() >= 3);
		}
		assertEquals(2, dao.queryShortcutByOther("0").size());
		Recommend app = dao.queryAppByCid(38).get(0);
		// appdown must be an absolute URL under this server's files/ path; the server builds it by
		// replacing "{server}" in recommend.json.
		assertTrue(app.appdown, app.appdown.startsWith(server.url() + "files/"));

		// the APK the record names is served byte for byte
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "app.apk");
		Recorder percents = new Recorder();
		// Progress goes to its own recorder. The last obj must be 100 and 100 must appear exactly
		// once, so the download reports completion a single time.
		DownloadUtils.download(app.appdown, apk, false, percents);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, percents.objs.get(percents.objs.size() - 1));
		assertEquals(1, Collections.frequency(percents.objs, 100));
		// The name after the last slash locates the served original, whose bytes must match the
		// downloaded file.
		String name = app.appdown.substring(app.appdown.lastIndexOf('/') + 1);
		assertEquals(new String(Files.readAllBytes(new File(server.dataDir(), "files/" + name).toPath())),
				new String(Files.readAllBytes(apk.toPath())));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void skinsAreListedDownloadedInstalledAndDeleted() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		task.fetchSkin(recorder);
		// What 15 carries the skin list, which the server builds from its skins folders.
		List<Skin> skins = (List<Skin>) recorder.await(15);
		assertTrue(skins.size() >= 2);
		Skin skin = skins.get(0);

		File zip = new File(StorageUtils.getThemeDownloadDirectory(context), String.valueOf(skin.id));
		Recorder download = new Recorder();
		// Waiting on get() lets the download finish first, so every progress message is already
		// queued when await idles the looper. What 11 carries the total, which must equal
		// skin.size (the server's zip length), the last progress obj and the file's length.
		task.downloadResource(download, skin.url, zip.getPath()).get();
		int total = (Integer) download.await(11);
		assertEquals(Integer.parseInt(skin.size), total);
		assertEquals(total, download.objs.get(download.objs.size() - 1));
		assertEquals(total, zip.length());

		File dest = new File(context.getCacheDir(), "theme");
		task.installSkin(zip.getPath(), dest.getPath());
		assertTrue(new File(dest, "drawable/background.png").isFile());
		assertTrue(new File(dest, "skin.properties").isFile());

		TorchDAO dao = new TorchDAO(context);
		// The url is pointed at the downloaded zip before insertSkin, because the final check
		// expects deleteSkin to remove that file as well as the row.
		skin.url = zip.getPath();
		dao.insertSkin(skin);
		task.deleteSkin(context, recorder, Collections.singletonList(skin), dao);
		recorder.await(1);
		assertTrue(!zip.exists() && dao.querySKinFindById(skin.id) == null);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void flashScreensVersionAndFeedbackComeFromTheServer() throws Exception {
		task.fetchFlashScreen(recorder, "1.0", "15", "m", "d", "i", "wifi");
		List<FlashScreenModel> flash = (List<FlashScreenModel>) recorder.await(37);
		assertTrue(flash.get(0).showCount > 0);

		Recorder update = new Recorder();
		task.checkVersionUpdate(update);
		assertTrue(Utils.isUpdate("1.0", ((Update) update.await(0)).version));
		new File(server.dataDir(), "update.json").delete();
		Recorder none = new Recorder();
		task.checkVersionUpdate(none);
		assertNull(none.await(0));

		assertEquals(Integer.valueOf(0), task.YiJian("1.0", "too dark", "me@example", "15", "m"));
		String stored = new String(Files.readAllBytes(new File(server.dataDir(), "feedback.txt").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(stored, stored.contains("too dark"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void pushEntriesKeepTheirJsonParts() throws Exception {
		task.getPushData("1.0", "15", "m", "d", "s", "72", recorder);
		List<PushModel> push = (List<PushModel>) recorder.await(1);
		assertEquals(2, push.size());
		assertEquals("0-24", task.getPushTime(push.get(0).getShowModel()).getT());
		assertTrue(task.getPushContent(push.get(0).getContent()).getContent().length() > 0);
		assertNull(task.getPushContent("not json"));
	}

	@Test
	public void badJsonGivesDataErrors() throws Exception {
		write("recommend.json", "<html>oops</html>");
		write("update.json", "[1,");
		write("push.json", "{\"id\":1}");
		task.getBranner(recorder);
		recorder.await(34);
		Recorder update = new Recorder();
		task.checkVersionUpdate(update);
		update.await(-1);
		Recorder push = new Recorder();
		task.getPushData("1.0", "15", "m", "d", "s", "72", push);
		push.await(34);
	}

	@Test
	public void serverDownGivesNetworkErrors() throws Exception {
		// Starting and stopping a server yields a URL on a port where nothing listens. The
		// property is set by hand, and the finally clears it, because stop in @After clears the
		// property only while it still names that server's own URL.
		TorchServer stopped = TorchServer.start(server.dataDir(), 0);
		String url = stopped.url();
		stopped.stop();
		System.setProperty(TorchTask.SERVER_PROPERTY, url);
		try {
			task.fetchSkin(recorder);
			recorder.await(32);
			Recorder update = new Recorder();
			task.checkVersionUpdate(update);
			update.await(-1);
			// Each call must fail in its own way: what 32 for the skin list and the download, -1
			// for the version check, a non-zero YiJian result, and an IOException from
			// DownloadUtils.
			assertNotEquals(Integer.valueOf(0), task.YiJian("1.0", "c", "c", "15", "m"));
			Recorder download = new Recorder();
			task.downloadResource(download, url + "skin/1", new File(RuntimeEnvironment.getApplication()
					.getCacheDir(), "1").getPath()).get();
			download.await(32);
			try {
				DownloadUtils.download(url + "files/flash.png", new File(RuntimeEnvironment.getApplication()
						.getCacheDir(), "f"), false, new Recorder());
				fail();
			} catch (java.io.IOException expected) {
			}
		} finally {
			System.clearProperty(TorchTask.SERVER_PROPERTY);
		}
	}
}
