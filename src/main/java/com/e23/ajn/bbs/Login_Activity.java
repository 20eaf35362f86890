/*
 * Signs a user into the forum app with a WeChat, QQ or Weibo account, or hands off to phone login
 * or forum registration. onCreate either shows the chooser layout or, when it is skipped, starts
 * the provider named by the "act" extra at once. QQ and Weibo results arrive in SDK listeners and
 * are posted through Handlers to exrlogin with a provider key, nickname and avatar URL. exrlogin
 * asks the server for a linked account; if there is none, shownamedialog lets the user choose a
 * username. On success the uid, username, provider and avatar are written to the "userinfo"
 * preferences, and goon resumes the caller's pending action before the activity finishes.
 */
package com.e23.ajn.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.sina.AccessTokenKeeper;
import com.e23.ajn.ssp.PublishedActivity;
import com.e23.ajn.sina.UsersAPI;
import com.e23.ajn.utils.Util;
import com.e23.ajn.utils.userconfirm;
import com.sina.weibo.sdk.api.share.BaseResponse;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_Activity extends Activity implements IWeiboHandler.Response {
	private Context context;
	private SharedPreferences preferences;
	private Intent intent;
	/**
	 * Provider to start when the chooser layout is skipped; only "weixin", "qq" and "sina" start
	 * anything.
	 */
	private String act;
	/**
	 * Pending action from the caller. A non-null value forces the chooser layout, and goon replays
	 * it after login.
	 */
	private String action;
	/**
	 * "1" shows the chooser layout even when no action was passed.
	 */
	private String layoutshow;
	
	private ImageView mobilelogin;

	private ImageView backbutton;

	/**
	 * One HTTP client instance serves both the account lookup and the username request.
	 */
	FinalHttp fh = new FinalHttp();

	private ImageView sinalogin;
	private ImageView qqlogin;
	private ImageView weixinlogin;

	/**
	 * Kept so sinalogin can tell whether the activity is being recreated.
	 */
	private Bundle savedInstanceState;

	/**
	 * Created on each WeChat attempt. The activity finishes right after sending the request, so
	 * the authorization result is not handled here.
	 */
	private IWXAPI api;

	public static final String APP_ID = MyConstants.Config.APP_ID;// 微信分享APPKEY

	private ProgressDialog pd;

	private userconfirm uc;
	private EditText loginname;
	private TextView tishi;

	private Button confirm;

	private Button cancel;

	private IWeiboShareAPI mWeiboShareAPI = null;

	// onclick listener
	private View.OnClickListener weixinlistener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			weixinlogin();
		}
	};

	// -------------------------QQ登陆--------------------
	private View.OnClickListener qqloginlistener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			qqlogin();

		}
	};

	private UserInfo mInfo;

	private String target = "";

	/**
	 * Set by AuthListener from the SSO result and read by updateTokenView.
	 */
	private Oauth2AccessToken mAccessToken;

	private SsoHandler mSsoHandler;

	private UsersAPI mUsersAPI;

	private WeiboAuth mWeiboAuth;
	
	/**
	 * Provider nickname after cleanup, used to prefill the username field.
	 */
	String inputnicheng = "";

	/**
	 * QQ授权IUIListener
	 * 
	 */
	IUiListener qqListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			// BaseUiListener.onComplete has already saved the token to preferences. Setting it on
			// the shared Tencent instance lets the session check in updateUserInfo pass, so the
			// profile fetch runs.
			initOpenidAndToken(values);
			updateUserInfo();
		}
	};

	// QQ登录异步回调
	Handler qqLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 is posted by the updateUserInfo listener, and obj is the QQ profile JSON.
			if (msg.what == 0) {
				JSONObject response = (JSONObject) msg.obj;

				try {
					System.out.println(response.toString());
					// The QQ key is taken from the avatar URL through getopenid, and the same URL
					// is passed on as the fallback avatar.
					exrlogin(getopenid(response.getString("figureurl_qq_1")),
							response.getString("nickname"), "qq",
							response.getString("figureurl_qq_1"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// -------------------------sina登陆--------------------
	private View.OnClickListener sinaloginlistener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			sinalogin();

		}
	};
	Handler sinaLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				JSONObject datajson;
				try {
					// obj is the raw users/show response string. idstr becomes the key, and
					// profile_image_url the fallback avatar.
					datajson = new JSONObject(msg.obj.toString());
					exrlogin(datajson.getString("idstr"),
							datajson.getString("name"), "sina",
							datajson.getString("profile_image_url"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	};
	/**
	 * Moves the users/show result to sinaLoginHandler. After an exception no message is posted, so
	 * the login goes no further and the activity stays open.
	 */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			Intent intent = new Intent();
			android.os.Message msg = new android.os.Message();
			msg.obj = response;
			msg.what = 0;
			sinaLoginHandler.sendMessage(msg);
		}

		@Override
		public void onWeiboException(WeiboException arg0) {
		}
	};

	private View.OnClickListener backlistener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Login_Activity.this.finish();
		}
	};

	/**
	 * Receives the Weibo SSO result. onActivityResult forwards it through authorizeCallBack.
	 */
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// A valid token is saved and then used to fetch the user's profile by the numeric uid
			// in the token.
			if (mAccessToken.isSessionValid()) {
				updateTokenView(false);
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(Login_Activity.this,
						mAccessToken);
				mUsersAPI = new UsersAPI(mAccessToken);
				long uid = Long.parseLong(mAccessToken.getUid());
				mUsersAPI.show(uid, mListener);
				Toast.makeText(Login_Activity.this, "授权成功", Toast.LENGTH_SHORT)
						.show();
			} else {
				// 以下几种情况，您会收到 Code：
				// 1. 当您未在平台上注册的应用程序的包名与签名时；
				// 2. 当您注册的应用程序包名与签名不正确时；
				// 3. 当您在平台上注册的包名和签名与您当前测试的应用的包名和签名不匹配时。
				String code = values.getString("code");
				String message = "授权失败";
				// The code returned by the platform is added to the toast only when one was
				// returned.
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(Login_Activity.this, message,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(Login_Activity.this, "取消授权",
					Toast.LENGTH_LONG).show();
			// Cancelling closes the activity, because nothing else is shown when a provider was
			// started directly.
			finish();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Login_Activity.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		context = this;
		preferences = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		intent = getIntent();
		
		act = intent.getStringExtra("act");
		layoutshow = intent.getStringExtra("layoutshow");
		action = intent.getStringExtra("action");
		
		// The chooser appears when the caller passes an action or layoutshow "1". Otherwise
		// layoutshow must be present, and act must name a provider, or nothing starts.
		if(action!=null||layoutshow.equals("1"))
		{
			// The theme and the no-title feature must be set before setContentView, or Android
			// rejects the window feature.
			setTheme(R.style.LoginTheme);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.login_main);
			findviewbyid();
		}else
		{
			if (act.equals("weixin"))
				weixinlogin();
			if (act.equals("qq"))
				qqlogin();
			if (act.equals("sina"))
				sinalogin();
		}
	}

	private void findviewbyid() {
		backbutton = (ImageView) this.findViewById(R.id.backbutton);
		backbutton.setOnClickListener(backlistener);
		// 第三方登陆
		sinalogin = (ImageView) this.findViewById(R.id.dialog_sinalogin);
		sinalogin.setOnClickListener(sinaloginlistener);
		qqlogin = (ImageView) this.findViewById(R.id.dialog_qqlogin);
		qqlogin.setOnClickListener(qqloginlistener);
		weixinlogin = (ImageView) this.findViewById(R.id.dialog_weixinlogin);
		weixinlogin.setOnClickListener(weixinlistener);
		mobilelogin=(ImageView)this.findViewById(R.id.mobilelogin);
		mobilelogin.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Copying the caller's intent carries its extras (action, tid, fid) on to the next
				// screen. FORWARD_RESULT passes any result back to the original caller, and finish
				// removes this screen from the stack.
				Intent i=new Intent(intent);
				i.setClass(Login_Activity.this, Mobile_Login_Activity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(i);
				finish();
			}
		});
		// 论坛注册，注册后继续原来的操作
		findViewById(R.id.bbsreg).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(intent);
				i.setClass(Login_Activity.this, BbsReg_Activity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(i);
				finish();
			}
		});
	}

	// 登录后继续原来的操作（同BbsReg_Activity），手机号登录也用
	static void goon(Activity a, Intent from, String uid) {
		// With no pending action there is nothing to resume, and the caller gets no result.
		String action = from.getStringExtra("action");
		if (action == null)
			return;
		Intent i = new Intent();
		// Each branch opens the screen for the interrupted action. Only "pc" returns a result, and
		// the caller receives it when the activity finishes.
		if (action.equals("huitie")) {
			i.setClass(a, Reply_Activity.class);
			i.putExtra("tid", from.getStringExtra("tid"));
			a.startActivity(i);
		}
		if (action.equals("fatie") || action.equals("cdzfatie")) {
			i.setClass(a, FatieActivity.class);
			i.putExtra("fid", from.getStringExtra("fid"));
			a.startActivity(i);
		}
		if (action.equals("ssp")) {
			i.setClass(a, PublishedActivity.class);
			a.startActivity(i);
		}
		if (action.equals("pc")) {
			// Fragment_Pc以requestCode 4等待uid
			a.setResult(RESULT_OK, i.putExtra("uid", uid));
		}
	}

	// ----------------------微信登陆---------------
	// 微信登陆
	private void weixinlogin() {
		api = WXAPIFactory.createWXAPI(context, Login_Activity.APP_ID);
		api.registerApp(Login_Activity.APP_ID);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_e23";
		api.sendReq(req);
		// Finishing right away means the WeChat response must be handled outside this activity.
		Login_Activity.this.finish();
	}

	// 整合登陆接口
	private void exrlogin(String key, String nicheng, final String from,
			final String userhead) {
		// Back dismisses only the dialog; the request keeps running, and its callback may still
		// save the login and finish.
		pd = ProgressDialog.show(context, "", "请稍后...");
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int i,
					KeyEvent keyEvent) {
				if (i == KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});
		// The server looks up an existing account by provider name and provider key.
		String loginurl = MyConstants.Config.appc
				+ "index.php?m=member&c=index&a=exrlogin&app=1&from=" + from
				+ "&key=" + key;
		fh.get(loginurl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				String str = t.toString();
				JSONObject datajson;
				try {
					datajson = new JSONObject(str);
					// uid "0" means no account is linked yet, so the user must choose a username
					// first.
					if (!datajson.getString("uid").equals("0")) {
						pd.dismiss();
						Toast.makeText(context, context.getString(R.string.RegisterFinished), Toast.LENGTH_LONG)
								.show();
						preferences = getSharedPreferences("userinfo",
								Context.MODE_PRIVATE);
						Editor edit = preferences.edit();
						edit.putString("uid", datajson.getString("uid"));
						edit.putString("username",
								datajson.getString("username"));
						edit.putString("usertype", from);
						// touxiang "0" keeps the provider's avatar URL. Otherwise the server
						// avatar path is built from the uid, for example uid "123" gives appc +
						// "uploadfile/avatar/123.jpg".
						if (datajson.getString("touxiang").equals("0")) {
							edit.putString("userhead", userhead);
							edit.commit();
						} else {
							String touxiang = MyConstants.Config.appc
									+ "uploadfile/avatar/"
									+ datajson.getString("uid") + ".jpg";
							edit.putString("userhead", touxiang);
							edit.commit();
						}
						// goon runs before finish so that a "pc" result is set before it is
						// delivered.
						goon(Login_Activity.this, intent, datajson.getString("uid"));
						finish();
					} else {
						// 弹出对话框设置用户名
						pd.dismiss();
						shownamedialog(key, nicheng, from, userhead);
					}

				} catch (JSONException e) {
					// A malformed response or a missing field ends up here and reports a failed
					// login.
					pd.dismiss();
					Toast.makeText(Login_Activity.this, context.getString(R.string.loginFaild),
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

			}
		});
	}

	// userconfirm
	private void shownamedialog(final String mykey, final String mynicheng,
			final String myfrom, final String myuserhead) {
		// Shows the username dialog for a first login. The key, provider and avatar are carried
		// over for the registration request.
		uc = new userconfirm(this, R.style.customerDialog);
		uc.setCanceledOnTouchOutside(false);// 对话框以外的地方触摸率不起作用
		Window w = uc.getWindow();
		w.setGravity(Gravity.CENTER);
		uc.show();
		loginname = (EditText) uc.findViewById(R.id.loginname);
		// Removes "%20", spaces and one specific character from the nickname before prefilling.
		// For example, "Tom%20 Lee" becomes "TomLee".
		inputnicheng = mynicheng;
		inputnicheng = inputnicheng.replace("%20", "");
		inputnicheng = inputnicheng.replace("\ue52c", "");
		inputnicheng = inputnicheng.replace(" ", "");
		loginname.setText(inputnicheng);
		tishi = (TextView) uc.findViewById(R.id.tishi);
		confirm = (Button) uc.findViewById(R.id.confirm);
		confirm.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An empty name is rejected locally, without a request.
				if (loginname.getText().toString().equals("")) {
					tishi.setTextColor(Color.RED);
					tishi.setText("用户名请不要为空~");
				} else {
					tishi.setText("第一次登陆，您可以修改您的昵称作为爱济南客户端的用户名，请不要包含特殊字符");
					pd = ProgressDialog.show(Login_Activity.this, "", "请稍后...");
					pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialogInterface,
								int i, KeyEvent keyEvent) {
							if (i == KeyEvent.KEYCODE_BACK) {
								pd.dismiss();
							}
							return false;
						}
					});
					String un = loginname.getText().toString();// 用户名
					try {
						// The username is percent-encoded for the query string, so "a&b" is sent
						// as "a%26b". If encoding fails, the raw text is sent.
						un = URLEncoder.encode(un, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					String confirmurl = MyConstants.Config.appc
							+ "index.php?m=member&c=index&a=exrusernametest&app=1&from="
							+ myfrom + "&key=" + mykey + "&username=" + un
							+ "&userhead=" + myuserhead;
					fh.configCharset("utf-8");
					fh.get(confirmurl, new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							String str = t.toString();
							JSONObject datajson;
							try {
								datajson = new JSONObject(str);
								// Same rule as exrlogin: a non-zero uid means the account was
								// created. "0" means the name is taken, and the dialog stays open
								// for another try.
								if (!datajson.getString("uid").equals("0")) {
									pd.dismiss();
									Toast.makeText(Login_Activity.this,
											context.getString(R.string.RegisterFinished),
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
										String touxiang = MyConstants.Config.appc
												+ "uploadfile/avatar/"
												+ datajson.getString("uid")
												+ ".jpg";
										edit.putString("userhead", touxiang);
										edit.commit();
									}
									goon(Login_Activity.this, intent, datajson.getString("uid"));
									finish();
								} else {
									pd.dismiss();
									tishi.setTextColor(Color.RED);
									tishi.setText("用户名已占用，赶紧改一个吧~");
								}
							} catch (JSONException e) {
								pd.dismiss();
								Toast.makeText(Login_Activity.this,
										context.getString(R.string.loginFaild),
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}

						}
					});
				}
			}
		});
		cancel = (Button) uc.findViewById(R.id.cancel);
		cancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Closes only the dialog; the login activity stays open.
				uc.dismiss();
			}
		});
	}

	// QQ登陆
	private void qqlogin() {
		// The Tencent instance lives in MyConstants.Config and is created only once, then reused.
		if (MyConstants.Config.mTencent == null)
			MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid, getApplicationContext());
		if (!MyConstants.Config.mTencent.isSessionValid()) {
			// With no valid session, the SDK login flow runs and reports to qqListener.
			MyConstants.Config.mTencent.login(this, "all", qqListener);
		} else {
			// 授权仍有效：直接取用户信息登录
			updateUserInfo();
		}
	}

	/**
	 * 用户自己的信息、使用SDK提供的方法——拉取当前用户信息
	 */
	private void updateUserInfo() {
		// Does nothing unless a valid QQ session exists.
		if (MyConstants.Config.mTencent != null
				&& MyConstants.Config.mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					android.os.Message msg = new android.os.Message();
					msg.obj = response;
					msg.what = 0;
					qqLoginHandler.sendMessage(msg);
				}

				@Override
				public void onCancel() {
				}
			};
			mInfo = new UserInfo(this,
					MyConstants.Config.mTencent.getQQToken());
			// Only a successful profile fetch continues the login. Errors and cancellation end it
			// without a message.
			mInfo.getUserInfo(listener);

		}
	}

	private String getopenid(String str) {

		String[] segments = str.split("/");
		return segments[5];
	}

	/**
	 * All three values must be non-empty before they are applied. A missing key throws inside the
	 * try, and the shared Tencent instance is left unchanged.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				MyConstants.Config.mTencent.setAccessToken(token, expires);
				MyConstants.Config.mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	// sina 登陆
	private void sinalogin() {
		// Sets the app key, redirect URL and requested scopes used for Weibo authorization.
		mWeiboAuth = new WeiboAuth(Login_Activity.this, "YOUR_SINA_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,
				"YOUR_SINA_APP_KEY");
		mWeiboShareAPI.registerApp();
		// When the Weibo app is not installed, a download listener is registered, and cancelling
		// the download closes the activity.
		if (mWeiboShareAPI.isWeiboAppInstalled()) {
		} else {
			mWeiboShareAPI
					.registerWeiboDownloadListener(new IWeiboDownloadListener() {
						@Override
						public void onCancel() {
							Toast.makeText(Login_Activity.this, "取消下载",
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
		}
		// Only a recreated activity passes its intent to handleWeiboResponse.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(this.getIntent(),
					Login_Activity.this);
		}
		// Starts SSO authorization. Its result comes back through onActivityResult into
		// AuthListener.
		mSsoHandler = new SsoHandler(Login_Activity.this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}

	// 微博客户端的分享结果：登录页不分享，无需处理
	@Override
	public void onResponse(BaseResponse baseResp) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		// 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
		if (mSsoHandler != null) {
			// Without this forwarding the SSO result never reaches AuthListener.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 显示当前 Token 信息。
	 * 
	 * @param hasExisted
	 *            配置文件中是否已存在 token 信息并且合法
	 */
	private void updateTokenView(boolean hasExisted) {
		// Formats the expiry time in milliseconds as "yyyy/MM/dd HH:mm:ss" and combines it with
		// the token through the resource format string.
		String date = new java.text.SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss")
				.format(new java.util.Date(mAccessToken.getExpiresTime()));
		String format = getString(R.string.weibosdk_demo_token_to_string_format_2);
		String message = String.format(format, mAccessToken.getToken(), date);
		if (hasExisted) {
			message = getString(R.string.weibosdk_demo_token_has_existed)
					+ "\n" + message;
		}
	}

	/**
	 * Base QQ listener: it checks and saves the login response, then calls doComplete, which
	 * qqListener overrides.
	 */
	private class BaseUiListener implements IUiListener {

		public void onComplete(Object response) {
			// A null or empty response shows a failure dialog and stops before doComplete.
			if (null == response) {
				Util.showResultDialog(Login_Activity.this, "返回为空", "登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Util.showResultDialog(Login_Activity.this, "返回为空", "登录失败");
				return;
			}
			Editor edit = preferences.edit();
			JSONObject jo = (JSONObject) response;
			try {
				edit.putString("openid", jo.getString("openid"));
				edit.putString("access_token", jo.getString("access_token"));
				// Stores an absolute expiry. The seconds from expires_in are turned into
				// milliseconds and added to now, so "7776000" at time T is stored as T +
				// 7776000000.
				edit.putString(
						"expires_in",
						String.valueOf(System.currentTimeMillis() + Long
								.parseLong(jo.getString("expires_in")) * 1000));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Commits even if parsing failed, so only the values put before the exception are
			// saved.
			edit.commit();

			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

		public void onError(UiError e) {
			// Shows the SDK's error detail and dismisses the Util dialog.
			Util.toastMessage(Login_Activity.this, "onError: " + e.errorDetail);
			Util.dismissDialog();
		}

		public void onCancel() {
			Util.toastMessage(Login_Activity.this, "onCancel: ");
			Util.dismissDialog();
		}
	}

}
