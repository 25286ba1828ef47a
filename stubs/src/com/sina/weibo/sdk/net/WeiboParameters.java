/*
 * Stand-in for the Sina Weibo SDK's request parameters (the SDK is not served by any registry):
 * an ordered map of names to values.
 */
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Set;

public class WeiboParameters {
	private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		mParams.put(key, value);
	}

	public String get(String key) {
		return mParams.get(key);
	}

	public Set<String> keySet() {
		return mParams.keySet();
	}
}
