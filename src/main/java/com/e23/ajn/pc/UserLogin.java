/*
 * Runs third-party sign-in for the app through WeChat, QQ or Weibo, then binds the third-party
 * identity to a server account and saves the session in the "userinfo" preferences. onCreate
 * either shows a chooser (layoutshow "1") or starts the provider named by the "act" extra straight
 * away. QQ and Weibo results come back through SDK listeners and are posted to Handlers, which
 * call exrlogin with an id, nickname, provider name and avatar URL. exrlogin asks the server for
 * the bound uid; uid "0" opens shownamedialog so the user can pick a username before the account
 * is created. onActivityResult must forward results to both SDKs for their callbacks to fire.
 */
package com.e23.ajn.pc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.bbs.Mobile_Login_Activity;
import com.e23.ajn.sina.AccessTokenKeeper;
import com.e23.ajn.sina.UsersAPI;
import com.e23.ajn.utils.Util;
import com.e23.ajn.utils.userconfirm;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录
 */
public class UserLogin extends Activity {
	private ImageView backbutton;
	private Context context;// 用户登录页面的上下文
	private String act;// 用于接收来自其他页面的行为
	/**
	 * One FinalHttp instance serves every request here, so the utf-8 charset set in shownamedialog
	 * stays in effect for any request made after it.
	 */
	FinalHttp fh = new FinalHttp();
	private EditText loginname;
	private Button confirm;
	private Button cancel;
	/**
	 * Dialog that asks a first-time user for a username; it is created anew on each call to
	 * shownamedialog.
	 */
	private userconfirm uc;
	private TextView tishi;
	/**
	 * Opened on "userinfo" in onCreate; both login paths write uid, username, usertype and
	 * userhead here, and BaseUiListener also stores the QQ token fields.
	 */
	private SharedPreferences preferences;
	private String target = "";// 目标页面
	private ProgressDialog pd;
	private ImageView weixinlogin;
	private ImageView sinalogin;
	private ImageView mobilelogin;
	private ImageView qqlogin;
	/**
	 * "1" means the chooser layout is shown; QQ failure handlers read it to decide between
	 * re-enabling the QQ button and finishing.
	 */
	private String layoutshow;
	private Intent intent;
	public static final String APP_ID = MyConstants.Config.APP_ID;
	private IWXAPI api;
	private UserInfo mInfo;
	private Bundle savedInstanceState;
	private IWeiboShareAPI mWeiboShareAPI = null;

