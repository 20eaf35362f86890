/*
 * Shows a web page whose address, title, description and thumbnail arrive as Intent extras, with a
 * progress dialog, a tap-to-retry error layout and a page text size kept under "textsize" in the
 * "appset" preferences. The share button opens a dialog with four targets; each one settles the
 * thumbnail URL, downloadpic fetches that image once into the album folder, and doshare posts the
 * page through Sina Weibo, Tencent Weibo or a WeChat chat or moments. The field pd is a single
 * progress dialog that page loading, the share taps, the download callbacks and doshare all show
 * or dismiss. When a Weibo token has expired, doshare only starts authorization, and the listeners
 * store the new token, so the user has to tap share again.
 */
package com.e23.ajn.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.AccessTokenKeeper;
import com.e23.ajn.MyConstants.Config;
import com.e23.ajn.R;
import com.e23.ajn.qq.BaseUIListener;
import com.e23.ajn.sina.StatusesAPI;
import com.e23.ajn.utils.ChangeTextsizeDialog;
import com.e23.ajn.utils.Fx_Dialog;
import com.e23.ajn.utils.PictureUtil;
import com.e23.ajn.utils.Util;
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
import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.open.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.Random;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打开外部url
 *
 */
public class Outurl_Activity extends Activity implements Drawable.Callback, IWeiboHandler.Response {

	/**
	 * The activity itself, kept so that anonymous listeners can show toasts and read string
	 * resources without qualifying this.
	 */
	private Context context;

	final int RIGHT = 0;
	final int LEFT = 1;
	/**
	 * WeChat application id, passed both to createWXAPI and to registerApp before every WeChat
	 * share.
	 */
	public static final String APP_ID = Config.APP_ID;
	private IWXAPI api;

	/**
	 * "userinfo" holds the QQ openid, access_token and expires_in, which is stored as an absolute
	 * expiry time in milliseconds; "appset" holds the text size.
	 */
	private SharedPreferences preferences, tspreferences;

	/**
	 * Kept so that dosinaauth can tell whether the activity was recreated and a Weibo client
	 * response has to be handled.
	 */
	private Bundle savedInstanceState;

	/**
	 * url is both loaded and shared, and description becomes the WeChat message body; share texts
	 * take the live page title from the WebView, not title.
	 */
	private String url, title, description;
	private WebSettings webSettings;
	private WebView webview;

	// 顶部栏图标们
	private ImageView share, textsizeset, backimg;

	// 字号设置
	private ChangeTextsizeDialog ctd;
	/**
	 * One of "Large", "Big", "Middle" or "Small", defaulting to "Middle"; any other value matches
	 * no branch and leaves the WebView's text size as it is.
	 */
	private String tssetstr;

	// 分享
	private Fx_Dialog fxdialog;
	/**
	 * Looked up again from the dialog's custom view each time the share dialog is opened.
	 */
	private RelativeLayout txweibolayout, weixinlayout, wxpyqlayout, sinaweibolayout;
	private TextView fxcancel;

	// 等待loading
	private ProgressDialog pd = null;

	// 缩略图
	private String thumb = "",fximg = "";

	// web加载状态
	private RelativeLayout errorlayout;

	/**
	 * Cleared by onReceivedError so that onPageFinished, which still fires for a failed page,
	 * leaves the dialog state to the error path; loadweb sets it again on retry.
	 */
	private boolean webviewloaded = true;

	/**
	 * Empty until a download succeeds, after which it names the image file under
	 * PictureUtil.getAlbumPath() that every later share reuses.
	 */
	private String downpicname = "";

	// QQ微博
	private Weibo mWeibo = null;
	// 新浪微博

	/** 微博微博分享接口实例 */
	private IWeiboShareAPI mWeiboShareAPI = null;

	/** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能 */
	private Oauth2AccessToken mAccessToken;

