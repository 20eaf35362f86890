// Stand-in for the Tencent QQ open SDK (com.tencent.tauth, com.tencent.connect, com.tencent.open), for
// running the app here: the called members only. No QQ client or QQ service can be used here; this
// answers as the real SDK does then (sign-in cancelled, request failed) and never makes a signed-in user
// or a successful share.
package com.tencent.open.t;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/** Tencent Weibo posting. */
public class Weibo {

	/**
	 * Both arguments are dropped, so the token's state makes no difference to sendPicText.
	 */
	public Weibo(Context context, QQToken token) {
	}

	/** Tencent Weibo can't be reached here: fails with onError (on the main thread); nothing is posted. */
	public void sendPicText(String text, String imagePath, final IUiListener listener) {
		// text and imagePath are ignored; no image file is opened.
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener
					.onError(new UiError(-2, "网络连接失败", "无法连接腾讯微博服务器")));
		}
	}
}
