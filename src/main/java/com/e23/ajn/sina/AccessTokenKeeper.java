/*
 * Saves, loads and erases one Weibo login in a private preferences file. Write and clear use
 * commit, so the change is on disk when the call returns, and read always builds a fresh token
 * object.
 */
package com.e23.ajn.sina;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 新浪微博授权（token、uid、到期时间）存在 SharedPreferences 里。com.e23.ajn.AccessTokenKeeper 读写的也是这一份。
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	/**
	 * Despite the key name, the value stored under it is the absolute expiry time from
	 * getExpiresTime, not a duration.
	 */
	private static final String KEY_EXPIRES_IN = "expires_in";

	/** 保存授权；到期时间为绝对时间（毫秒）。 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (null == context || null == token) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
		editor.commit();
	}

	/** 读出保存的授权；没有时是空 token、到期时间 0（从不为 null）。 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (null == context) {
			return token;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
		return token;
	}

	/** 清除保存的授权（解除绑定）。 */
	public static void clear(Context context) {
		if (null == context) {
			return;
		}
		// Clear empties the whole preferences file, so any other key stored under the same file
		// name is dropped too.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
