// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), for running the app here: the called members only.
// The Weibo client and service cannot be used here; this answers as the real SDK does then (not installed,
// sign-in cancelled, request failed) and never makes a signed-in user or a successful share.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {

	/** Registers the app with the Weibo client: false, there is none. */
	boolean registerApp();

	/** False: no Weibo client is installed here. */
	boolean isWeiboAppInstalled();

	void registerWeiboDownloadListener(IWeiboDownloadListener listener);

	/** Hands a result from the Weibo client to handler: false, none ever comes. */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
