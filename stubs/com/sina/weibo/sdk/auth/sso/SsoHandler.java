// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), for running the app here: the called members only.
// The Weibo client and service cannot be used here; this answers as the real SDK does then (not installed,
// sign-in cancelled, request failed) and never makes a signed-in user or a successful share.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	private final Activity activity;
	private final WeiboAuth weiboAuth;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		this.activity = activity;
		this.weiboAuth = weiboAuth;
	}

	/**
	 * With no Weibo client the real SDK falls back to its web sign-in page, which can't be reached here:
	 * the sign-in ends as cancelled (onCancel, on the main thread). No token is ever made.
	 */
	public void authorize(final WeiboAuthListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(listener::onCancel);
		}
	}

	/** The Weibo client never answers here: nothing to hand on. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
