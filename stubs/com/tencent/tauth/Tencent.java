// Stand-in for the Tencent QQ open SDK (com.tencent.tauth, com.tencent.connect, com.tencent.open), for
// running the app here: the called members only. No QQ client or QQ service can be used here; this
// answers as the real SDK does then (sign-in cancelled, request failed) and never makes a signed-in user
// or a successful share.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {

	private QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		// Makes a new object on every call, where the QQ SDK reuses one instance per app id; a
		// token set on one instance here is not seen by another.
		return new Tencent(appId);
	}

	/**
	 * With no QQ client installed the real SDK falls back to a web sign-in page, which can't be reached
	 * here: the sign-in ends as cancelled (onCancel, on the main thread). No session is made.
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(listener::onCancel);
		}
		return 0;
	}

	/** Forgets the token and open id. */
	public void logout(Context context) {
		token = new QQToken(token.getAppId());
	}

	/** Hands a sign-in result from the QQ client to listener: false, none ever comes here. */
	public static boolean handleResultData(Intent data, IUiListener listener) {
		return false;
	}

	/** expiresIn: seconds from now. */
	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	/** True while a token and open id set by the app have not expired. */
	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public QQToken getQQToken() {
		return token;
	}
}
