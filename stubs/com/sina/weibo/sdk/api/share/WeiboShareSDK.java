// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), for running the app here: the called members only.
// The Weibo client and service cannot be used here; this answers as the real SDK does then (not installed,
// sign-in cancelled, request failed) and never makes a signed-in user or a successful share.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return false;
			}

			@Override
			public boolean isWeiboAppInstalled() {
				return false;
			}

			// The listener is dropped and never called here.
			@Override
			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				return false;
			}
		};
	}
}
