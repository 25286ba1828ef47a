/*
 * Runs the QR scanner the way the find menu's 二维码 item starts it, then feeds its camera synthetic
 * NV21 frames. Each test has a stub server and the app's static state reset around it. A frame
 * holding a QR code should store a history row, finish the scanner and open the history screen. A
 * blank frame should store nothing. The history list and the camera's release on pause are checked
 * against those stored rows.
 */
package com.telnono.flashlight.erweima;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.erweima.history.HistoryMemoryActivity;
import com.telnono.flashlight.erweima.model.ErWeiMaModel;
import com.telnono.flashlight.ui.find.FindV28Activity;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.Utils;
import com.telnono.stubserver.TorchServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The QR scanner, opened from the find menu's 二维码, fed camera frames. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	private TorchServer server;

	@Before
	public void setUp() throws Exception {
		// Other test classes may leave the app's singletons set, so they are cleared before as
		// well as after each test.
		HomeTestBase.resetStatics();
		server = TorchServer.startForTest();
		// Pauses the choreographer so frame callbacks do not fire by themselves during setup.
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void tearDown() {
		server.stop();
		HomeTestBase.resetStatics();
	}

	/** The scanner as the menu starts it, once the system has created its preview surface. */
	private static ActivityController<CaptureActivity> scanner() {
		FindV28Activity find = Robolectric.buildActivity(FindV28Activity.class).setup().get();
		// Without this, a click in an earlier test less than 500 ms ago would make
		// isFastDoubleClick swallow this one.
		ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
		find.findViewById(R.id.qrcode).performClick();
		Intent intent = shadowOf(find).getNextStartedActivity();
		ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		// Robolectric does not create the preview surface by itself. Calling each callback's
		// surfaceCreated by hand lets the activity open its camera.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) c.get().findViewById(R.id.preview_view))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		return c;
	}

	/** Hands the scanner's camera a 640x480 NV21 frame, white but for the QR code of text (none when null). */
	private static Intent scan(CaptureActivity a, String text) throws Exception {
		// An NV21 frame is the full-size luma plane plus interleaved chroma at a quarter of the
		// size: 640 × 480 × 3 / 2 = 460800 bytes.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		// With null text, a 1x1 matrix whose single bit is false writes one white pixel, so the
		// frame stays blank.
		BitMatrix m = text == null ? new BitMatrix(1) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				// Only luma bytes are written. The offsets 170 = (640 − 300) / 2 and 90 = (480 −
				// 300) / 2 centre the 300x300 code in the frame.
				nv21[(y + 90) * 640 + x + 170] = (byte) (m.get(x, y) ? 0 : 255);
			}
		}
		Camera camera = ReflectionHelpers.getField(a, "camera");
		shadowOf(camera).invokePreviewCallback(nv21);
		// Returns null when the frame led to no new activity.
		return shadowOf(a).getNextStartedActivity();
	}

	private static List<ErWeiMaModel> stored() {
		return ObjectFactory.getInstance().getTorchDAO(RuntimeEnvironment.getApplication()).queryEWM(0);
	}

	@Test
	public void scannedLinkAndContactAreStoredAndListedInTheHistory() throws Exception {
		CaptureActivity a = scanner().get();
		Intent history = scan(a, "http://example.com/a");
		assertTrue(a.isFinishing());
		assertEquals(HistoryMemoryActivity.class.getName(), history.getComponent().getClassName());
		a = scanner().get();
		scan(a, "MECARD:N:Zhang San;TEL:13800000000;EMAIL:zs@example.com;NOTE:hi;BDAY:19900101;;");

		List<ErWeiMaModel> rows = stored();
		assertEquals(2, rows.size());
		// The newest scan comes first, so the contact scanned second is at index 0.
		assertEquals("联系人", rows.get(0).getType());
		assertEquals("Zhang San;;;13800000000;;zs@example.com;;hi;;;;;;;19900101", rows.get(0).getCret());
		assertEquals("网站链接", rows.get(1).getType());
		assertEquals("http://example.com/a", rows.get(1).getContent());
		// Both scans share one group value.
		assertEquals(rows.get(0).getGroupt(), rows.get(1).getGroupt());
		assertEquals(0, rows.get(1).getIscollect());

		HistoryMemoryActivity h = Robolectric.buildActivity(HistoryMemoryActivity.class, history).setup().get();
		// Advances the main looper so the pager can build and fill its first page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = (ListView) ((ViewPager) h.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.ewmlistView);
		// Two stored scans appear as three adapter rows, with the link at position 2.
		assertEquals(3, list.getAdapter().getCount());
		TextView content = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.textViewcontent);
		assertEquals("http://example.com/a", content.getText().toString());
	}

	@Test
	public void frameWithoutCodeStoresNothingAndTheHistoryButtonOpensTheHistory() throws Exception {
		ActivityController<CaptureActivity> c = scanner();
		// A frame without a code starts no activity, so scan returns null.
		assertNull(scan(c.get(), null));
		assertTrue(stored().isEmpty());
		c.get().findViewById(R.id.btn_his).performClick();
		assertEquals(HistoryMemoryActivity.class.getName(),
				shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

		Camera camera = ReflectionHelpers.getField(c.get(), "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		// Pausing the scanner must release the camera it opened in surfaceCreated.
		c.pause();
		assertTrue(shadowOf(camera).isReleased());
	}
}
