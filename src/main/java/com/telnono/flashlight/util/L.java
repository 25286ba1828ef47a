/*
 * Tag and message go unchanged to Log.e or Log.d; callers still build the message even when
 * nothing is logged.
 */
package com.telnono.flashlight.util;

import android.util.Log;

import com.telnono.flashlight.BuildConfig;

/**
 * 日志工具，只在调试版本输出
 */
public class L {

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
