// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), for running the app here: the called members only.
// The Weibo client and service cannot be used here; this answers as the real SDK does then (not installed,
// sign-in cancelled, request failed) and never makes a signed-in user or a successful share.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/** The app's key, redirect address and scope for a Weibo sign-in. */
public class WeiboAuth {

	private final Context context;
	private final String appKey;
	private final String redirectUrl;
	private final String scope;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.context = context;
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
