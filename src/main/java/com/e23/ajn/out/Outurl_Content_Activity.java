/*
 * Shows a web page named by the Intent extras "title", "url" and optional "thumb" in a WebView,
 * and lets the user change its text size and share it. onCreate reads the extras and calls
 * findviewbyid, which runs init at once or, with no connected network, after a tap on the retry
 * text. init configures and loads the WebView and wires the share button each time a page finishes
 * loading. A share goes from sharelistener to one of four target listeners, then to downloadpic,
 * which fetches the thumbnail once into the album folder, then to doshare, which posts by action
 * string. The text size is a string kept under "textsize" in the "appset" preferences, and QQ
 * login results are kept in "userinfo" for later shares.
 */
package com.e23.ajn.out;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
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

/**
 * Screen state lives in fields that the anonymous listeners share: thumb and downpicname carry the
 * share image across taps, pd is the one progress dialog that several callbacks dismiss, and
 * fxdialog is the share dialog closed after a share is sent.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Outurl_Content_Activity extends Activity {
	private ImageView backbutton;
	private WebView webview;
	private ImageView share;
	private String title;
	private String url;
	/**
	 * An empty thumb means no image was given; sharelistener and the target listeners then replace
	 * it with the app logo URL.
	 */
	private String thumb = "";
	/**
	 * Stays empty unless sharelistener fills it with the page title.
	 */
	private String desc = "";
	private Context context;
	private RelativeLayout refreshing;
	private TextView refreshtxt;
	private WebSettings webSettings;
	private ProgressDialog pd;
	private ImageView textsizeset;
	private ChangeTextsizeDialog ctd;
	private String tssetstr;
	private SharedPreferences tspreferences;
	private SharedPreferences preferences;
	/**
	 * Opens the text size dialog with the stored choice preselected; confirming applies the stored
	 * value to the WebView.
	 */
	OnClickListener tssetlistener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Read again here because tslistener may have changed the value since init read it.
			tspreferences = context.getSharedPreferences("appset", Context.MODE_PRIVATE);
			tssetstr = tspreferences.getString("textsize", "Middle");
			ctd = new ChangeTextsizeDialog(context);
			ctd.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ctd.setCanceledOnTouchOutside(true);
			ctd.show();
			View v = ctd.getCustomView();
			RadioGroup tsradiogroup = (RadioGroup) v
					.findViewById(R.id.tsradiogroup);
			// The listener is attached before the buttons are checked, so preselecting a button
			// fires tslistener and writes the same value back.
			tsradiogroup.setOnCheckedChangeListener(tslistener);
			RadioButton Large = (RadioButton) v.findViewById(R.id.Large);
			// A stored value matching none of the four names leaves every button unchecked.
			if (tssetstr.equals("Large")) {
				Large.setChecked(true);
			}
			RadioButton Big = (RadioButton) v.findViewById(R.id.Big);
			if (tssetstr.equals("Big")) {
				Big.setChecked(true);
			}
			RadioButton Middle = (RadioButton) v.findViewById(R.id.Middle);
			if (tssetstr.equals("Middle")) {
				Middle.setChecked(true);
			}
			RadioButton Small = (RadioButton) v.findViewById(R.id.Small);
			if (tssetstr.equals("Small")) {
				Small.setChecked(true);
			}
			TextView tscancel = (TextView) v.findViewById(R.id.tscancel);
			tscancel.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel only closes the dialog; a choice already committed by tslistener
					// stays stored and takes effect the next time init or confirm reads it.
					ctd.dismiss();
				}
			});
			TextView tsconfirm = (TextView) v.findViewById(R.id.tsconfirm);
			tsconfirm
					.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Confirm does not read the radio group; it relies on tslistener
							// having committed each change already.
							tssetstr = tspreferences.getString("textsize",
									"Middle");
							if (tssetstr.equals("Large")) {
								webSettings
										.setTextSize(WebSettings.TextSize.LARGEST);
							}
							if (tssetstr.equals("Big")) {
								webSettings
										.setTextSize(WebSettings.TextSize.LARGER);
							}
							if (tssetstr.equals("Middle")) {
								webSettings
										.setTextSize(WebSettings.TextSize.NORMAL);
							}
							if (tssetstr.equals("Small")) {
								webSettings
										.setTextSize(WebSettings.TextSize.SMALLER);
							}
							ctd.dismiss();
						}
					});
		}
	};
	/**
	 * Saves the checked size as soon as it changes, so the preference is current before confirm
	 * reads it; an id outside the four buttons is stored as "Middle".
	 */
	private OnCheckedChangeListener tslistener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			tspreferences = context.getSharedPreferences("appset", Context.MODE_PRIVATE);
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
	 * Opens the share dialog and binds its four target rows and cancel; it is only attached once a
	 * page has finished loading.
	 */
	private OnClickListener sharelistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// For example, an empty thumb becomes MyConstants.Config.appc +
			// "ajnapi/fxapplogo.jpg", and an empty desc becomes the Intent title.
			if (thumb.equals("")) {
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
			}
			if (desc.equals("")) {
				desc = title;
			}
			fxdialog = new Fx_Dialog(context);
			fxdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			fxdialog.setCanceledOnTouchOutside(true);
			fxdialog.show();
			View v2 = fxdialog.getCustomView();
			sinaweibolayout = (RelativeLayout) v2
					.findViewById(R.id.sinaweibolayout);
			sinaweibolayout.setOnClickListener(sinaweibolistener);
			txweibolayout = (RelativeLayout) v2.findViewById(R.id.txweibolayout);
			txweibolayout.setOnClickListener(txweibolistener);
			weixinlayout = (RelativeLayout) v2.findViewById(R.id.weixinlayout);
			weixinlayout.setOnClickListener(weixinlistener);
			wxpyqlayout = (RelativeLayout) v2.findViewById(R.id.wxpyqlayout);
			wxpyqlayout.setOnClickListener(wxpyqlistener);
			fxcancel = (TextView) v2.findViewById(R.id.fxcancel);
			fxcancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					fxdialog.dismiss();
				}
			});
		}
	};
	/**
	 * Starts the "sinaweibo" share; the image test is a plain substring search, so "a.png?w=1"
	 * passes, while "a.gif" is swapped for the logo URL.
	 */
	private OnClickListener sinaweibolistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1
						|| thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "sinaweibo");
				} else {//缩略图格式不对，下载默认logo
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
	 * Same image choice as the "sinaweibo" listener, with the "qqweibo" action.
	 */
	private OnClickListener txweibolistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1
						|| thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "qqweibo");
				} else {//缩略图格式不对，下载默认logo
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
	 * The two WeChat targets show a progress dialog first; downloadpic's callbacks or doshare
	 * dismiss it.
	 */
	private OnClickListener weixinlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			pd = ProgressDialog.show(v.getContext(), "", context.getString(R.string.processing_pleasewait));
            // Back closes the dialog; returning false leaves the key to normal dialog handling.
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
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1
						|| thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "weixin");
				} else {//缩略图格式不对，下载默认logo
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
	 * Same as the "weixin" listener but with the "wxpyq" action.
	 */
	private OnClickListener wxpyqlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			pd = ProgressDialog.show(v.getContext(), "", context.getString(R.string.processing_pleasewait));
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
			if (!thumb.equals("")) {
				if (thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1
						|| thumb.indexOf(".png") > -1) {
					downloadpic(thumb, "wxpyq");
				} else {//缩略图格式不对，下载默认logo
					thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
					downloadpic(thumb, "wxpyq");
				}
			} else {
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
				downloadpic(thumb, "wxpyq");
			}
		}
	};
	private Fx_Dialog fxdialog;
	private RelativeLayout sinaweibolayout;
	private RelativeLayout txweibolayout;
	private RelativeLayout weixinlayout;
	private RelativeLayout wxpyqlayout;
	private TextView fxcancel;
	/**
	 * Empty until a download succeeds; later it names the file under PictureUtil.getAlbumPath().
	 */
	private String downpicname="";//下载的图片名
	
	// 微信
    public static final String APP_ID = MyConstants.Config.APP_ID; // 微信APPID
    /**
     * Created anew and registered with APP_ID on every WeChat share.
     */
    private IWXAPI api;
	// 腾讯微博
	private Weibo mWeibo = null;
	// 新浪微博
	private WeiboAuth mWeiboAuth;
	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;
	private StatusesAPI mStatusesAPI;
	private IWeiboShareAPI mWeiboShareAPI = null;

	private Bundle savedInstanceState; 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outurl_content_main);
		preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		
		context = this;
		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		// Only a non-null extra replaces the empty default, so the empty check in the share
		// listeners still works.
		if (getIntent().getStringExtra("thumb") != null) {
			thumb = getIntent().getStringExtra("thumb");
		}
		// Must come after the extras are read, because init loads url and the listeners use title
		// and thumb.
		findviewbyid();
	}

	@SuppressWarnings("deprecation")
	private void findviewbyid() {
		backbutton = (ImageView) findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webview = (WebView) findViewById(R.id.webview);
		refreshing = (RelativeLayout) findViewById(R.id.refreshing);
		refreshtxt = (TextView) findViewById(R.id.refreshtxt);
		textsizeset = (ImageView) findViewById(R.id.textsizeset);
		textsizeset.setOnClickListener(tssetlistener);
		// tssetstr must be set before init, which maps it to a WebSettings text size.
		tspreferences = getSharedPreferences("appset", Context.MODE_PRIVATE);
		tssetstr = tspreferences.getString("textsize", "Middle");
		// With no connected network the retry overlay stays shown; a tap hides it and calls init
		// without checking the network again.
		if (isNetworkAvailable(context)) {// 是否有可用网络 true：有，false：没有
			refreshing.setVisibility(View.GONE);

			init();
		} else {
			Toast.makeText(context, context.getString(R.string.the_current_not_available_network),
					Toast.LENGTH_LONG).show();
			refreshing.setVisibility(View.VISIBLE);
			refreshtxt.setText(context.getString(R.string.network_exception_clickthescreen_retry));
			refreshtxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshing.setVisibility(View.GONE);
					init();
				}
			});
		}
		// No listener is set here; share does nothing until onPageFinished attaches sharelistener.
		share = (ImageView) findViewById(R.id.share);
	}

	@SuppressWarnings("deprecation")
	private void init() {
		webSettings = webview.getSettings();
		// Four separate checks; a value matching none of them leaves the WebView's default size.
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
		webSettings.setJavaScriptEnabled(true); // setJavaScriptEnabled true允许使用js
		webSettings.setUseWideViewPort(true); // 设置是否扩大视口，当页面包含一个视口meta标签使用宽页面
		webSettings.setSupportZoom(true); // 设置支持缩放
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
		webview.setWebChromeClient(new WebChromeClient());
		
		// Dismissed in onPageFinished or by the back key.
		pd = ProgressDialog.show(context, "", context.getString(R.string.loading));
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
        
		webview.loadUrl(url);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {// 异步，所以有可能完成view加载的时候还没有跳转到新的页面上
				pd.dismiss();
				// onPageFinished runs for every page loaded in this view, so the same listener is
				// set again on each link or redirect.
				share.setOnClickListener(sharelistener);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps every link inside this WebView; returning true tells the WebView the load
				// was handled here.
				view.loadUrl(url);
				return true;
			}
		});
		// Back walks the page history; on the first page it returns false and the Activity's own
		// back handling runs.
		webview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN counts, so one press goes back one page, not two.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (webview.canGoBack()) {
						webview.goBack();
						return true;
					}
				}
				return false;
			}
		});

	}

	// 判断是否有可用网络
	public static boolean isNetworkAvailable(Context context) {
		// True as soon as any reported network is CONNECTED; a missing manager or an empty or null
		// array gives false.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] infoArr = cm.getAllNetworkInfo();
			if (infoArr != null && infoArr.length != 0) {
				for (int i = 0; i < infoArr.length; i++) {
					if (infoArr[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void downloadpic(String pic, final String action) {
		// The downloaded file name acts as a cache. It is set once a download has succeeded, and
		// every later share reuses the same file, whatever thumb or action is passed now.
		if (downpicname.equals("")) {
			// Six random characters plus ".jpg", for example "k3x9a0.jpg", saved in the album
			// folder.
			final String name = getRandomString(6) + ".jpg";
			FinalHttp fh = new FinalHttp();
			// 下载的地址
			fh.download(pic, PictureUtil.getAlbumPath() + name,
					new AjaxCallBack<File>() {
						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onSuccess(File t) {
							super.onSuccess(t);
							// The download path closes the progress dialog itself; doshare
							// dismisses it again.
							pd.dismiss();
							// Stored before sharing, so every later share, for any target, reuses
							// this file.
							downpicname = name;
							doshare(downpicname, action);
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							// 下载失败，下次分享时重新下载
							downpicname = "";
							pd.dismiss();
							Toast.makeText(context.getApplicationContext(),
									context.getString(R.string.the_network_is_not_ok)
											, Toast.LENGTH_SHORT).show();
						}
					});
		} else {
			// The cached file is used without checking that it still exists.
			doshare(downpicname, action);
		}
	}

	/**
	 * Copies the login JSON into the shared Tencent instance only when token, expiry and openid
	 * are all non-empty; a missing key throws and is swallowed, leaving the instance unchanged.
	 * Here expires_in is the raw value from the response, not the absolute time kept in
	 * preferences.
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

	/**
	 * Chooses the target by comparing action with four names; an action matching none sends
	 * nothing.
	 */
	private void doshare(String picname, String action) {
		pd.dismiss();
		// 分享到新浪微博
		if (action.equals("sinaweibo")) {
			mAccessToken = AccessTokenKeeper.readAccessToken(this);
			// Expiry time and now are in milliseconds, and dividing by 1000 gives whole seconds
			// left: 5,000 ms left gives 5 and posts, while 500 ms gives 0 and starts
			// authorization.
			if ((Long.parseLong(mAccessToken.getExpiresTime() + "") - System
					.currentTimeMillis()) / 1000 > 0) {
				mStatusesAPI = new StatusesAPI(mAccessToken);
				// The post text is the page title followed directly by url, with the downloaded
				// picture attached.
				mStatusesAPI.upload(webview.getTitle() + url, BitmapFactory
						.decodeFile(PictureUtil.getAlbumPath() + picname), null,
						null, mListener);
				Toast.makeText(this, "开始发送信息...", Toast.LENGTH_LONG).show();
			} else {
				// AuthListener only saves the new token, so the post itself waits for a later
				// share.
				dosinaauth();
			}
		}
		// 分享到腾讯微博
		if (action.equals("qqweibo")) {
			// A new Tencent instance is built from the values BaseUiListener stored in "userinfo".
			MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid,
					context.getApplicationContext());
			String openid = preferences.getString("openid", "");
			MyConstants.Config.mTencent.setOpenId(openid);
			String access_token = preferences.getString("access_token", "");
			String expires_in = preferences.getString("expires_in", "");
			// An empty expiry becomes "0" so parseLong does not throw and the token counts as
			// expired.
			if(expires_in.equals("")){
				expires_in="0";
			}
			// The stored expiry is an absolute time in milliseconds, so this passes the seconds
			// left: a value 7,200,000 ms ahead becomes "7200".
			MyConstants.Config.mTencent.setAccessToken(access_token,
					(Long.parseLong(expires_in) - System.currentTimeMillis())/ 1000
							+ "");
			if ((Long.parseLong(expires_in) - System.currentTimeMillis())/ 1000 > 0) {
				String filePath = PictureUtil.getAlbumPath() + picname;
				mWeibo = new Weibo(this, MyConstants.Config.mTencent.getQQToken());
				mWeibo.sendPicText(webview.getTitle() + url, filePath,new TQQApiListener(context));
			} else{
				// Login runs only if the session is invalid; its result is saved by qqListener,
				// and the post waits for a later share.
				if (!MyConstants.Config.mTencent.isSessionValid())
					MyConstants.Config.mTencent.login(this, "all", qqListener);
			}
		}
		// 分享到微信朋友
		if (action.equals("weixin")) {
	        api = WXAPIFactory.createWXAPI(this, APP_ID);
	        api.registerApp(APP_ID);
	        WXWebpageObject webpage = new WXWebpageObject();
	        webpage.webpageUrl = url;
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	        msg.title = webview.getTitle();
	        msg.description = webview.getTitle();
	        // The downloaded image is scaled to 100 by 100 for the thumbnail; with no file name
	        // the launcher icon is used.
	        if(!picname.equals("")){
	        	Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath()+picname);
		        Bitmap thumbBmp = zoomImage(bmp, 100, 100);
		        // Recycling the source is why zoomImage must hand back a distinct bitmap.
		        bmp.recycle();
		        msg.thumbData=Util.bmpToByteArray2(thumbBmp, true);
	        }else{
	        	msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), true);
	        }
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        // The transaction is "webpage" followed by the current milliseconds, so repeated
	        // requests carry different ids.
	        req.transaction = buildTransaction("webpage");
	        req.message=msg;
	        // Session sends to a chat; the "wxpyq" branch below differs only in using
	        // WXSceneTimeline.
	        req.scene = SendMessageToWX.Req.WXSceneSession;
	        api.sendReq(req);
	        // The share dialog closes right after the request is handed over, without waiting for
	        // a reply.
	        fxdialog.dismiss();
		}
		// 分享到微信朋友圈
		if (action.equals("wxpyq")) {
	        api = WXAPIFactory.createWXAPI(this, APP_ID);
	        api.registerApp(APP_ID);
	        WXWebpageObject webpage = new WXWebpageObject();
	        webpage.webpageUrl = url;
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	        msg.title = webview.getTitle();
	        msg.description = webview.getTitle();
	        if(!picname.equals("")){
	        	Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath()+picname);
		        Bitmap thumbBmp = zoomImage(bmp, 100, 100);
		        bmp.recycle();
		        msg.thumbData=Util.bmpToByteArray2(thumbBmp, true);
	        }else{
	        	msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), true);
	        }
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        req.transaction = buildTransaction("webpage");
	        req.message=msg;
	        req.scene = SendMessageToWX.Req.WXSceneTimeline;
	        api.sendReq(req);
	        fxdialog.dismiss();
		}
	}

	/**
	 * Builds the Weibo auth with key, redirect URL and scope list, registers the share API, adds a
	 * cancel toast for the client download prompt when no client is installed, then starts SSO
	 * authorization reporting to AuthListener.
	 */
	private void dosinaauth() {
		mWeiboAuth = new WeiboAuth(this, "YOUR_SINA_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_SINA_APP_KEY");
		mWeiboShareAPI.registerApp();
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI
					.registerWeiboDownloadListener(new IWeiboDownloadListener() {
						@Override
						public void onCancel() {
							Toast.makeText(Outurl_Content_Activity.this,
									"取消下载", Toast.LENGTH_SHORT).show();
						}
					});
		}
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(),(IWeiboHandler.Response) Outurl_Content_Activity.this);
		}
		// Kept in a field so onActivityResult can forward the result of the authorization screen.
		mSsoHandler = new SsoHandler(Outurl_Content_Activity.this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			mSsoHandler
					.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
    /**
     * Scales each axis on its own, so the aspect ratio is not kept: a 400 by 200 image gets
     * factors 0.25 and 0.5 and comes out 100 by 100.
     */
    public Bitmap zoomImage(Bitmap bgimage, int newWidth, int newHeight) {
    	// 获取这个图片的宽和高
    	int width = bgimage.getWidth();
    	int height = bgimage.getHeight();
    	// 创建操作图片用的matrix对象
    	Matrix matrix = new Matrix();
    	// 计算缩放比例
    	float scaleWidth = ((float) newWidth) / width;
    	float scaleHeight = ((float) newHeight) / height;
    	// 缩放图片动作
    	matrix.postScale(scaleWidth, scaleHeight);
    	Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height,matrix, true);
    	// An image already at that size comes back as itself, which the caller recycles: copy it.
    	if (bitmap == bgimage) {
    		bitmap = bgimage.copy(bgimage.getConfig() == null ? Bitmap.Config.ARGB_8888
    				: bgimage.getConfig(), false);
    	}
    	return bitmap;
    }
    
    /**
     * A null type gives just the current milliseconds; otherwise type is prefixed to them.
     */
    private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
    }
    
    /**
     * Each character is drawn uniformly from 36 lowercase letters and digits, so length 6 yields
     * strings such as "a0b9zz".
     */
    public static String getRandomString(int length){ //length表示生成字符串的长度  
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";     
        Random random = new Random();     
        StringBuffer sb = new StringBuffer();     
        for (int i = 0; i < length; i++) {     
            int number = random.nextInt(base.length());     
            sb.append(base.charAt(number));     
        }     
        return sb.toString();     
    } 

	// 腾讯微博
	IUiListener qqListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
		}
	};
	/**
	 * Handles the QQ login result: rejects a null or empty response, stores openid, token and an
	 * absolute expiry in "userinfo", then calls doComplete.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			if (null == response) {
				Util.showResultDialog(Outurl_Content_Activity.this, "返回为空", "登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			// An empty JSON object is treated as a failed login, like a null response.
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Util.showResultDialog(Outurl_Content_Activity.this, "返回为空", "登录失败");
				return;
			}
			SharedPreferences.Editor edit = preferences.edit();
			JSONObject values = (JSONObject) response;
			try {
				edit.putString("openid", values.getString("openid"));
				edit.putString("access_token", values.getString("access_token"));
				// Turns expires_in seconds into an absolute time in milliseconds, for example now
				// + 7200 * 1000, which doshare later compares with the clock.
				edit.putString("expires_in", System.currentTimeMillis() +
						 Long.parseLong(values.getString("expires_in")) * 1000+"");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			edit.commit();
			doComplete((JSONObject) response);
		}

		/**
		 * Empty hook for subclasses; qqListener overrides it.
		 */
		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Util.toastMessage(Outurl_Content_Activity.this, "onError: " + e.errorDetail);
			Util.dismissDialog();
		}

		@Override
		public void onCancel() {
			Util.toastMessage(Outurl_Content_Activity.this, "onCancel: ");
			Util.dismissDialog();
		}
	}
	/**
	 * Reports the picture post started in doshare: success closes the share dialog and shows a
	 * toast, failure runs the base handling and then shows a toast.
	 */
	private class TQQApiListener extends BaseUIListener {

		public TQQApiListener(Context mContext) {
			super(mContext);
		}

		@Override
		public void onError(UiError e) {
			super.onError(e);
			Toast.makeText(Outurl_Content_Activity.this,"发送失败", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onComplete(Object response) {
			// The base onComplete is not called, so only this dialog close and toast happen on
			// success.
			fxdialog.dismiss();
			Toast.makeText(Outurl_Content_Activity.this, "已发送", Toast.LENGTH_LONG)
					.show();
		}
	}
	// 新浪微博
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(
						Outurl_Content_Activity.this, mAccessToken);
				Toast.makeText(Outurl_Content_Activity.this, "授权成功",
						Toast.LENGTH_SHORT).show();
			} else {
				// When the response holds a code instead of a token, it is appended to the failure
				// message.
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(Outurl_Content_Activity.this, message, Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(Outurl_Content_Activity.this,
					"取消授权", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Outurl_Content_Activity.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	/** 微博发送接口的回调 */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			// An empty response shows no message at all.
			if (!TextUtils.isEmpty(response)) {
				if (response.startsWith("{\"created_at\"")) {
					fxdialog.dismiss();
					Toast.makeText(Outurl_Content_Activity.this, "发送成功", Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(Outurl_Content_Activity.this, "发送失败", Toast.LENGTH_LONG)
							.show();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Outurl_Content_Activity.this, "发送失败", Toast.LENGTH_LONG).show();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		webview.onResume();
		StatService.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		webview.onPause();
		StatService.onPause(this);
	}
}