	/**
	 * Both the "layoutshow" and "act" extras must be present, since equals is called on them
	 * directly; a missing extra throws NullPointerException.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_userlogin);
		context = this;
		preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		intent = getIntent();
		act = intent.getStringExtra("act");
		layoutshow = intent.getStringExtra("layoutshow");
		// Only the chooser path wires up the views; on the direct path none of the ImageView
		// fields are assigned.
		if (layoutshow.equals("1")) {
			setTheme(R.style.MyDialog);
			findviewbyid();
		} else {
			// Checks are independent ifs, so an unknown act value starts no login and leaves the
			// activity open on the bare layout.
			if (act.equals("weixin")) {
				weixinlogin();
			}
			if (act.equals("qq")) {
				qqlogin();
			}
			if (act.equals("sina")) {
				sinalogin();
			}
		}
	}

	/**
	 * Binds the four provider buttons and the back button; only called on the chooser path.
	 */
	private void findviewbyid() {
		backbutton = (ImageView) findViewById(R.id.back);
		backbutton.setOnClickListener(backlistener);
		sinalogin = (ImageView) findViewById(R.id.mlogin_sina);
		sinalogin.setOnClickListener(sinaloginlistener);
		qqlogin = (ImageView) findViewById(R.id.mlogin_qq);
		qqlogin.setOnClickListener(qqloginlistener);
		weixinlogin = (ImageView) findViewById(R.id.mlogin_wx);
		weixinlogin.setOnClickListener(weixinlistener);
		mobilelogin = (ImageView) findViewById(R.id.mlogin_mobile);
		// Mobile login is handed to another activity, and this one finishes so it does not remain
		// underneath.
		mobilelogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(UserLogin.this, Mobile_Login_Activity.class);
				UserLogin.this.startActivity(i);
				UserLogin.this.finish();
			}
		});
	}

	// 微信登录点击事件
	private OnClickListener weixinlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			weixinlogin();
		}
	};

	// 微信登录
	private void weixinlogin() {
		// 通过WXAPIFactory工厂，获取IWXApI的实例
		api = WXAPIFactory.createWXAPI(context, APP_ID);
		// 将应用的appid注册到微信
		api.registerApp(APP_ID);
		// The SendAuth request asks for the snsapi_userinfo scope with a fixed state string; the
		// activity finishes right after sending, so nothing here waits for the WeChat reply.
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_app";
		api.sendReq(req);
		finish();
	}

	/**
	 * Nickname shown in the username dialog after cleanup; kept as a field so it can be read
	 * outside shownamedialog.
	 */
	String inputnicheng = "";

	// 调用外部登录接口
	private void exrlogin(final String key, final String nicheng,
			final String from, final String userhead) {
		// Back dismisses only the spinner; the request keeps running, and its callback calls
		// dismiss again when it returns.
		pd = ProgressDialog.show(context, "", "请稍后...");
		pd.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});
		// key and from are appended without URL encoding, so both must already be URL-safe.
		String loginurl = MyConstants.Config.appc
				+ "index.php?m=member&c=index&a=exrlogin&app=1&from="
				+ from + "&key=" + key;
		fh.get(loginurl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				String str = t.toString();
				try {
					JSONObject datajson = new JSONObject(str);
					// A uid other than "0" means the third-party key is already bound to an
					// account; "0" means a new user who must first choose a username.
					if (!datajson.getString("uid").equals("0")) {
						pd.dismiss();
						Toast.makeText(context,
								context.getString(R.string.loginsuccess), Toast.LENGTH_LONG)
								.show();
						preferences = getSharedPreferences("userinfo",
								Context.MODE_PRIVATE);
						Editor edit = preferences.edit();
						edit.putString("uid", datajson.getString("uid"));
						edit.putString("username",
								datajson.getString("username"));
						edit.putString("usertype", from);
						// touxiang "0" keeps the provider's avatar URL; otherwise the server
						// avatar path is built from the uid, e.g. uid 123 gives appc +
						// "uploadfile/avatar/123.jpg".
						if (datajson.getString("touxiang").equals("0")) {
							edit.putString("userhead", userhead);
							edit.commit();
						} else {
							String s = MyConstants.Config.appc
									+ "uploadfile/avatar/"
									+ datajson.getString("uid") + ".jpg";
							edit.putString("userhead", s);
							edit.commit();
						}
						finish();
					} else {
						pd.dismiss();
						shownamedialog(key, nicheng, from, userhead);
					}
				} catch (JSONException e) {
					// Unparsable JSON or a missing uid, username or touxiang key lands here; the
					// activity stays open after the failure toast.
					pd.dismiss();
					Toast.makeText(UserLogin.this,
							context.getString(R.string.loginfail), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows the username dialog prefilled with the cleaned nickname; confirm retries until the
	 * server accepts a free name, cancel only closes the dialog.
	 */
	@SuppressLint("HandlerLeak")
	private void shownamedialog(final String mykey, String mynicheng,
			final String myfrom, final String myuserhead) {
		uc = new userconfirm(this, R.style.MytextDialog);
		uc.setCanceledOnTouchOutside(false);
		uc.getWindow().setGravity(Gravity.CENTER);
		uc.show();
		loginname = (EditText) uc.findViewById(R.id.loginname);
		inputnicheng = mynicheng;
		// Strips literal "%20", one specific character and plain spaces from the nickname, e.g.
		// "Tom%20Lee" becomes "TomLee".
		inputnicheng = inputnicheng.replace("%20", "");
		inputnicheng = inputnicheng.replace("\ue52c", "");
		inputnicheng = inputnicheng.replace(" ", "");
		loginname.setText(inputnicheng);
		tishi = (TextView) uc.findViewById(R.id.tishi);
		confirm = (Button) uc.findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty name is rejected locally with a red hint and never reaches the server.
				if (loginname.getText().toString().equals("")) {
					tishi.setTextColor(Color.RED);
					tishi.setText("用户名请不要为空~");
				} else {
					tishi.setText("第一次登陆，您可以修改您的昵称作为悦城客户端的用户名，请不要包含特殊字符");
					pd = ProgressDialog.show(UserLogin.this, "", "请稍后...");
					pd.setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								pd.dismiss();
							}
							return false;
						}
					});
					final String un = loginname.getText().toString();
					// Only the username and avatar URL are Uri-encoded, since they may hold spaces
					// or non-ASCII text; from and key go in unchanged.
					String confirmurl = MyConstants.Config.appc
							+ "index.php?m=member&c=index&a=exrusernametest&app=1&type=android&from="
							+ myfrom + "&key=" + mykey + "&username=" + Uri.encode(un)
							+ "&userhead=" + Uri.encode(myuserhead);
					// Set before the request so Chinese usernames are read in utf-8; the setting
					// persists on the shared fh.
					fh.configCharset("utf-8");
					fh.get(confirmurl, new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							String str = t.toString();
							try {
								JSONObject datajson = new JSONObject(str);
								// Same success handling as exrlogin: a non-"0" uid means the name
								// was accepted and the account created, so the session is saved
								// and the activity finishes.
								if (!datajson.getString("uid").equals("0")) {
									pd.dismiss();
									Toast.makeText(UserLogin.this,
											context.getString(R.string.loginsuccess),
											Toast.LENGTH_LONG).show();
									preferences = getSharedPreferences(
											"userinfo", Context.MODE_PRIVATE);
									Editor edit = preferences.edit();
									edit.putString("uid",
											datajson.getString("uid"));
									edit.putString("username",
											datajson.getString("username"));
									edit.putString("usertype", myfrom);
									if (datajson.getString("touxiang").equals(
											"0")) {
										edit.putString("userhead", myuserhead);
										edit.commit();
									} else {
										String s = MyConstants.Config.appc
												+ "uploadfile/avatar/"
												+ datajson.getString("uid")
												+ ".jpg";
										edit.putString("userhead", s);
										edit.commit();
									}
									finish();
								} else {
									// uid "0" here means the name is taken; the dialog stays open
									// so the user can edit and confirm again.
									pd.dismiss();
									tishi.setTextColor(Color.RED);
									tishi.setText("用户名已占用，赶紧改一个吧~");
								}
							} catch (JSONException e) {
								pd.dismiss();
								Toast.makeText(UserLogin.this,
										context.getString(R.string.loginfail),
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
		// Cancel closes only the dialog; the activity and its layout stay open.
		cancel = (Button) uc.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uc.dismiss();
			}
		});
	}

	// 调用QQ登录接口
	private void qqlogin() {
		// The Tencent instance lives in a shared static field so initOpenidAndToken and
		// updateUserInfo can reach it later; requests the "all" scope.
		MyConstants.Config.mTencent = Tencent.createInstance(
				MyConstants.Config.mAppid, context.getApplicationContext());
		MyConstants.Config.mTencent.login(this, "all", qqListener);
	}

	/**
	 * BaseUiListener.onComplete saves the token fields first, then calls doComplete, which sets
	 * the token on the Tencent instance and fetches the profile.
	 */
	IUiListener qqListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
			updateUserInfo();
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(UserLogin.this, "操作失败", Toast.LENGTH_LONG).show();
			// On the chooser path the QQ button was disabled on click, so it is re-enabled for
			// another try; on the direct path there is nothing to return to, so the activity
			// finishes.
			if (layoutshow.equals("1")) {
				qqlogin.setClickable(true);
			} else {
				finish();
			}
			super.onError(e);
		}

		@Override
		public void onCancel() {
			Toast.makeText(UserLogin.this, "操作失败", Toast.LENGTH_LONG).show();
			if (layoutshow.equals("1")) {
				qqlogin.setClickable(true);
			} else {
				finish();
			}
			super.onCancel();
		}
	};

	/**
	 * Receives the QQ profile from updateUserInfo's listener as message 0 and feeds exrlogin on
	 * the thread that created this Handler.
	 */
	@SuppressLint("HandlerLeak")
	Handler qqLoginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject response = (JSONObject) msg.obj;
				try {
					// The id passed as key is cut from the avatar URL by getopenid, not taken from
					// the openid field; the same URL also serves as the avatar.
					exrlogin(getopenid(response.getString("figureurl_qq_1")),
							response.getString("nickname"), "qq",
							response.getString("figureurl_qq_1"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// 更新用户信息
	private void updateUserInfo() {
		// When no valid session exists nothing happens: no toast, no finish, and the QQ button
		// stays disabled.
		if (MyConstants.Config.mTencent != null
				&& MyConstants.Config.mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
					Toast.makeText(UserLogin.this, "操作失败", Toast.LENGTH_LONG)
							.show();
					if (layoutshow.equals("1")) {
						qqlogin.setClickable(true);
					} else {
						finish();
					}
				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					qqLoginHandler.sendMessage(msg);
				}

				@Override
				public void onCancel() {
					Toast.makeText(UserLogin.this, "操作取消", Toast.LENGTH_LONG)
							.show();
					if (layoutshow.equals("1")) {
						qqlogin.setClickable(true);
					} else {
						finish();
					}
				}
			};
			// UserInfo reads the token and openid set by initOpenidAndToken, so that call has to
			// come first.
			mInfo = new UserInfo(this, MyConstants.Config.mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}

	// 获取用户的头像地址，从而获取用户的id
	private String getopenid(String str) {
		return str.split("/")[5];
	}

	/**
	 * Copies the QQ token, expiry and openid onto the shared Tencent instance; any exception,
	 * including a missing key, is swallowed and leaves the instance unchanged.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			// All three values must be non-empty; a partial set is not applied at all.
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				MyConstants.Config.mTencent.setAccessToken(token, expires);
				MyConstants.Config.mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	// qq登录点击事件
	private OnClickListener qqloginlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabled until a QQ failure or cancel handler re-enables it, so repeated taps do not
			// start parallel logins.
			qqlogin.setClickable(false);
			qqlogin();
		}
	};
	// 新浪登录点击事件
	private OnClickListener sinaloginlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			sinalogin();
		}
	};
	// 新浪权限认证
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;
	// 用户授权时，SSO 验证需要预先定义的参数
	private WeiboAuth mWeiboAuth;
	// 用户授权时，新浪服务器用户信息
	private UsersAPI mUsersAPI;
	// 定义回调对象
	private RequestListener mListener;

	// 获取新浪用户信息的处理器
	@SuppressLint("HandlerLeak")
	Handler sinaLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try {
					JSONObject response = new JSONObject(msg.obj.toString());
					exrlogin(response.getString("idstr"),
							response.getString("name"), "sina",
							response.getString("profile_image_url"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// 新浪登录
	private void sinalogin() {
		// WeiboAuth carries the app key, redirect URL and requested scope list that the SSO
		// handler uses for authorization.
		mWeiboAuth = new WeiboAuth(UserLogin.this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(UserLogin.this,
				"YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp();
		// When the Weibo app is missing, cancelling the download prompt closes this activity.
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
				@Override
				public void onCancel() {
					Toast.makeText(UserLogin.this, "取消下载", Toast.LENGTH_SHORT)
							.show();
					finish();
				}
			});
		}

		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), (IWeiboHandler.Response) this);
		}
		// authorize reports to AuthListener; its result arrives through onActivityResult, which
		// forwards it to mSsoHandler.
		mSsoHandler = new SsoHandler(UserLogin.this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
		// AuthListener.onComplete passes mListener to mUsersAPI.show, so this assignment must
		// happen before any authorization completes.
		mListener = new RequestListener() {
			@Override
			public void onComplete(String response) {
				Message msg = new Message();
				msg.obj = response;
				msg.what = 0;
				sinaLoginHandler.sendMessage(msg);
			}

			@Override
			public void onWeiboException(WeiboException arg0) {
			}
		};
	}

	/**
	 * Turns a Weibo authorization bundle into a token, saves it and requests the user profile,
	 * whose reply travels through mListener and sinaLoginHandler to exrlogin.
	 */
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				updateTokenView(false);
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(UserLogin.this,
						mAccessToken);
				// 获取新浪用户信息
				mUsersAPI = new UsersAPI(mAccessToken);
				// The token's uid is parsed as a long; a non-numeric uid throws
				// NumberFormatException.
				long uid = Long.parseLong(mAccessToken.getUid());
				mUsersAPI.show(uid, mListener);
				Toast.makeText(UserLogin.this, "授权成功",
						Toast.LENGTH_SHORT).show();
			} else {
				// On an invalid token the returned code, if any, is appended to the failure toast;
				// the activity stays open.
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(UserLogin.this, message, Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(UserLogin.this, "取消授权", Toast.LENGTH_LONG).show();
			finish();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// An auth exception only shows a toast and does not finish the activity, unlike
			// onCancel.
			Toast.makeText(
					UserLogin.this,
					"Auth exception : " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request code 10100 with result 10101 goes to the QQ listener, and 10102 with 10101 refreshes
	 * QQ user info; every result is also forwarded to the Weibo SSO handler once a Weibo login has
	 * started.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10100) {
			if (resultCode == 10101) {
				Tencent.handleResultData(data, qqListener);
			}
		} else if (requestCode == 10102) {
			if (resultCode == 10101) {
				updateUserInfo();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Formats the token expiry, in milliseconds, as yyyy/MM/dd HH:mm:ss and fills it with the
	 * token into the string resource; hasExisted true adds the existed-token text on a line before
	 * it.
	 */
	private void updateTokenView(boolean hasExisted) {
		String date = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
				.format(new java.util.Date(mAccessToken.getExpiresTime()));
		String format = getString(R.string.weibosdk_demo_token_to_string_format_1);
		String message = String.format(format, mAccessToken.getToken(), date);
		if (hasExisted) {
			message = getString(R.string.weibosdk_demo_token_has_existed) + "\n"
					+ message;
		}
	}

	/**
	 * StatService.onResume and onPause are called as a pair so page time is counted for this
	 * screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Shared QQ callback: it checks the response, saves the token fields to preferences and then
	 * calls doComplete, which subclasses override.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			// A null or empty JSON response shows a failure dialog and returns early, so
			// doComplete never runs.
			if (null == response) {
				Util.showResultDialog(UserLogin.this, "返回为空", "登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Util.showResultDialog(UserLogin.this, "返回为空", "登录失败");
				return;
			}
			Editor edit = preferences.edit();
			try {
				edit.putString("openid", jsonResponse.getString("openid"));
				edit.putString("access_token", jsonResponse.getString("access_token"));
				// Stores the absolute expiry in milliseconds: now plus seconds times 1000, e.g.
				// "7776000" adds 7776000000; the sum is computed as a long before "" turns it into
				// a string.
				edit.putString(
						"expires_in",
						System.currentTimeMillis()
								+ Long.parseLong(jsonResponse.getString("expires_in"))
								* 1000 + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Commits even after a JSONException, so fields put before the failing key are still
			// saved, and doComplete still runs.
			edit.commit();
			doComplete((JSONObject) response);
		}

		/**
		 * Empty by default; qqListener overrides it to continue the login.
		 */
		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Util.toastMessage(UserLogin.this, "onError: " + e.errorDetail);
			Util.dismissDialog();
		}

		@Override
		public void onCancel() {
			Util.toastMessage(UserLogin.this, "onCancel: ");
			Util.dismissDialog();
		}
	}

	// 回退
	private OnClickListener backlistener = new OnClickListener() {
		// Closes the chooser without logging in.
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
