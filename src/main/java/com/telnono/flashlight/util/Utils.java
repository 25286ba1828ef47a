/*
 * Utility methods for screen size, network type, app and device details, version comparison, click
 * throttling, launcher shortcuts, time windows and skin properties. Nearly all methods are static
 * and independent. The exception is isFastDoubleClick, which keeps the time of the last accepted
 * click in one static field that every caller shares. The network queries all go through
 * getActiveNetwork, so a missing service and a connection that is not up both count as no network.
 * Time strings are read and written with TIME_FORMAT using Locale.US, which keeps their digits
 * ASCII whatever the device locale.
 */
package com.telnono.flashlight.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.find.ScreenFilterActivity;
import com.telnono.flashlight.ui.welcome.WelcomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * 常用工具方法
 */
public class Utils {

	/** 当前皮肤解压目录下的皮肤属性文件 */
	public static final String SKIN_PROPERTIES = "skin.properties";

	/** NowTime and the push entries' firstTime/lastTime, e.g. "2015-03-01 08:00:00". */
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** getNetWorkType: no network, Wi-Fi (or any connection not filtered by 2G/3G/4G), 2G, 3G, 4G */
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_4G = 4;

	/** Two clicks closer than this many milliseconds count as one. */
	private static final long FAST_CLICK_INTERVAL = 500;

	/**
	 * Shared by every caller of isFastDoubleClick and set only when a click is accepted.
	 * CaptureActivityTest sets it back to 0 through reflection so that a click in one test is not
	 * throttled by a click in the test before it.
	 */
	private static long lastClickTime;

	/**
	 * The broadcast action that installShortcut sends to launchers to ask for a home-screen icon.
	 */
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	public static int getScreenWidth(Resources resources) {
		return resources.getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Resources resources) {
		return resources.getDisplayMetrics().heightPixels;
	}

