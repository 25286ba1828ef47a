/*
 * Robolectric tests of the settings, about and feedback screens, with a stub server started for
 * every test to answer the update check and receive feedback. Toggles are checked against the
 * "setting" preferences, started screens and services against the shadows' queues, and submissions
 * against the files the server writes to its data directory.
 */
package com.telnono.flashlight.ui.find;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.view.View;
import android.widget.*;

import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.service.SFlashLightService;
import com.telnono.stubserver.TorchServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Settings, about and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private TorchServer server;

	@Before
	public void setUp() throws Exception {
		HomeTestBase.resetStatics();
		server = TorchServer.startForTest();
		// Paused as in the find tests, so frames run only when the looper's clock is advanced.
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void tearDown() {
		server.stop();
		HomeTestBase.resetStatics();
	}

	private static String next(android.app.Activity a) {
		// Removes one started intent per call and throws if nothing was started.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void togglesAreSavedAndTheShakePanelStartsTheShakeService() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SharedPreferences sp = a.getSharedPreferences("setting", Context.MODE_PRIVATE);
		int[] ids = { R.id.image_systemvoice, R.id.image_auto_open, R.id.image_screen, R.id.image_dog };
		String[] keys = { "is_voice", "is_start_on_boot", "is_ligth", "is_dog" };
		// These are the defaults passed to getBoolean, and each click must store the opposite
		// value.
		boolean[] before = { true, true, false, false };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(keys[i], !before[i], sp.getBoolean(keys[i], before[i]));
		}

		a.findViewById(R.id.relative_shake_switch).performClick();
		// The shake panel is added to the window manager as a view, so the most recently added
		// view is taken.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews();
		SeekBar seekBar = (SeekBar) windows.get(windows.size() - 1).findViewById(R.id.shakesensitivity);
		// Empties the started-service queue, so the check below can see only the service that the
		// slider release starts.
		while (shadowOf(a.getApplication()).getNextStartedService() != null) {
		}
		seekBar.setProgress(40);
		// Releasing the slider is what saves the sensitivity and starts the service; setProgress
		// alone does neither.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals(40, sp.getInt("adjust_sensitivity", 0));
		assertEquals(SFlashLightService.class.getName(),
				shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void checkForUpdateOffersTheServersNewerVersionAndRowsOpenTheirScreens() throws Exception {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		a.findViewById(R.id.relative_update).performClick();
		// The update check answers on another thread, so the test waits until an UpdateDialog is
		// the latest dialog.
		FindTests.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title carries the server's version, while the about screen below shows the installed
		// "1.0".
		assertEquals("随手电筒1.1", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
		dialog.findViewById(R.id.ibtn_cancel).performClick();
		assertFalse(dialog.isShowing());

		a.findViewById(R.id.relative_shade).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		a.findViewById(R.id.relative_about).performClick();
		assertEquals(AboutActivity.class.getName(), next(a));
		a.findViewById(R.id.relative_feedback).performClick();
		assertEquals(FeedBackActivity.class.getName(), next(a));
	}

	@Test
	public void aboutShowsTheVersionAndEachRowDoesItsPart() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("随手电筒1.0", ((TextView) a.findViewById(R.id.aboutversion)).getText().toString());
		a.findViewById(R.id.relativeaboutweixin).performClick();
		assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.relativeaboutqq).performClick();
		ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		// This row copies a number to the clipboard instead of starting anything.
		assertEquals("123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		a.findViewById(R.id.relativeaboutsina).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The row starts a chooser whose EXTRA_INTENT holds the profile URL.
		assertEquals("http://weibo.com/u/1234567890", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		a.findViewById(R.id.tv_declare).performClick();
		assertEquals(DeclareActivity.class.getName(), next(a));
	}

	private static String submit(FeedBackActivity a) throws InterruptedException {
		// Without this reset, the toast left by an earlier submit would end the wait at once and
		// be returned again.
		ShadowToast.reset();
		a.findViewById(R.id.feedback_submit).performClick();
		FindTests.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void feedbackReachesTheServerEmptyIsRefusedLongIsCut() throws Exception {
		FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		EditText content = (EditText) a.findViewById(R.id.feedback_content);
		content.setText("   ");
		// Text made only of spaces counts as empty and is refused.
		assertEquals(a.getString(R.string.feedback_toask), submit(a));

		// 320 characters are cut to 300, and the counter shows the cut length.
		content.setText(new String(new char[320]).replace('\0', 'x'));
		assertEquals(300, content.getText().length());
		assertEquals("300/300", ((TextView) a.findViewById(R.id.words_num)).getText().toString());

		content.setText("The light is great");
		((EditText) a.findViewById(R.id.feedback_contach)).setText("me@example.com");
		assertEquals("提交成功啦，下次再来噢", submit(a));
		// The server stores each submission in feedback.txt, so both the text and the contact must
		// reach it.
		String stored = new String(Files.readAllBytes(new File(server.dataDir(), "feedback.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(stored, stored.contains("The light is great") && stored.contains("me@example.com"));

		content.setText("again");
		// With the server stopped, the request fails and the network-error toast is shown.
		server.stop();
		assertEquals("网络不通，再试试呢！", submit(a));
	}
}