	/** 注意：SsoHandler 仅当 SDK 支持 SSO 时有效 */
	private SsoHandler mSsoHandler;

	/**
	 * Created in dosinaauth; mStatusesAPI is rebuilt for each Sina share that finds a valid token.
	 */
	private WeiboAuth mWeiboAuth;
	private StatusesAPI mStatusesAPI;

	/**
	 * The order of steps matters: tssetstr is read before initwebsetting applies it, findviewbyid
	 * must run before initwebsetting and loadweb touch the WebView and error layout, and pd must
	 * exist before loadweb and the WebView callbacks call show or dismiss on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outurl);

		context = this;
		this.savedInstanceState = savedInstanceState;

		// 信息获取授权
		preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		// The "textsize" key is shared with the radio listener below.
		tspreferences = Outurl_Activity.this.getSharedPreferences("appset", MODE_PRIVATE);
		tssetstr = tspreferences.getString("textsize", "Middle");

		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");

		// Missing extras leave thumb and fximg as "", which the share listener tests for with
		// equals.
		if (intent.getStringExtra("thumb") != null) {
			thumb = intent.getStringExtra("thumb");
		}
		
		if (intent.getStringExtra("fximg") != null) {
			fximg = intent.getStringExtra("fximg");
		}

		// A missing description becomes "" so the WeChat message always gets a non-null body.
		if (intent.getStringExtra("description") == null) {
			description = "";
		} else {
			description = intent.getStringExtra("description");
		}

		findviewbyid();

		initwebsetting();
		// The three-argument ProgressDialog.show creates a dialog that cannot be cancelled, so
		// this key listener is what lets the back key close it; returning false still hands the
		// key on to default handling.
		pd = ProgressDialog.show(this, "", context.getString(R.string.old_pd_text));
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});
		loadweb();

		share.setOnClickListener(sharelistener);
		textsizeset.setOnClickListener(textsizesetlistener);

	}

	/**
	 * Called from onCreate and from a tap on the error layout. Without a network it only swaps in
	 * the error layout and a toast; otherwise it restores the WebView, shows the dialog again and
	 * starts loading url.
	 */
	private void loadweb() {
		if (Util.isNetworkAvailable(getApplicationContext())) {
			webviewloaded = true;
			pd.show();
			webview.setVisibility(View.VISIBLE);
			errorlayout.setVisibility(View.GONE);
			webview.loadUrl(url);
			webviewloaded = true;
		} else {
			pd.dismiss();
			webview.setVisibility(View.GONE);
			errorlayout.setVisibility(View.VISIBLE);
			Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Binds the views. A tap on the error layout retries loadweb and the back image finishes the
	 * activity; the share and text-size buttons get their listeners afterwards in onCreate.
	 */
	private void findviewbyid() {
		errorlayout = (RelativeLayout) findViewById(R.id.old_eeorlayout);
		errorlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				loadweb();
			}
		});
		webview = (WebView) findViewById(R.id.old_webview);
		backimg = (ImageView) findViewById(R.id.detail_back_btn);
		backimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Outurl_Activity.this.finish();
			}
		});
		share = (ImageView) findViewById(R.id.detail_share);
		textsizeset = (ImageView) findViewById(R.id.detail_font);
	}

	/**
	 * Applies the stored size with Large to LARGEST, Big to LARGER, Middle to NORMAL and Small to
	 * SMALLER; tsconfirm repeats the same mapping when the user confirms a new size.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initwebsetting() {

		// 字体大小
		webSettings = webview.getSettings();
		if (tssetstr.equals("Large")) {
			webSettings.setTextSize(WebSettings.TextSize.LARGEST);
		}
		if (tssetstr.equals("Big")) {
			webSettings.setTextSize(WebSettings.TextSize.LARGER);
		}
		if (tssetstr.equals("Middle")) {
			webSettings.setTextSize(WebSettings.TextSize.NORMAL);
		}
		if (tssetstr.equals("Small")) {
			webSettings.setTextSize(WebSettings.TextSize.SMALLER);
		}

		// A wide viewport combined with overview mode zooms the page out until its full width fits
		// the screen.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);// 适应屏幕

		// 基本设置
		webSettings.setJavaScriptEnabled(true);// 开JS
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		// LOAD_NO_CACHE makes every load, the retries included, fetch from the network instead of
		// the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient() {
			// Loads every clicked link in this same WebView and returns true, so navigation never
			// leaves the activity for an outside browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// After an error the flag is false; onReceivedError has already dismissed the
				// dialog and shown the error layout.
				if (webviewloaded) {
					pd.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Stays false until loadweb runs again from the error layout's click handler.
				webviewloaded = false;
				pd.dismiss();
				webview.setVisibility(View.GONE);
				errorlayout.setVisibility(View.VISIBLE);
				Toast.makeText(context, "网络通讯异常", Toast.LENGTH_LONG).show();
			}
		});
		// 监听后退键
		webview.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one press steps back one page; once the history
				// is empty false is returned and the activity's normal back handling closes it.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
					webview.goBack(); // goBack()表示返回WebView的上一页面
					return true;
				}
				return false;
			}
		});
	}

	// 分享
	private View.OnClickListener sharelistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			
			// Example: fximg "" and thumb "" give thumb = Config.appcms + "fxapplogo.png"; a
			// non-empty fximg always wins over the thumb extra.
			if(!fximg.equals("")){
				thumb = fximg;
			}
			if (thumb.equals("")) {
				thumb = Config.appcms + "fxapplogo.png";
			}

			fxdialog = new Fx_Dialog(Outurl_Activity.this);
			fxdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			fxdialog.setCanceledOnTouchOutside(true);
			fxdialog.show();
			View v1 = fxdialog.getCustomView();

			sinaweibolayout = (RelativeLayout) v1.findViewById(R.id.sinaweibolayout);
			sinaweibolayout.setOnClickListener(sinaweibolistener);
			txweibolayout = (RelativeLayout) v1.findViewById(R.id.txweibolayout);
			txweibolayout.setOnClickListener(txweibolistener);
			weixinlayout = (RelativeLayout) v1.findViewById(R.id.weixinlayout);
			weixinlayout.setOnClickListener(weixinlistener);
			wxpyqlayout = (RelativeLayout) v1.findViewById(R.id.wxpyqlayout);
			wxpyqlayout.setOnClickListener(wxpyqlistener);

			fxcancel = (TextView) v1.findViewById(R.id.fxcancel);
			fxcancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fxdialog.dismiss();
				}
			});
		}
	};

	// 新浪微博分享
	private View.OnClickListener sinaweibolistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1 || thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "sinaweibo");// 下载图片
				} else {
					thumb = Config.appcms + "fxapplogo.jpg";
					downloadpic(thumb, "sinaweibo");
				}
			} else {
				thumb = Config.appcms + "fxapplogo.jpg";
				downloadpic(thumb, "sinaweibo");
			}
		}
	};

	// 腾讯微博分享
	private View.OnClickListener txweibolistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1 || thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "qqweibo");// 下载图片
				} else {
					thumb = Config.appcms + "fxapplogo.jpg";
					downloadpic(thumb, "qqweibo");
				}
			} else {
				thumb = Config.appcms + "fxapplogo.jpg";
				downloadpic(thumb, "qqweibo");
			}
		}
	};

	// 微信朋友
	private View.OnClickListener weixinlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The new dialog replaces pd, so the download callbacks and doshare dismiss this one;
			// the earlier page-loading dialog is no longer reachable through pd.
			pd = ProgressDialog.show(v.getContext(), "", context.getString(R.string.old_pd_text2));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						pd.dismiss();
					}
					return false;
				}
			});

			// The thumbnail test is the same as for Sina; "weixin" later selects the WeChat chat
			// branch in doshare.
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1 || thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "weixin");// 下载图片
				} else {
					thumb = Config.appcms + "fxapplogo.jpg";
					downloadpic(thumb, "weixin");
				}
			} else {
				thumb = Config.appcms + "fxapplogo.jpg";
				downloadpic(thumb, "weixin");
			}
		}
	};

	// 微信朋友圈
	private View.OnClickListener wxpyqlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same flow as the WeChat chat target, but "wxpyq" makes doshare post to moments.
			pd = ProgressDialog.show(v.getContext(), "", context.getString(R.string.old_pd_text2));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						pd.dismiss();
					}
					return false;
				}
			});
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1 || thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "wxpyq");// 下载图片
				} else {
					thumb = Config.appcms + "fxapplogo.jpg";
					downloadpic(thumb, "wxpyq");
				}
			} else {
				thumb = Config.appcms + "fxapplogo.jpg";
				downloadpic(thumb, "wxpyq");
			}
		}
	};

	// 字体大小设置
	private View.OnClickListener textsizesetlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			tspreferences = Outurl_Activity.this.getSharedPreferences("appset", MODE_PRIVATE);
			tssetstr = tspreferences.getString("textsize", "Middle");

			ctd = new ChangeTextsizeDialog(Outurl_Activity.this);
			ctd.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ctd.setCanceledOnTouchOutside(true);
			ctd.show();
			View v1 = ctd.getCustomView();

			RadioGroup tsradiogroup = (RadioGroup) v1.findViewById(R.id.tsradiogroup);
			tsradiogroup.setOnCheckedChangeListener(tslistener);

			RadioButton Large = (RadioButton) v1.findViewById(R.id.Large);
			if (tssetstr.equals("Large")) {
				Large.setChecked(true);
			}

			RadioButton Big = (RadioButton) v1.findViewById(R.id.Big);
			if (tssetstr.equals("Big")) {
				Big.setChecked(true);
			}

			RadioButton Middle = (RadioButton) v1.findViewById(R.id.Middle);
			if (tssetstr.equals("Middle")) {
				Middle.setChecked(true);
			}

			RadioButton Small = (RadioButton) v1.findViewById(R.id.Small);
			if (tssetstr.equals("Small")) {
				Small.setChecked(true);
			}

			TextView tscancel = (TextView) v1.findViewById(R.id.tscancel);
			tscancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ctd.dismiss();
				}
			});

			TextView tsconfirm = (TextView) v1.findViewById(R.id.tsconfirm);
			// tslistener has already committed the choice, so confirming only applies it to the
			// WebView. Cancel closes the dialog without touching the WebView, but any new choice
			// is still stored and takes effect the next time it is applied.
			tsconfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tssetstr = tspreferences.getString("textsize", "Middle");
					if (tssetstr.equals("Large")) {
						webSettings.setTextSize(WebSettings.TextSize.LARGEST);
					}
					if (tssetstr.equals("Big")) {
						webSettings.setTextSize(WebSettings.TextSize.LARGER);
					}
					if (tssetstr.equals("Middle")) {
						webSettings.setTextSize(WebSettings.TextSize.NORMAL);
					}
					if (tssetstr.equals("Small")) {
						webSettings.setTextSize(WebSettings.TextSize.SMALLER);
					}

					ctd.dismiss();
				}
			});

		}
	};

	// 文字大小监听
	private RadioGroup.OnCheckedChangeListener tslistener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			tspreferences = Outurl_Activity.this.getSharedPreferences("appset", MODE_PRIVATE);
			SharedPreferences.Editor edit = tspreferences.edit();
			int id = group.getCheckedRadioButtonId();
			switch (id) {
			case R.id.Large:
				edit.putString("textsize", "Large");
				break;
			case R.id.Big:
				edit.putString("textsize", "Big");
				break;
			case R.id.Middle:
				edit.putString("textsize", "Middle");
				break;
			case R.id.Small:
				edit.putString("textsize", "Small");
				break;
			default:
				edit.putString("textsize", "Middle");
				break;
			}
			edit.commit();
		}
	};

	/**
	 * The thumb parameter shadows the field of the same name. action is one of "sinaweibo",
	 * "qqweibo", "weixin" or "wxpyq" and passes unchanged to doshare.
	 */
	private void downloadpic(String thumb, final String action) {

		// The picture is downloaded once. Its name is kept only when the file is there; every later
		// tap, whatever its action, then reuses it and goes straight to doshare. Until then (the
		// download failed or is still running) a tap starts its own download.
		// The name is six characters from a 36-symbol alphabet plus ".jpg", e.g. "k3x90a.jpg".
		if (downpicname.equals("")) {
			final String name = Outurl_Activity.getRandomString(6) + ".jpg";

			FinalHttp fh = new FinalHttp();
			// The file goes to PictureUtil.getAlbumPath() + name. On failure the dialog is
			// dismissed and a toast shown, downpicname stays empty, and no share is attempted.
			fh.download(thumb, PictureUtil.getAlbumPath() + name, new AjaxCallBack<File>() {

				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onSuccess(File t) {
					super.onSuccess(t);
					pd.dismiss();
					downpicname = name;
					doshare(downpicname, action);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					pd.dismiss();
					Toast.makeText(getApplicationContext(), context.getString(R.string.old_pd_text3), Toast.LENGTH_SHORT).show();
				}
			});

		} else {
			doshare(downpicname, action);
		}
	}

	/**
	 * A missing key throws a JSONException that is swallowed, and an empty value skips the
	 * assignment; either way Config.mTencent keeps its previous token and openid. expires is
	 * passed on as the relative value from the login response.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				Config.mTencent.setAccessToken(token, expires);
				Config.mTencent.setOpenId(openId);
			}
		} catch (Exception e) {}
	}

	/*
	 * 执行分享动作
	 */
	private void doshare(String picname, String action) {

		pd.dismiss();

		if (action.equals("sinaweibo")) {
			// 新浪微博登录
			mAccessToken = AccessTokenKeeper.readAccessToken(this);
			// The expiry is in milliseconds and countTime is the remaining seconds. Example: an
			// expiry 60,000 ms from now gives 60, so the upload goes ahead; zero or less starts
			// authorization instead, and nothing is posted on this tap.
			long time = Long.parseLong(mAccessToken.getExpiresTime() + "");
			long countTime = (time - System.currentTimeMillis()) / 1000;
			if (countTime > 0) {
				mStatusesAPI = new StatusesAPI(mAccessToken);
				// The post text is the page title followed directly by the url, with no separator,
				// and the image is decoded from the downloaded file; mListener reports the
				// outcome.
				mStatusesAPI.upload(webview.getTitle() + url, BitmapFactory.decodeFile(PictureUtil.getAlbumPath() + picname), null,
						null, mListener);
				Toast.makeText(this, "开始发送信息...", Toast.LENGTH_LONG).show();
			} else {
				dosinaauth();
			}
		}

		if (action.equals("qqweibo")) {
			// 腾讯微博登录
			Config.mTencent = Tencent.createInstance(Config.mAppid, context.getApplicationContext());
			String openid = preferences.getString("openid", "");
			Config.mTencent.setOpenId(openid);
			String access_token = preferences.getString("access_token", "");
			String expires_in = preferences.getString("expires_in", "");
			// An empty stored expiry becomes "0" so that parseLong succeeds; the remaining time is
			// then negative and the login branch runs.
			if (expires_in.equals("")) {
				expires_in = "0";
			}
			// Stored expires_in is an absolute time in milliseconds; example: now plus 7,200,000
			// ms gives 7200 seconds, which is both passed to the SDK and tested below.
			Config.mTencent.setAccessToken(access_token, (Long.parseLong(expires_in) - System.currentTimeMillis()) / 1000 + "");

			if (((Long.parseLong(expires_in) - System.currentTimeMillis()) / 1000) > 0) {
				// 已登录
				String filePath = PictureUtil.getAlbumPath() + picname;
				mWeibo = new Weibo(this, Config.mTencent.getQQToken());
				mWeibo.sendPicText(webview.getTitle() + url, filePath, new TQQApiListener(context));
			} else {
				// 未登录
				if (!Config.mTencent.isSessionValid()) {
					// Login is started only when the SDK session is not valid as well; qqListener
					// stores the result, and the user has to tap share again.
					Config.mTencent.login(this, "all", qqListener);
				}
			}
		}
		if (action.equals("weixin")) {

			api = WXAPIFactory.createWXAPI(this, APP_ID);
			api.registerApp(APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = webview.getTitle();
			msg.description = this.description;
			// 设置缩略图
			if (!picname.equals("")) {
				Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath() + picname);
				// zoomImage always returns a new bitmap, so recycling the source directly
				// afterwards is allowed; the thumbnail becomes 100x100 whatever its original
				// aspect ratio.
				Bitmap thumbBmp = zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
			} else {
				msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), true);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// WXSceneSession sends the page to a single chat; the moments branch below differs
			// only in using WXSceneTimeline.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);

			fxdialog.dismiss();

		}
		if (action.equals("wxpyq")) {

			api = WXAPIFactory.createWXAPI(this, APP_ID);
			api.registerApp(APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = webview.getTitle();
			msg.description = this.description;
			// 设置缩略图
			if (!picname.equals("")) {
				Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath() + picname);
				Bitmap thumbBmp = zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
			} else {
				msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), true);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
			fxdialog.dismiss();
		}
	}

	/*
	 * 腾讯授权监听器
	 */
	IUiListener qqListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
		}
	};

	/**
	 * Null or empty JSON ends in a failure toast. Otherwise the relative expires_in seconds are
	 * stored as an absolute time, for example "7200" becoming now + 7,200,000 ms, which is the
	 * form doshare compares against the current time.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			if (null == response) {
				Toast.makeText(Outurl_Activity.this, "授权失败", Toast.LENGTH_LONG).show();
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Toast.makeText(Outurl_Activity.this, "授权失败", Toast.LENGTH_LONG).show();
				return;
			}
			SharedPreferences.Editor edit = preferences.edit();
			JSONObject values = (JSONObject) response;
			try {
				edit.putString("openid", values.getString("openid"));
				edit.putString("access_token", values.getString("access_token"));
				edit.putString("expires_in",
						System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000 + "");

			} catch (JSONException e) {
				// A missing key stops the puts at that point, but commit below still saves the
				// earlier ones and doComplete still runs.
				e.printStackTrace();
			}
			edit.commit();
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {
			Toast.makeText(Outurl_Activity.this, "授权成功", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(UiError e) {
			Util.toastMessage(Outurl_Activity.this, "onError: " + e.errorDetail);
			Util.dismissDialog();
		}

		@Override
		public void onCancel() {
			Util.toastMessage(Outurl_Activity.this, "onCancel: ");
			Util.dismissDialog();
		}
	}

	/**
	 * Sets up the Weibo share API with the app key, redirect URL and scope list, then starts SSO
	 * authorization. The result comes back through onActivityResult, which forwards it to
	 * mSsoHandler and from there to AuthListener.
	 */
	private void dosinaauth() {

		mWeiboAuth = new WeiboAuth(Outurl_Activity.this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// 1. 初始化微博的分享SDK
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp(); // 将应用注册到微博客户端

		boolean installed = mWeiboShareAPI.isWeiboAppInstalled();
		// Without the Weibo client installed, a listener is registered whose only job is to report
		// a cancelled client download.
		if (installed == false) {
			mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {

				@Override
				public void onCancel() {
					Toast.makeText(Outurl_Activity.this, "取消下载", Toast.LENGTH_SHORT).show();
				}
			});
		}

		if (savedInstanceState != null) {
			// 3. 如果是通过微博SDK来发送消息，此处需要接收返回的结果；若通过微博客户端分享，则不需要
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}

		mSsoHandler = new SsoHandler(Outurl_Activity.this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());// 授权
	}

	/**
	 * 当 SSO 授权 Activity 退出时，该函数被调用。
	 * 
	 * @see {@link Activity#onActivityResult}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// mSsoHandler exists only after dosinaauth has run; until then results are left to the
		// superclass.
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Share results from the Weibo client, handed over by dosinaauth on a recreated activity. This
	 * screen shares through StatusesAPI, not the client, so there is nothing to act on.
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
	}

	/**
	 * Scales each axis independently to the target size. Example: 400x300 gives factors 0.25 and
	 * 0.333, which yields 100x100. Always a new bitmap, so the caller may recycle the source.
	 */
	public Bitmap zoomImage(Bitmap bgimage, int newWidth, int newHeight) {
		// 获取这个图片的宽和高
		int width = bgimage.getWidth();
		int height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算缩放率，新尺寸除原始尺寸
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height, matrix, true);
		// Bitmap.createBitmap returns the source itself when the matrix changes nothing, for
		// example a source that is already 100x100, so a copy is made; a null config falls back to
		// ARGB_8888.
		if (bitmap == bgimage) {
			bitmap = bgimage.copy(bgimage.getConfig() == null ? Bitmap.Config.ARGB_8888
					: bgimage.getConfig(), false);
		}
		return bitmap;
	}

	/**
	 * Builds the WeChat transaction id from the type followed by the current time in milliseconds,
	 * or the time alone for a null type.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * 微博认证授权回调类。 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
	 * 该回调才会被执行。 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {

			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(Outurl_Activity.this, mAccessToken);
				Toast.makeText(Outurl_Activity.this, "授权成功", Toast.LENGTH_SHORT).show();
			} else {
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(Outurl_Activity.this, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(Outurl_Activity.this, "取消授权", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Outurl_Activity.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The upload counts as successful only when the response starts with {"created_at"; an empty
	 * response shows no toast, and the share dialog stays open unless the upload succeeded.
	 */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				if (response.startsWith("{\"created_at\"")) {
					fxdialog.dismiss();
					Toast.makeText(Outurl_Activity.this, "发送成功", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Outurl_Activity.this, "发送失败", Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Outurl_Activity.this, "发送失败", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * The Drawable.Callback methods are no-ops, so nothing happens for drawables that report to
	 * this activity.
	 */
	@Override
	public void invalidateDrawable(Drawable who) {

	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {

	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 生成随机文件名
	 */
	public static String getRandomString(int length) {
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	/**
	 * Tells the XG push manager that the activity has stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		XGPushManager.onActivityStoped(this);
	}

	/**
	 * onComplete closes the share dialog and reports success without looking at the response;
	 * onError runs the base handling first and then shows the failure toast.
	 */
	private class TQQApiListener extends BaseUIListener {
		public TQQApiListener(Context mContext) {
			super(mContext);
		}

		@Override
		public void onError(UiError e) {
			super.onError(e);
			Toast.makeText(Outurl_Activity.this, "发送失败", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onComplete(Object response) {
			fxdialog.dismiss();
			Toast.makeText(Outurl_Activity.this, "已发送", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Resumes the WebView's processing and Baidu's page statistics together with the activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		webview.onResume();
		StatService.onResume(this);
	}
	
	/**
	 * The pause counterpart: the WebView stops its processing and the statistics session is
	 * paused.
	 */
	public void onPause() {
		super.onPause();
		webview.onPause();
		StatService.onPause(this);
	}
}
