/*
 * Checks Utils against inputs the tests set up themselves: a faked active network through
 * Robolectric's ConnectivityManager shadow, timestamps worked out from the current time, version
 * strings, and skin.properties files written into the theme directory. The last test fills
 * LruMemoryCache with bitmaps of known byte size to observe which entry is evicted.
 */
package com.telnono.flashlight.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The Utils rules the jobs rest on, and the memory cache's eviction. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {
	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A negative type removes the active network so the no-network case can be tested; any other
	 * type installs a connected NetworkInfo with that type and subtype.
	 */
	private void setNetwork(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void networkTypes() {
		setNetwork(-1, 0);
		assertEquals(-1, Utils.getAPNType(context));
		assertEquals(0, Utils.getNetWorkType(context));

		setNetwork(ConnectivityManager.TYPE_WIFI, 0);
		assertEquals(1, Utils.getAPNType(context));
		assertEquals(1, Utils.getNetWorkType(context));

		setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals(ConnectivityManager.TYPE_MOBILE, Utils.getAPNType(context));
		assertEquals(2, Utils.getNetWorkType(context));
		setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSDPA);
		assertEquals(3, Utils.getNetWorkType(context));
		setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(4, Utils.getNetWorkType(context));
	}

	@Test
	public void daysBetweenCountsWholeDays() {
		long now = System.currentTimeMillis();
		assertEquals(1, Utils.getDateDays(now, now - 47 * HOUR));
		assertEquals(0, Utils.getDateDays(now, now - 23 * HOUR));
		assertEquals(7, Utils.getDateDays(now, now - 7 * 24 * HOUR));
		assertTrue(Utils.getDateDays(now, 0) >= 7);
	}

	@Test
	public void versionCompareIsNumericPerPart() {
		assertTrue(Utils.isUpdate("1.9", "1.10"));
		assertTrue(Utils.isUpdate("2.1", "2.1.1"));
		assertFalse(Utils.isUpdate("1.2", "1.2.0"));
		assertFalse(Utils.isUpdate("2.0", "1.9.9"));
		assertFalse(Utils.isUpdate("1.0", null));
	}

	@Test
	public void parseCalendarReadsHourAndMinute() {
		Calendar c = Utils.parseCalendar("6:05");
		assertEquals(6, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, c.get(Calendar.MINUTE));
		assertEquals(20, Utils.parseCalendar("20:00").get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void timeWindows() {
		SimpleDateFormat f = new SimpleDateFormat(Utils.TIME_FORMAT, Locale.US);
		long now = System.currentTimeMillis();
		assertNotNull(f.parse(Utils.NowTime(), new ParsePosition(0)));
		assertTrue(Utils.isNowBetweenTime(f.format(new Date(now - HOUR)), f.format(new Date(now + HOUR))));
		assertFalse(Utils.isNowBetweenTime(f.format(new Date(now - 2 * HOUR)), f.format(new Date(now - HOUR))));
		assertFalse(Utils.isNowBetweenTime("soon", f.format(new Date(now + HOUR))));

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		assertTrue(Utils.isNowBetweenhour(hour + "-" + (hour + 1)));
		assertFalse(Utils.isNowBetweenhour((hour + 1) + "-" + (hour + 2)));
		assertFalse(Utils.isNowBetweenhour("all day"));
	}

	/**
	 * Writes the text as the properties file in the individual theme directory, the file
	 * getSkinProperties reads.
	 */
	private void writeSkin(String text) throws Exception {
		File dir = StorageUtils.getIndividualThemeDirectory(context);
		FileWriter w = new FileWriter(new File(dir, Utils.SKIN_PROPERTIES));
		w.write(text);
		w.close();
	}

	@Test
	public void skinProperties() throws Exception {
		assertNull(Utils.getSkinProperties(context));

		writeSkin("textNormal=333333\ntextLight=ff8800\ndistinguishability=720\ncode=1\n");
		assertArrayEquals(new String[] { "333333", "ff8800", "720", null, "1" }, Utils.getSkinProperties(context));
		writeSkin("textNormal=333333\ntextLight=ff8800\ndistinguishability=720\nshortcut=ffffff\ncode=0\n");
		assertEquals("ffffff", Utils.getSkinProperties(context)[3]);

		writeSkin("textNormal=333333\ntextLight=ff8800\ndistinguishability=720\ncode=2\n");
		assertNull(Utils.getSkinProperties(context));
		writeSkin("textNormal=333333\ntextLight=ff8800\ndistinguishability=0\ncode=1\n");
		assertNull(Utils.getSkinProperties(context));
		writeSkin("textNormal=#333333\ntextLight=ff8800\ndistinguishability=720\ncode=1\n");
		assertNull(Utils.getSkinProperties(context));
	}

	@Test
	public void memoryCacheEvictsLeastRecentlyUsed() {
		// A 10×10 ARGB_8888 bitmap takes 10×10×4 = 400 bytes, so a limit of 900 holds two. Reading
		// a before adding c makes b the least recently used, so b is evicted while a and c stay.
		Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		LruMemoryCache cache = new LruMemoryCache(2 * 400 + 100);
		assertEquals(400, cache.sizeOf("a", a));
		cache.put("a", a);
		cache.put("b", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		cache.get("a");
		cache.put("c", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		assertNotNull(cache.get("a"));
		assertNull(cache.get("b"));
		assertNotNull(cache.get("c"));
		cache.clear();
		assertTrue(cache.keys().isEmpty());
	}
}
