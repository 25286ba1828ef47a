/*
 * Stand-in for the WeChat SDK's factory (a share service, not served by any registry): the API it
 * hands out answers that WeChat is not installed.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean isWXAppInstalled() {
				return false;
			}

			public boolean openWXApp() {
				return false;
			}
		};
	}
}
