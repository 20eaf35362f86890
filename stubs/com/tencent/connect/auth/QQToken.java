// Stand-in for the Tencent QQ open SDK (com.tencent.tauth, com.tencent.connect, com.tencent.open), for
// running the app here: the called members only. No QQ client or QQ service can be used here; this
// answers as the real SDK does then (sign-in cancelled, request failed) and never makes a signed-in user
// or a successful share.
package com.tencent.connect.auth;

import android.text.TextUtils;

/** The app id, access token, open id and expiry time (ms since the epoch) of a QQ session. */
public class QQToken {

	private final String appId;
	private String accessToken;
	private String openId;
	private long expireTimeMillis;

	public QQToken(String appId) {
		this.appId = appId;
	}

	/** expiresIn: seconds from now. */
	public void setAccessToken(String accessToken, String expiresIn) throws NumberFormatException {
		this.expireTimeMillis = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
		this.accessToken = accessToken;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId)
				&& System.currentTimeMillis() < expireTimeMillis;
	}

	public String getAppId() {
		return appId;
	}
}
