/*
 * Shows a web page, whose address comes from the launching intent's "url" extra, in a WebView at a
 * user-chosen text size, and lets the user share it to Sina Weibo, Tencent Weibo, a WeChat chat or
 * the WeChat timeline. onCreate calls findviewbyid, which calls init to configure and load the
 * WebView once a connected network is seen, or after a retry tap. The share button gets its
 * listener only when a page has finished loading. Each share target's listener picks a thumbnail
 * address and calls downloadpic, which fetches the image once and hands the file name to doshare.
 * doshare dispatches on an action string and falls back to authorization or login when the stored
 * tokens have run out.
 */
package com.e23.ajn.out;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.qq.BaseUIListener;
import com.e23.ajn.sina.StatusesAPI;
import com.e23.ajn.utils.ChangeTextsizeDialog;
import com.e23.ajn.utils.Fx_Dialog;
import com.e23.ajn.utils.PictureUtil;
import com.e23.ajn.utils.Util;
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

public class Mall_Content_Activity extends Activity {
	/**
	 * App id used by doshare to create and register the WeChat API object for both WeChat targets.
	 */
	public static final String APP_ID = MyConstants.Config.APP_ID;
	/**
	 * The "userinfo" preferences hold the QQ openid, access_token and expires_in written by
	 * BaseUiListener; expires_in is stored there as an absolute time in epoch milliseconds, not as
	 * seconds.
	 */
	private SharedPreferences preferences;
	private Context context;
	private WebView webview;
	private WebSettings webSettings;
	/**
	 * Shared progress dialog: init, weixinlistener and wxpyqlistener each reassign it, and
	 * downloadpic and doshare dismiss whichever one was assigned last.
	 */
	private ProgressDialog pd;
	private ImageView backbutton, share, textsizeset;
	private RelativeLayout sinaweibolayout, txweibolayout, weixinlayout,
			wxpyqlayout, refreshing;
	private TextView refreshtxt, fxcancel;
	private Fx_Dialog fxdialog;
	private Bundle savedInstanceState;
	private StatusesAPI mStatusesAPI;
	private SsoHandler mSsoHandler;
	private WeiboAuth mWeiboAuth;
	private Oauth2AccessToken mAccessToken;
	/**
	 * thumb stays null until sharelistener fills it with the app logo address; the four target
	 * listeners then treat it as non-null. title is used only as the WeChat message description.
	 */
	private String title, url, thumb;

