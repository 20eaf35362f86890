/*
 * Runs a QQ or Sina Weibo login chosen by the "act" intent extra, shows a toast with the outcome
 * and then finishes. For QQ, the listener first writes openid, token and an absolute expiry time
 * into the "userinfo" preferences, then hands the same JSON to initOpenidAndToken to configure the
 * shared Tencent client. For Weibo, SSO authorization is started, the result arrives through
 * onActivityResult, and AuthListener saves the token through AccessTokenKeeper.
 */
package com.e23.ajn.pc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.sina.AccessTokenKeeper;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAuth extends Activity {
	private IWeiboShareAPI mWeiboShareAPI = null;
	private WeiboAuth mWeiboAuth;
	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;
	private Bundle savedInstanceState;
	/**
	 * The "userinfo" preferences where the QQ openid, token and expiry are stored.
	 */
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		String act = getIntent().getStringExtra("act");
		if (act.equals("sina")) {
			dosinaauth();
		}
		if (act.equals("qq")) {
			doqqauth();
		}
	}

	private void doqqauth() {
		// With a valid QQ session, no login is started and the activity finishes.
		if (!MyConstants.Config.mTencent.isSessionValid()) {
			MyConstants.Config.mTencent.login(this, "all", qqListener);
		} else {
			finish();
		}
	}

	/**
	 * Overrides only doComplete, so the base class does the saving and the error toasts before
	 * this hook configures the Tencent client.
	 */
	IUiListener qqListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
		}
	};

	/**
	 * If any of the three keys is missing, getString throws, the exception is swallowed, and no
	 * success toast is shown, but the activity still finishes.
	 */
	public void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			// The Tencent client is set only when all three values are non-empty; the success
			// toast appears whether or not it was set.
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				MyConstants.Config.mTencent.setAccessToken(token, expires);
				MyConstants.Config.mTencent.setOpenId(openId);
			}
			Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		}
		finish();
	}

	/**
	 * Common QQ callback: every outcome ends the activity, and only a non-empty response reaches
	 * doComplete.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			// An empty JSON object counts as a failed login; it is reported and the activity ends
			// without saving anything.
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Toast.makeText(ShareAuth.this, "授权失败", Toast.LENGTH_LONG).show();
				finish();
			} else {
				SharedPreferences.Editor editor = preferences.edit();
				try {
					editor.putString("openid", jsonResponse.getString("openid"));
					editor.putString("access_token",
							jsonResponse.getString("access_token"));
					editor.putString("expires_in",
							(System.currentTimeMillis() + Long.parseLong(jsonResponse
									.getString("expires_in")) * 1000) + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Commits whatever keys were written before any JSONException, so a partial set
				// can be saved.
				editor.commit();
				doComplete((JSONObject) response);
			}
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(ShareAuth.this, "授权失败", Toast.LENGTH_LONG).show();
			finish();
		}

		@Override
		public void onCancel() {
			Toast.makeText(ShareAuth.this, "授权失败", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Builds the Weibo auth with its redirect URL and requested scopes, registers the share API,
	 * then starts SSO authorization.
	 */
	private void dosinaauth() {
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(ShareAuth.this,
				"YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp();
		// 如果未安装微博客户端，设置下载微博对应的回调
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI
					.registerWeiboDownloadListener(new IWeiboDownloadListener() {
						@Override
						public void onCancel() {
							Toast.makeText(ShareAuth.this, "取消下载",
									Toast.LENGTH_SHORT).show();
						}
					});
		}
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(),
					(IWeiboHandler.Response) this);
		}
		mSsoHandler = new SsoHandler(this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (mSsoHandler != null) {
			// SSO authorization returns its result through the activity result, so it must be
			// forwarded here for AuthListener to be called.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(ShareAuth.this, mAccessToken);
				Toast.makeText(ShareAuth.this, "授权成功", Toast.LENGTH_SHORT)
						.show();
				finish();
			} else {
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(ShareAuth.this, message, Toast.LENGTH_LONG)
						.show();
				finish();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(ShareAuth.this, "取消授权", Toast.LENGTH_LONG).show();
			finish();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(ShareAuth.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

}
