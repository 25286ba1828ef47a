/*
 * Stand-in for the WeChat SDK's API (a share service, not served by any registry).
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean isWXAppInstalled();

	boolean openWXApp();
}
