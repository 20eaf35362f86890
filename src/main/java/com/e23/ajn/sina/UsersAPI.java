/*
 * Wraps the Weibo users endpoint: show sends the numeric uid as a GET parameter through the
 * inherited requestAsync and leaves parsing of the profile reply to the listener.
 */
package com.e23.ajn.sina;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/** 微博接口 users：读一个用户的资料（idstr、name、profile_image_url 等）。 */
public class UsersAPI extends AbsOpenAPI {

	private static final String API_SERVER = "https://api.weibo.com/2/users";

	public UsersAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	/** GET users/show，用户 uid。 */
	public void show(long uid, RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		params.put("uid", uid);
		requestAsync(API_SERVER + "/show.json", params, "GET", listener);
	}
}
