/*
 * Stand-in for the Umeng analytics SDK (not served by any registry): it records nothing and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
