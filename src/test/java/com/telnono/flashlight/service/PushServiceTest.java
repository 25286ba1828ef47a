/*
 * Runs PushService against the push.json served by TorchServer, then checks the rows stored in the
 * push table through TorchDAO and the notifications on the NotificationManager shadow. The service
 * ticks on the main looper clock and fetches off the main thread. Tests therefore advance the
 * looper by minutes and then poll with awaitStored. The "interval" value in the push preferences
 * is rewound in the second test to make a later tick fetch again.
 */
package com.telnono.flashlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.model.PushSModel;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.flashlight.util.TorchDBHelper;
import com.telnono.stubserver.TorchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The push job against the server's stand-in, whose push.json holds entry 1 (window 2015 to 2099,
 * hours 0-24) and entry 2 (March 2015 only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private TorchServer server;
	private ShadowNotificationManager notifications;
	private TorchDAO dao;

	@Before
	public void setUp() throws Exception {
		server = TorchServer.startForTest();
		// Emptying the push table first means queryPush returns null until a fetch stores rows.
		TorchDBHelper.getInstance(app).getWritableDatabase().delete("push", null, null);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		dao = new TorchDAO(app);
	}

	@After
	public void tearDown() {
		server.stop();
		HomeTestBase.resetStatics();
	}

	/** Lets the fetch on the service's executor come back and its handler run. */
	private void awaitStored(int count) throws InterruptedException {
		// Runs up to 100 rounds of 20 ms, about two seconds, idling the main looper each round so
		// the handler can store results. It returns silently on timeout, so callers assert the
		// count themselves.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<PushSModel> stored = dao.queryPush();
			// queryPush gives null for an empty table, hence the null check.
			if (stored != null && stored.size() == count) {
				return;
			}
			Thread.sleep(20);
		}
	}

	private void tenMinutes() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
	}

	@Test
	public void aDestroyedServiceTicksNoMore() throws Exception {
		// The service is created, started and destroyed at once, before its first tick.
		Robolectric.buildService(PushService.class).create().startCommand(0, 1).destroy();
		tenMinutes();
		// Nothing ever reaches two rows here, so this waits the full two seconds to give any stray
		// fetch time to land.
		awaitStored(2);
		assertNull(dao.queryPush());
	}

	@Test
	public void fetchesStoresAndShowsEntriesInTheirWindowOnce() throws Exception {
		// The boot broadcast goes through the registered receiver, and the service intent it
		// starts is reused to build the service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);

		// Nothing is fetched after nine minutes; the tenth minute brings the first tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
		assertNull(dao.queryPush());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		awaitStored(2);

		List<PushSModel> stored = dao.queryPush();
		assertEquals(2, stored.size());
		// Only one notification is posted, because only entry 1 is inside its window. It is posted
		// under the entry's id, 1.
		assertEquals(1, notifications.size());
		Notification n = notifications.getNotification(1);
		assertEquals("Torch tips", n.tickerText.toString());
		assertEquals("Shake the phone to switch the torch on",
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		for (PushSModel p : stored) {
			// isshow is 1 on the shown entry and 0 on entry 2.
			assertEquals(p.getId() == 1 ? 1 : 0, p.getIsshow());
		}

		// Within 7 days the next ticks do not fetch (entry 3 stays on the server) and show nothing again.
		File push = new File(server.dataDir(), "push.json");
		String json = new String(Files.readAllBytes(push.toPath()), StandardCharsets.UTF_8);
		// Renaming entry 1 to 3 on the server means any fetch would add a third row, so an
		// unchanged count of two proves that no fetch happened.
		Files.write(push.toPath(), json.replace("\"id\": 1", "\"id\": 3").getBytes(StandardCharsets.UTF_8));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		tenMinutes();
		awaitStored(3);
		assertEquals(2, dao.queryPush().size());
		// Notifications were cancelled before this tick, so zero here shows entry 1 is not shown a
		// second time.
		assertEquals(0, notifications.size());

		// 7 days after the last fetch the next tick fetches again and shows the new entry.
		app.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
				.putLong("interval", System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L).commit();
		// The interval was set back by 604,800,000 ms, seven days of 86,400,000 ms, so this tick
		// fetches.
		tenMinutes();
		awaitStored(3);
		// There are three rows: the earlier two stay and entry 3 is added, and its notification
		// uses id 3.
		assertEquals(3, dao.queryPush().size());
		assertEquals(1, notifications.size());
		assertEquals("Torch tips", notifications.getNotification(3).tickerText.toString());
	}
}
