/*
 * Stand-in for the Sina Weibo SDK's single-sign-on handler (a sign-in service, not rebuilt here):
 * the user is never signed in, so isSignedIn reports that and authorizeCallBack has nothing to finish.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

public class SsoHandler {

	public SsoHandler(Activity activity) {
	}

	public boolean isSignedIn() {
		return false;
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
