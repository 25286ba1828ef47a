/*
 * Checks the share sheet and the HTTP helpers behind the weibo share. The first test opens the
 * sheet on a bare Activity, taps each target and reads the toast or the started chooser. The
 * second runs a loopback HttpServer that echoes method, raw query and body, so the encoding sent
 * by HttpManager and AsyncWeiboRunner can be compared exactly. Statics are reset before and after
 * each test.
 */
package com.telnono.flashlight.ui.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sun.net.httpserver.HttpServer;
import com.telnono.flashlight.HomeTestBase;
import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.find.FindTests;
import com.telnono.flashlight.ui.share.sina.AsyncWeiboRunner;
import com.telnono.flashlight.ui.share.sina.HttpManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Runs on both sides of each test, so no static state leaks in or out.
	 */
	@Before
	@After
	public void reset() {
		HomeTestBase.resetStatics();
	}

	@Test
	public void theSheetTellsMissingAppsAndMoreOpensTheSystemChooser() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Share share = new Share(a, "Try this torch", "http://localhost/torch");
		// showDialog is called again before each later tap because each tap dismisses the sheet;
		// the same sheet object is shown again.
		share.showDialog();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());

		sheet.findViewById(R.id.layout_wx).performClick();
		assertFalse(sheet.isShowing());
		// No target app is present in the test runtime, so each target shows its own toast.
		assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
		share.showDialog();
		sheet.findViewById(R.id.layout_qq).performClick();
		assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
		share.showDialog();
		sheet.findViewById(R.id.layout_sina).performClick();
		assertEquals("未登录新浪微博", ShadowToast.getTextOfLatestToast());
		// The weibo tap leaves an SSO handler in place even though no login exists.
		assertNotNull(share.getSsoHandler());

		share.showDialog();
		sheet.findViewById(R.id.tv_more).performClick();
		// More wraps a plain-text SEND intent in the system chooser; its text is the title, a
		// space, then the link.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Try this torch http://localhost/torch", send.getStringExtra(Intent.EXTRA_TEXT));

		share.showDialog();
		sheet.findViewById(R.id.iv_close).performClick();
		assertFalse(sheet.isShowing());
	}

	@Test
	public void weiboRequestsGetAndPostOverHttpAndAnswerTheListener() throws Exception {
		// Port 0 picks a free port on loopback; a backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// The echo joins method, raw query and body with spaces, so one string shows where the
			// parameters went.
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// /fail answers 500 so openUrl throws.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			WeiboParameters params = new WeiboParameters();
			params.put("status", "a b&c");
			params.put("count", "2");
			// GET sends the form-encoded parameters in the query (space as +, & as %26) and an
			// empty body, hence the trailing space.
			assertEquals("GET status=a+b%26c&count=2 ", HttpManager.openUrl(url + "/get", "GET", params));
			try {
				HttpManager.openUrl(url + "/fail", "GET", params);
				fail("no WeiboException");
			} catch (WeiboException expected) {
			}
			final String[] answer = new String[1];
			AsyncWeiboRunner.requestAsync(url + "/post", params, "POST", new RequestListener() {
				public void onComplete(String response) {
					answer[0] = response;
				}

				public void onWeiboException(WeiboException e) {
					answer[0] = e.toString();
				}
			});
			// The listener is called from another thread; idleUntil keeps idling until answer is
			// set.
			FindTests.idleUntil(() -> answer[0] != null);
			// POST sends the parameters in the body, so the raw query is null.
			assertEquals("POST null status=a+b%26c&count=2", answer[0]);
		} finally {
			// A delay of 0 frees the port at once, even when an assertion failed.
			server.stop(0);
		}
	}
}
