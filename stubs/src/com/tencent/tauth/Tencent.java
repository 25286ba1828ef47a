/*
 * Stand-in for Tencent's QQ SDK (a share/sign-in service, not served by any registry): QQ is never installed.
 */
package com.tencent.tauth;

import android.content.Context;

public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSupportSSOLogin(Context context) {
		return false;
	}
}
