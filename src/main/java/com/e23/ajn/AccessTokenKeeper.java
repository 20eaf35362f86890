package com.e23.ajn;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/** 新浪微博授权的读写，与 com.e23.ajn.sina.AccessTokenKeeper 是同一份存储（登录时写入的授权，分享和设置页读得到）。 */
public class AccessTokenKeeper {

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		com.e23.ajn.sina.AccessTokenKeeper.writeAccessToken(context, token);
	}

	/** 从不为 null：没有授权时到期时间为 0。 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		return com.e23.ajn.sina.AccessTokenKeeper.readAccessToken(context);
	}

	public static void clear(Context context) {
		com.e23.ajn.sina.AccessTokenKeeper.clear(context);
	}
}
