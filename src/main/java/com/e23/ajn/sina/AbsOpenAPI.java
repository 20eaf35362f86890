/*
 * Base for Weibo Open API calls that share one OAuth2 access token: subclasses build their
 * parameters and call requestAsync, which adds the token as access_token and passes the request to
 * the SDK's asynchronous runner.
 */
package com.e23.ajn.sina;

import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.utils.LogUtil;

public abstract class AbsOpenAPI {
	protected Oauth2AccessToken mAccessToken;

	private static final String TAG = AbsOpenAPI.class.getName();

	public AbsOpenAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}


	protected void requestAsync(String url, WeiboParameters params,
			String httpMethod, RequestListener listener) {
		if (null != mAccessToken
				&& !TextUtils.isEmpty(url)
				&& null != params
				&& !TextUtils.isEmpty(httpMethod)
				&& null != listener) {
			params.put("access_token", mAccessToken.getToken());
			AsyncWeiboRunner.requestAsync(url, params, httpMethod, listener);
		} else {
			// With a null or empty argument no request is sent and the listener is never called;
			// only an error is logged.
			LogUtil.e(TAG, "Argument error!");
		}
	}
}
