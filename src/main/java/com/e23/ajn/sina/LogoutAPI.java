/*
 * Revokes the current access token by posting to the Weibo revoke endpoint; the parameter set
 * starts empty because requestAsync adds the token itself.
 */
package com.e23.ajn.sina;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class LogoutAPI extends AbsOpenAPI {

	public LogoutAPI(Oauth2AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}

	public void logout(RequestListener listener) {
		WeiboParameters params = new WeiboParameters();
		requestAsync("https://api.weibo.com/oauth2/revokeoauth2", params,
				"POST", listener);
	}
	
}