	private ChangeTextsizeDialog ctd;
	private SharedPreferences tspreferences;
	private String tssetstr;
	private IWXAPI api;
	/**
	 * Opens the text-size dialog and checks the radio button matching the stored "textsize" value;
	 * an unrecognised stored value leaves no button checked.
	 */
	View.OnClickListener tssetlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tspreferences = context.getSharedPreferences("appset",
					Activity.MODE_PRIVATE);
			tssetstr = tspreferences.getString("textsize", "Middle");
			ctd = new ChangeTextsizeDialog(context);
			ctd.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ctd.setCanceledOnTouchOutside(true);
			ctd.show();
			View v1 = ctd.getCustomView();
			RadioGroup tsradiogroup = (RadioGroup) v1
					.findViewById(R.id.tsradiogroup);
			// The change listener is attached before the setChecked calls below, so preselecting a
			// button fires tslistener and writes the same value back to preferences.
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
			// Cancel only closes the dialog; any choice made before it was already saved by
			// tslistener, and init applies it the next time it runs.
			tscancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ctd.dismiss();
				}
			});
			TextView tsconfirm = (TextView) v1.findViewById(R.id.tsconfirm);
			tsconfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rereads the preference rather than the radio group, because tslistener saved
					// the latest choice on every change; for example, picking "Big" gives
					// WebSettings.TextSize.LARGER.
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
	/**
	 * Saves every radio change at once; commit writes synchronously, so the confirm button reads
	 * the new value straight afterwards.
	 */
	private RadioGroup.OnCheckedChangeListener tslistener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			tspreferences = context.getSharedPreferences("appset",
					Activity.MODE_PRIVATE);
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
			// Reached when no button is checked (getCheckedRadioButtonId returns -1), in which
			// case "Middle" is stored.
			default:
				edit.putString("textsize", "Middle");
				break;
			}
			edit.commit();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_content);
		preferences = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		context = this;
		// The same url is both loaded in the WebView and used as the shared link in every share
		// path.
		url = getIntent().getStringExtra("url");
		findviewbyid();
	}

	/**
	 * Binds the views, reads the saved text size, then either loads the page or shows the retry
	 * overlay when offline.
	 */
	private void findviewbyid() {
		backbutton = (ImageView) findViewById(R.id.backbtn);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webview = (WebView) findViewById(R.id.web_content);
		refreshing = (RelativeLayout) findViewById(R.id.refreshing);
		refreshtxt = (TextView) findViewById(R.id.refreshtxt);
		textsizeset = (ImageView) findViewById(R.id.textsizeset);
		textsizeset.setOnClickListener(tssetlistener);
		// Must be read before init, which maps tssetstr to a WebView text size.
		tspreferences = getSharedPreferences("appset", Activity.MODE_PRIVATE);
		tssetstr = tspreferences.getString("textsize", "Middle");
		// Offline path: a tap on the retry text hides the overlay and calls init without checking
		// the network again.
		if (isNetworkAvailable(context)) {
			refreshing.setVisibility(View.GONE);
			init();
		} else {
			Toast.makeText(context, context.getString(R.string.noconect_error),
					Toast.LENGTH_LONG).show();
			refreshing.setVisibility(View.VISIBLE);
			refreshtxt.setText(context.getString(R.string.nettrying));
			refreshtxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshing.setVisibility(View.GONE);
					init();
				}
			});
		}

		// init may already have run, but share is only touched inside onPageFinished, which fires
		// later on the main thread, so this lookup comes in time.
		share = (ImageView) findViewById(R.id.share);

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// Same mapping as the confirm button: Large to LARGEST, Big to LARGER, Middle to NORMAL,
		// Small to SMALLER; other values keep the WebView default.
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
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		// Every load goes to the network rather than the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setWebChromeClient(new WebChromeClient());
		// Dismissed in onPageFinished; the back key also closes it without stopping the load, and
		// returning false lets the key event continue.
		pd = ProgressDialog
				.show(context, "", context.getString(R.string.loading));
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});
		webview.loadUrl(url);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs for every finished page, including links followed inside the WebView, so
				// the share listener is reset each time; dismissing an already dismissed dialog
				// has no effect.
				pd.dismiss();
				share.setOnClickListener(sharelistener);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keep navigation inside this WebView
				view.loadUrl(url);
				return true;
			}
		});
		webview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes back only when the WebView has history; otherwise false lets the
				// activity handle back and finish.
				boolean tag = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					if (webview.canGoBack()) {
						webview.goBack();
						tag = true;
					}
				}
				return tag;
			}
		});
	}

	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the manager or its
	 * list is null or no network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager mgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mgr != null) {
			NetworkInfo[] info = mgr.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Empty until the first successful thumbnail download, then holds that file's name under the
	 * album path.
	 */
	private String downpicname = "";
	/**
	 * Builds a new share dialog on every tap and wires the four share targets; an empty thumb is
	 * replaced by the logo address first.
	 */
	private View.OnClickListener sharelistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (TextUtils.isEmpty(thumb)) {
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
			}
			fxdialog = new Fx_Dialog(context);
			fxdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			fxdialog.setCanceledOnTouchOutside(true);
			fxdialog.show();
			View v1 = fxdialog.getCustomView();
			sinaweibolayout = (RelativeLayout) v1
					.findViewById(R.id.sinaweibolayout);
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
	/**
	 * thumb is kept only if it contains ".jpg", ".jpeg" or ".png" anywhere, so "a.png?v=1" passes
	 * while "a.gif" is replaced by the logo address. Unlike the WeChat listeners, no new progress
	 * dialog is shown here, so pd is still the page-load dialog.
	 */
	private View.OnClickListener sinaweibolistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1
						|| thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "sinaweibo");
				} else {
					thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
					downloadpic(thumb, "sinaweibo");
				}
			} else {
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
				downloadpic(thumb, "sinaweibo");
			}
		}
	};
	/**
	 * Same thumbnail rule as the Sina listener, sharing under the "qqweibo" action.
	 */
	private View.OnClickListener txweibolistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1
						|| thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "qqweibo");
				} else {
					thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
					downloadpic(thumb, "qqweibo");
				}
			} else {
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
				downloadpic(thumb, "qqweibo");
			}
		}
	};
	/**
	 * Shows its own progress dialog before downloading; it is closed by downloadpic's callbacks or
	 * by doshare.
	 */
	private View.OnClickListener weixinlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pd = ProgressDialog.show(v.getContext(), "",
					context.getString(R.string.sharepic));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						pd.dismiss();
					}
					return false;
				}
			});
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1
						|| thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "weixin");
				} else {
					thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
					downloadpic(thumb, "weixin");
				}
			} else {
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
				downloadpic(thumb, "weixin");
			}
		}
	};

	/**
	 * Identical to weixinlistener except that it passes "wxpyq", which doshare sends to the WeChat
	 * timeline instead of a chat.
	 */
	private View.OnClickListener wxpyqlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pd = ProgressDialog.show(v.getContext(), "",
					context.getString(R.string.sharepic));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						pd.dismiss();
					}
					return false;
				}
			});
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1
						|| thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "wxpyq");
				} else {
					thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
					downloadpic(thumb, "wxpyq");
				}
			} else {
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
				downloadpic(thumb, "wxpyq");
			}
		}
	};

	/**
	 * The first successful download is cached under downpicname, so every later share in this
	 * activity reuses that file even if thumb has since changed. The name is set only once the
	 * file is there, so a tap while nothing has been downloaded yet starts its own download.
	 */
	private void downloadpic(final String thumb, final String action) {
		if (downpicname.equals("")) {
			// Six characters from a 36-character alphabet; the ".jpg" suffix is used even for PNG
			// downloads, and BitmapFactory later decodes the file by its content, not its name.
			final String name = getRandomString(6) + ".jpg";
			final FinalHttp fh = new FinalHttp();
			fh.download(thumb, PictureUtil.getAlbumPath() + name,
					new AjaxCallBack<File>() {
						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onSuccess(File t) {
							super.onSuccess(t);
							// doshare dismisses pd again; a second dismiss is harmless.
							pd.dismiss();
							downpicname = name;
							doshare(downpicname, action);
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							// Leaves the name empty so the next share tap starts a fresh download.
							downpicname = "";
							pd.dismiss();
							Toast.makeText(getApplicationContext(),
									context.getString(R.string.picdown_error),
									Toast.LENGTH_SHORT).show();
						}
					});
		} else {
			doshare(downpicname, action);
		}
	}

	/**
	 * Runs after BaseUiListener has saved the QQ login result; it only installs the token, so the
	 * user must tap the share target again to post.
	 */
	IUiListener qqListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
		}
	};

	/**
	 * Installs the token and openid only when all three values are non-empty; a missing key
	 * throws, and the exception is swallowed, leaving the Tencent instance unchanged.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				MyConstants.Config.mTencent.setAccessToken(token, expires);
				MyConstants.Config.mTencent.setOpenId(openId);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Dismisses any progress dialog first, then runs only the branch matching action.
	 */
	private void doshare(String picname, String action) {
		pd.dismiss();
		if (action.equals("sinaweibo")) {
			mAccessToken = AccessTokenKeeper
					.readAccessToken(this);
				// Expiry time minus now, in milliseconds, divided by 1000 must be at least one
				// whole second: 1500 ms left gives 1 and uploads, while 999 ms gives 0 and starts
				// authorization. The posted text is the page title followed directly by the url.
				if((Long.parseLong(mAccessToken.getExpiresTime() + "") - System.currentTimeMillis()) / 1000 > 0) {
				mStatusesAPI = new StatusesAPI(mAccessToken);
				mStatusesAPI.upload(webview.getTitle()+url, BitmapFactory.decodeFile(PictureUtil
						.getAlbumPath()+picname), null, null, mListener);
				Toast.makeText(this, "开始发送信息...", Toast.LENGTH_LONG).show();
			} else {
				// Authorization saves a token through AuthListener but does not resend the post.
				dosinaauth();
			}
		}
		if (action.equals("qqweibo")) {
			 // A new Tencent instance is created on each call and loaded from the "userinfo"
			 // preferences.
			 MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid,
		                context.getApplicationContext());
			String openid = preferences.getString("openid", "");
			MyConstants.Config.mTencent.setOpenId(openid);
			String access_token = preferences.getString("access_token", "");
			String expires_in = preferences.getString("expires_in",
					"");
			// A missing expiry becomes 0, so the remaining time is negative and the login branch
			// runs.
			if(expires_in.equals("")) {
				expires_in = "0";
			}
			// Converts the stored absolute expiry into the seconds left: if expires_in is now plus
			// 3,600,000 ms, the token gets "3600".
			MyConstants.Config.mTencent.setAccessToken(access_token, (Long.parseLong(expires_in) - System.currentTimeMillis()) / 1000 + "");
			if((Long.parseLong(expires_in) - System.currentTimeMillis()) / 1000 > 0) {
			String filePath = PictureUtil.getAlbumPath()+picname;
	        mWeibo = new Weibo(Mall_Content_Activity.this, MyConstants.Config.mTencent.getQQToken());
	        mWeibo.sendPicText(webview.getTitle()+url, filePath, new TQQApiListener(context));
			} else {
				// Login is started only when the Tencent session is invalid; otherwise nothing is
				// sent on this tap.
				if (!MyConstants.Config.mTencent.isSessionValid()) {
					MyConstants.Config.mTencent.login(this, "all", qqListener);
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
			msg.description = title;
			if (!picname.equals("")) {
				Bitmap bmp = BitmapFactory.decodeFile(PictureUtil
						.getAlbumPath()+picname);
				// Scales to exactly 100 by 100 whatever the aspect ratio; the source is recycled
				// next, which is why zoomImage never returns it.
				Bitmap thumbBmp = zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
			} else {
				msg.thumbData = Util
						.bmpToByteArray(BitmapFactory.decodeResource(
								getResources(), R.drawable.ic_launcher), true);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// WXSceneSession sends to a chat; the "wxpyq" branch below differs only in using
			// WXSceneTimeline.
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
			msg.description = title;
			if (!picname.equals("")) {
				Bitmap bmp = BitmapFactory.decodeFile(PictureUtil
						.getAlbumPath()+picname);
				Bitmap thumbBmp = zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
			} else {
				msg.thumbData = Util
						.bmpToByteArray(BitmapFactory.decodeResource(
								getResources(), R.drawable.ic_launcher), true);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
			fxdialog.dismiss();
		}
	}

	/**
	 * Prepares the Weibo share API, then starts SSO authorization; the result comes back through
	 * onActivityResult into AuthListener.
	 */
	private void dosinaauth() {
		mWeiboAuth = new WeiboAuth(this, "YOUR_SINA_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,
				"YOUR_SINA_APP_KEY");
		mWeiboShareAPI.registerApp(); // 将应用注册到微博客户端
		// The download-cancel listener is registered only when the Weibo client is missing.
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI
					.registerWeiboDownloadListener(new IWeiboDownloadListener() {
						@Override
						public void onCancel() {
							Toast.makeText(Mall_Content_Activity.this,
									"取消下载", Toast.LENGTH_SHORT).show();
						}
					});
		}
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(),
					(IWeiboHandler.Response) this);
		}
		mSsoHandler = new SsoHandler(Mall_Content_Activity.this,
				mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}

	/**
	 * Saves a valid token through AccessTokenKeeper, which the next Sina share reads; on failure
	 * it shows the returned code if there is one.
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(
						Mall_Content_Activity.this, mAccessToken);
				Toast.makeText(Mall_Content_Activity.this, "授权成功",
						Toast.LENGTH_SHORT).show();
			} else {
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(Mall_Content_Activity.this, message,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(Mall_Content_Activity.this, "取消授权",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Mall_Content_Activity.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Forwards results only once dosinaauth has created the SSO handler; before any Sina
	 * authorization it does nothing more.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Scales width and height independently, so a 400 by 200 image gets factors 0.25 and 0.5 and
	 * comes out 100 by 100, stretched.
	 */
	public Bitmap zoomImage(Bitmap bgimage, int newWidth, int newHeight) {
		int width = bgimage.getWidth();
		int height = bgimage.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height,
				matrix, true);
		// An image already at that size comes back as itself, which the caller recycles: copy it.
		if (bitmap == bgimage) {
			bitmap = bgimage.copy(bgimage.getConfig() == null ? Bitmap.Config.ARGB_8888
					: bgimage.getConfig(), false);
		}
		return bitmap;

	}

	/**
	 * Success is judged only by the response starting with {"created_at"; an empty response shows
	 * no message at all.
	 */
	private RequestListener mListener = new RequestListener() {

		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				if (response.startsWith("{\"created_at\"")) {
					fxdialog.dismiss();
					Toast.makeText(Mall_Content_Activity.this,
							"发送成功", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Mall_Content_Activity.this,
							"发送失败", Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Mall_Content_Activity.this, "发送失败",
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Gives a request id such as "webpage" followed by the current epoch milliseconds, or just the
	 * milliseconds when type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Draws each character uniformly from 36 symbols, so six characters give 36^6 = 2,176,782,336
	 * possible names; length 0 yields "".
	 */
	public static String getRandomString(int length) { // length表示生成字符串的长度
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	private Weibo mWeibo = null;
	private IWeiboShareAPI mWeiboShareAPI = null;

	/**
	 * webview is always set by onCreate before onResume runs, and the WebView pauses and resumes
	 * with the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		webview.onResume();
		// baidu
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		webview.onPause();
		// baidu
		StatService.onPause(this);
	}

	/**
	 * Handles the result of sendPicText: closes the share dialog on success and shows a failure
	 * message on error.
	 */
	private class TQQApiListener extends BaseUIListener {
		public TQQApiListener(Context mContext) {
			super(mContext);
		}

		@Override
		public void onError(UiError e) {
			super.onError(e);
			Toast.makeText(Mall_Content_Activity.this, "发送失败",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onComplete(Object response) {
			fxdialog.dismiss();
			Toast.makeText(Mall_Content_Activity.this, "已发送",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Handles the QQ login result: a null or empty JSON object shows an error dialog and stops,
	 * otherwise the openid, token and expiry are saved and doComplete is called.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				Util.showResultDialog(Mall_Content_Activity.this, "返回为空", "登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Util.showResultDialog(Mall_Content_Activity.this, "返回为空", "登录失败");
				return;
			}
			SharedPreferences.Editor edit = preferences.edit();
			JSONObject values = (JSONObject) response;
			try {
				edit.putString("openid", values.getString("openid"));
				edit.putString("access_token",
						values.getString("access_token"));
				// Turns expires_in from seconds into an absolute epoch time: "7776000" at time T
				// is stored as T + 7,776,000,000, which doshare later converts back into seconds
				// left.
				edit.putString(
						"expires_in",
						System.currentTimeMillis()
								+ Long.parseLong(values
										.getString("expires_in")) * 1000 + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			edit.commit();
			doComplete((JSONObject)response);
		}

		/**
		 * Hook for subclasses, run after the result is saved; qqListener uses it to install the
		 * token.
		 */
		protected void doComplete(JSONObject values) {

		}

		/**
		 * Errors and cancellation both show a toast and call Util.dismissDialog.
		 */
		@Override
		public void onError(UiError e) {
			Util.toastMessage(Mall_Content_Activity.this, "onError: " + e.errorDetail);
			Util.dismissDialog();
		}

		@Override
		public void onCancel() {
			Util.toastMessage(Mall_Content_Activity.this, "onCancel: ");
			Util.dismissDialog();
		}
	}
}