	/**
	 * Returns null in two cases: the connectivity service is missing, or no network is active and
	 * connected. getAPNType and getNetWorkType both rely on this, so neither has to handle a
	 * disconnected NetworkInfo.
	 */
	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}

	/**
	 * 当前网络类型：-1 没有网络，否则为 ConnectivityManager 的类型（1 = TYPE_WIFI，0 = TYPE_MOBILE）
	 */
	public static int getAPNType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? -1 : info.getType();
	}

	/**
	 * 0 没有网络，2/3/4 为 2G/3G/4G 移动网络，1 为 Wi-Fi 及其他连接
	 */
	public static int getNetWorkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return NETWORK_NONE;
		}
		// Any active connection that is not mobile, such as Wi-Fi or Ethernet, is reported as
		// NETWORK_WIFI.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NETWORK_WIFI;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NETWORK_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return NETWORK_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return NETWORK_4G;
		// A mobile subtype not listed above also falls back to NETWORK_WIFI, not NETWORK_NONE.
		default:
			return NETWORK_WIFI;
		}
	}

	/** "wifi", "mobile" or "0" when there is no network */
	public static String getWifiOrMobile(Context context) {
		int type = getAPNType(context);
		if (type == -1) {
			return "0";
		}
		// Every connected type other than TYPE_WIFI reports "mobile", including Ethernet or
		// Bluetooth.
		return type == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * 两个时间相隔的整天数，如 now 比 then 晚 47 小时为 1
	 */
	public static int getDateDays(long now, long then) {
		// Integer division truncates toward zero, so a negative gap gives a negative count. If now
		// is 25 hours before then, the result is -1.
		return (int) ((now - then) / (24L * 60 * 60 * 1000));
	}

	/**
	 * offered 的版本号是否比 current 新。按点分段逐段比较数字，缺少的段为 0，如 "1.10" 比 "1.9" 新，
	 * "1.2" 与 "1.2.0" 相同。offered 为空时不更新。
	 */
	public static boolean isUpdate(String current, String offered) {
		if (TextUtils.isEmpty(offered)) {
			return false;
		}
		// A null current version splits into no parts, so every part counts as 0. Any offered
		// version with a non-zero part, such as "1.0", is then newer.
		String[] cur = current == null ? new String[0] : current.trim().split("\\.");
		String[] off = offered.trim().split("\\.");
		// Loops up to the longer of the two lengths, padding the shorter with zeros. For "1.10"
		// against "1.9", the first parts are 1 and 1 and the second parts 10 and 9, so the result
		// is true at i = 1.
		for (int i = 0; i < Math.max(cur.length, off.length); i++) {
			int c = i < cur.length ? parseVersionPart(cur[i]) : 0;
			int o = i < off.length ? parseVersionPart(off[i]) : 0;
			if (o != c) {
				return o > c;
			}
		}
		return false;
	}

	/** The leading digits of a version part, 0 if there are none. */
	private static int parseVersionPart(String part) {
		int end = 0;
		// Stops after 9 digits, which keeps the parsed value below 10^9 so Integer.parseInt cannot
		// overflow. Trailing text is ignored, so "3beta" reads as 3.
		while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
	}

	/** 防止快速连续点击：距上次点击不足 FAST_CLICK_INTERVAL 毫秒时返回 true */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long delta = time - lastClickTime;
		// A delta of zero or less, for example after the clock moves back, is not treated as fast.
		// Such a click is accepted and resets lastClickTime.
		if (0 < delta && delta < FAST_CLICK_INTERVAL) {
			return true;
		}
		// Only accepted clicks move lastClickTime. Rejected clicks leave it alone, so steady
		// tapping faster than 500 ms gets through about once every 500 ms.
		lastClickTime = time;
		return false;
	}

	/** 指定包名的应用是否已安装 */
	public static boolean isInstall(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The app's versionName, "0" if unknown */
	public static String getVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return TextUtils.isEmpty(version) ? "0" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}

	public static String getAndroidVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static String getModel(Context context) {
		return Build.MODEL;
	}

	/** 设备 ID，取不到时为 "0" */
	public static String getDeviceId(Context context) {
		String id = null;
		try {
			// Every failure here, such as a missing service or permission, is swallowed, and the
			// method falls through to "0".
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		return TextUtils.isEmpty(id) ? "0" : id;
	}

	/** 用户 ID（IMSI），取不到时为 "0" */
	public static String getImsi(Context context) {
		String imsi = null;
		try {
			imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
		}
		return TextUtils.isEmpty(imsi) ? "0" : imsi;
	}

	/**
	 * Today's date at the hour and minute of an "H:mm" string such as "6:00" or "20:30". A string
	 * that does not parse leaves the current time.
	 */
	public static Calendar parseCalendar(String time) {
		Calendar calendar = Calendar.getInstance();
		try {
			// Both numbers are parsed before any field is set. A string such as "6:xx" therefore
			// fails before the hour is changed and leaves the calendar at the current time, not
			// half updated.
			String[] parts = time.trim().split(":");
			int hour = Integer.parseInt(parts[0].trim());
			int minute = Integer.parseInt(parts[1].trim());
			// Calendar is lenient by default, so "25:00" becomes 1:00 on the next day rather than
			// failing.
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		} catch (Exception e) {
		}
		return calendar;
	}

	/**
	 * Sets the brightness (0-255) of the activity's window, or with restoreSystem gives it back to
	 * the system setting. A context that is no activity has no window, so nothing changes.
	 */
	public static void switchScreenBrightness(Context context, int brightness, boolean restoreSystem) {
		if (!(context instanceof Activity)) {
			return;
		}
		Activity activity = (Activity) context;
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		if (restoreSystem) {
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {
			// The 0-255 value is clamped and scaled to the 0-1 range the window uses. For example,
			// 128 becomes about 0.502, 300 becomes 1.0 and -5 becomes 0.
			lp.screenBrightness = Math.max(0, Math.min(255, brightness)) / 255f;
		}
		activity.getWindow().setAttributes(lp);
	}

	/** 创建桌面快捷方式，启动本应用 */
	public static void createDeskShortCut(Context context) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(context, WelcomeActivity.class);
		installShortcut(context, context.getString(R.string.app_name), R.drawable.ic_launcher, launch);
	}

	/** 创建护眼精灵的桌面快捷方式 */
	public static void addShortCut(Context context, String name) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.setClass(context, ScreenFilterActivity.class);
		installShortcut(context, name, R.drawable.shortcut_eye, launch);
	}

	private static void installShortcut(Context context, String name, int icon, Intent launch) {
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// The duplicate flag is false, asking a launcher that honours it not to add a second icon
		// with the same name.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, icon));
		context.sendBroadcast(shortcut);
	}

	/**
	 * 桌面上是否已有该名称的快捷方式，从启动器的 favorites 表中查找；启动器不提供该表时为 false
	 */
	public static boolean hasShortcut(Context context, String name) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
		Cursor c = null;
		try {
			// Looks up rows whose title equals name. A missing provider or missing permission
			// throws, which the catch turns into false.
			c = cr.query(uri, new String[] { "title" }, "title=?", new String[] { name }, null);
			// The count is read before the finally block closes the cursor, so the value returned
			// is valid.
			return c != null && c.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** 当前时间，格式为 TIME_FORMAT */
	public static String NowTime() {
		// Creates a new formatter on each call, so no formatter state is shared between threads.
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * 当前时间是否在 firstTime 与 lastTime（TIME_FORMAT，含两端）之间；无法解析时为 false
	 */
	public static boolean isNowBetweenTime(String firstTime, String lastTime) {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
		try {
			long now = System.currentTimeMillis();
			// Both ends are inclusive. A null argument makes parse throw NullPointerException,
			// which the second catch also turns into false.
			return format.parse(firstTime).getTime() <= now && now <= format.parse(lastTime).getTime();
		} catch (ParseException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * 当前小时是否在 "H-H" 时段内，如 "9-21" 为 9:00 到 20:59；无法解析时为 false
	 */
	public static boolean isNowBetweenhour(String hours) {
		try {
			String[] parts = hours.trim().split("-");
			int start = Integer.parseInt(parts[0].trim());
			int end = Integer.parseInt(parts[1].trim());
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// The end hour is excluded: with "9-21", hour 20 is inside and hour 21 is not. When
			// start is not less than end, as in "22-6", no hour can pass both tests.
			return start <= hour && hour < end;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 读取当前皮肤的属性文件 SKIN_PROPERTIES（在 StorageUtils.getIndividualThemeDirectory 下）。
	 * 返回 {textNormal, textLight, distinguishability, shortcut, code}，颜色为不带 '#' 的十六进制，
	 * shortcut 可为 null。文件缺失或 textNormal、textLight、distinguishability（非 0 整数）、
	 * code（0 或 1）有一项无效时返回 null。
	 */
	public static String[] getSkinProperties(Context context) {
		File file = new File(StorageUtils.getIndividualThemeDirectory(context), SKIN_PROPERTIES);
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Any failure to open or load the file, including a missing file, returns null. The
			// finally block still closes the stream.
			properties.load(in);
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		String textNormal = trim(properties.getProperty("textNormal"));
		String textLight = trim(properties.getProperty("textLight"));
		String distinguishability = trim(properties.getProperty("distinguishability"));
		String shortcut = trim(properties.getProperty("shortcut"));
		String code = trim(properties.getProperty("code"));
		// The && binds before the ||, so the code check fails only when code is neither "0" nor
		// "1". A null code fails it too.
		if (!isHexColor(textNormal) || !isHexColor(textLight) || !"0".equals(code) && !"1".equals(code)) {
			return null;
		}
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numbers,
			// so a missing distinguishability also returns null.
			if (Integer.parseInt(distinguishability) == 0) {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// Unlike the other fields, an invalid or missing shortcut colour does not reject the file.
		// It is returned as null.
		if (!isHexColor(shortcut)) {
			shortcut = null;
		}
		return new String[] { textNormal, textLight, distinguishability, shortcut, code };
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** "rrggbb" or "aarrggbb" hex digits, the forms Color.parseColor takes after a '#' */
	private static boolean isHexColor(String s) {
		// The length is checked before the regex. For example, "FF8800" passes and "F80" fails on
		// length alone.
		return s != null && (s.length() == 6 || s.length() == 8) && s.matches("[0-9a-fA-F]+");
	}
}
