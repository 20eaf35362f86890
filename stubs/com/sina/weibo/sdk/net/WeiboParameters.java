// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), for running the app here: the called members only.
// The Weibo client and service cannot be used here; this answers as the real SDK does then (not installed,
// sign-in cancelled, request failed) and never makes a signed-in user or a successful share.
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

/** The parameters of a Weibo open API request. */
public class WeiboParameters {

	/**
	 * Stored only: AsyncWeiboRunner here drops the parameters without reading them.
	 */
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public WeiboParameters() {
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	public void put(String key, int value) {
		params.put(key, String.valueOf(value));
	}

	public void put(String key, long value) {
		params.put(key, String.valueOf(value));
	}

	public void put(String key, Object value) {
		params.put(key, value);
	}
}
