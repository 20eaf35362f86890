// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), for running the app here: the called members only.
// The Weibo client and service cannot be used here; this answers as the real SDK does then (not installed,
// sign-in cancelled, request failed) and never makes a signed-in user or a successful share.
package com.sina.weibo.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {

	/**
	 * The Weibo open API can't be reached here: every request fails as the real one does without a
	 * connection, with onWeiboException (on the main thread). Nothing is sent.
	 */
	public static void requestAsync(final String url, WeiboParameters params, String httpMethod,
			final RequestListener listener) {
		// params and httpMethod are ignored; only url goes into the exception's message.
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener
					.onWeiboException(new WeiboException("无法连接微博服务器: " + url)));
		}
	}
}
