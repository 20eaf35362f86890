// Stand-in for the Tencent QQ open SDK (com.tencent.tauth, com.tencent.connect, com.tencent.open), for
// running the app here: the called members only. No QQ client or QQ service can be used here; this
// answers as the real SDK does then (sign-in cancelled, request failed) and never makes a signed-in user
// or a successful share.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

	/**
	 * Both arguments are dropped, so getUserInfo fails the same way whatever token is passed.
	 */
	public UserInfo(Context context, QQToken token) {
	}

	/** The QQ service can't be reached here: fails with onError (on the main thread), as without a connection. */
	public void getUserInfo(final IUiListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener
					.onError(new UiError(-2, "网络连接失败", "无法连接QQ服务器")));
		}
	}
}
