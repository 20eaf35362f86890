/*
 * Shows one goods page in a WebView, lets a logged-in user go on to order it, and shares the page
 * through several social SDKs. Loading starts in onCreate through findviewbyid and init. When a
 * page on the launch url's host finishes, injected JavaScript hands the page's HTML back through
 * InJavaScriptLocalObj, which fills thumb, goodstitle, price and goodsid. The buy button passes
 * those fields to GenerateOrderActivity, or opens UserLogin while uid is "0". Share buttons
 * download thumb once through downloadpic and then call doshare for the chosen target, with SSO or
 * QQ login taking over when no stored token is still valid, and a PAYSUCCED broadcast closes the
 * screen through payhandler.
 */
package com.e23.ajn.mall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.AccessTokenKeeper;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.qq.BaseUIListener;
import com.e23.ajn.sina.StatusesAPI;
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
import java.util.ArrayList;
import java.util.Random;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Views are touched only on the main thread, while pageOnGoodsHost, thumb, Imgs, goodstitle, price
 * and goodsid are also written from the WebView's JavaScript bridge thread.
 */
public class GoodsShowActivity extends Activity {	
	private Bundle savedInstanceState;
	private SharedPreferences preferences;
	private WebSettings webSettings;
	private Context context;
	private String url;
	/**
	 * Read from the userinfo preferences with "0" as the default, which is the value buylistenter
	 * treats as not logged in; onResume reads it again.
	 */
	private String uid;
	private String title;
	/**
	 * Share image URL; showSource sets it to the first img of the page's aijinan element or to
	 * empty, and the share listeners replace an empty value, or one without a jpg, jpeg or png
	 * extension, with the fallback logo under MyConstants.Config.appc.
	 */
	private String thumb;
	private WebView webview;
	private RelativeLayout refreshing;
	private TextView refreshtxt;
	private ImageView backbotton;
	/**
	 * One field serves both the page-loading dialog and the share-sending dialogs; each show
	 * replaces the reference, so every later dismiss acts on the most recent dialog.
	 */
	private ProgressDialog pd;
	private ImageView share;
	private Fx_Dialog fxdialog;
	private RelativeLayout sinaweibolayout;
	private RelativeLayout txweibolayout;
	private RelativeLayout weixinlayout;
	private RelativeLayout wxpyqlayout;
	private TextView fxcancel;
	BroadcastPay broadcastPay;
	/**
	 * These stay null until getgoodsinfo runs; the buy button is made visible in onPageFinished,
	 * right after the script that calls getgoodsinfo is queued.
	 */
	private String goodstitle;
	private String goodsid;
	private String price;
	private ImageView confirmbuy;
	/**
	 * Tells whether the last page started or finished on the launch url's host; it is volatile
	 * because WebView callbacks write it on the main thread while the bridge methods read it on
	 * another thread.
	 */
	private volatile boolean pageOnGoodsHost = false;
	/**
	 * Runs on the main thread; what == 1, sent by BroadcastPay, closes the activity, and any other
	 * value does nothing.
	 */
	Handler payhandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what)
            {
            case 1: 
            	finish();
            default:
                break;
            }
        }
	};
	
	/**
	 * A logged-in user gets the order screen with the scraped title, goods id and price, which are
	 * null if the page has not supplied goods info yet; otherwise UserLogin opens with layoutshow
	 * "1".
	 */
	View.OnClickListener buylistenter = new View.OnClickListener(){

		public void onClick(View v) {
			if(!uid.equals("0"))
			{
				Intent i = new Intent();
				i.setClass(context,GenerateOrderActivity.class);
				i.putExtra("title", goodstitle);
				i.putExtra("goodsid", goodsid);
				i.putExtra("price", price);
				GoodsShowActivity.this.startActivity(i);
			}else{
				Intent i = new Intent();
				i.setClass(context, UserLogin.class);
				i.putExtra("layoutshow", "1");
				GoodsShowActivity.this.startActivity(i);
			}
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_show_layout);
		preferences = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		uid=preferences.getString("uid", "0");
		context = this;
		url = getIntent().getStringExtra("url");
		
		// BroadcastPay only relays to payhandler, so finish() always runs on the main thread.
		broadcastPay = new BroadcastPay();

		//創建IntentFilter
		IntentFilter filter = new IntentFilter();
		//指定BroadcastReceiver監聽的Action
		filter.addAction("PAYSUCCED");
		//註冊BroadcastReceiver
		registerReceiver(broadcastPay, filter);
		// Binding the views also starts the page load, so url must already be read at this point.
		findviewbyid();
	}
	private void findviewbyid(){
		backbotton=(ImageView)findViewById(R.id.backbotton);
		backbotton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		webview = (WebView)findViewById(R.id.goods_show_webview);
		refreshing = (RelativeLayout)findViewById(R.id.refreshing_layout);
		refreshtxt = (TextView)findViewById(R.id.refresh_but);
		// Any connected network lets init load at once; otherwise a refresh bar is shown, and
		// tapping it runs init without checking the network again.
		if (isNetworkAvailable(context)) {	
			refreshing.setVisibility(View.GONE);
			init();
		}else {
			Toast.makeText(context, context.getString(R.string.nonetwork), Toast.LENGTH_LONG).show();
			refreshing.setVisibility(View.VISIBLE);
			refreshtxt.setText(context.getString(R.string.refresh_but));
			refreshtxt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					refreshing.setVisibility(View.GONE);
					init();
				}
			});
		}
		// The share button gets its listener only in onPageFinished, so taps before the first page
		// finishes do nothing.
		share=(ImageView)findViewById(R.id.webshares);
		confirmbuy = (ImageView)findViewById(R.id.confirm_buy);
		confirmbuy.setOnClickListener(buylistenter);
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void init(){		
		webSettings = webview.getSettings();
		webSettings.setUseWideViewPort(true);   //设置此属性，可任意比例缩放
        webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		 webSettings.setUseWideViewPort(true);
		 // local_obj is the name the scripts injected in onPageFinished call into.
		 webview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		 webSettings.setSupportZoom(true);
	      // With LOAD_NO_CACHE every load goes to the network, so the scraped goods info matches
	      // the server's current page.
	      webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		   webview.setWebChromeClient(new WebChromeClient());
		   pd = ProgressDialog.show(context, "", context.getString(R.string.page_loading));
		   // Back dismisses the loading dialog; returning false leaves the key to the dialog's
		   // normal handling.
		   pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode , KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						pd.dismiss();
						}
					return false;
				}
			});
			webview.loadUrl(url);
			
	    	webview.setWebViewClient(new WebViewClient(){
	    		@Override
	    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    			// Recomputed at both start and finish, so a redirect off the host clears the
	    			// flag before that page can push data through the bridge.
	    			pageOnGoodsHost = isSameHost(url, GoodsShowActivity.this.url);
	    			super.onPageStarted(view, url, favicon);
	    		}
	    		@Override
	    		public void onPageFinished(WebView view, String url) {
	              pd.dismiss();
	              pageOnGoodsHost = isSameHost(url, GoodsShowActivity.this.url);
	              // Only pages on the launch host feed the bridge. showSource and getgoodsinfo
	              // check the flag again because the calls arrive later, on another thread. If an
	              // element id is missing, its script throws and that bridge call never happens.
	              if (pageOnGoodsHost) {
	            	  view.loadUrl("javascript:window.local_obj.showSource(''+document.getElementById('aijinan').innerHTML+'');");
	            	  view.loadUrl("javascript:window.local_obj.getgoodsinfo(''+document.getElementById('goodsinfo').innerHTML+'');");
	              }
	              share.setOnClickListener(sharelistener);
	              confirmbuy.setVisibility(View.VISIBLE);
	    		
	    		}
	    		@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Same-host links stay in this WebView; others go to whatever app handles
					// ACTION_VIEW, and with no such app the click is silently dropped. Returning
					// true in both cases keeps the WebView from loading the url on its own.
					if (isSameHost(url, GoodsShowActivity.this.url)) {
						view.loadUrl(url);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
						}
					}
					return true;
			    } 
	    		@Override
	    		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			    	super.onReceivedError(view, errorCode, description, failingUrl);
			    	pd.dismiss();
			    	refreshing.setVisibility(View.VISIBLE);
			    	refreshtxt.setText(context.getString(R.string.refresh_but));
			    	refreshtxt.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							refreshing.setVisibility(View.GONE);
							init();
						}
					});   
			    	
	    		}
	    	});
	       
	    	Handler dcHandler = new Handler();  
			 final Object obj  = new Object(){  
			  };
			 webview.addJavascriptInterface(obj, "goods");
			    							 
			// Back steps through the WebView history first; only when there is nothing to go back
			// to does the key reach the activity and close it.
			webview.setOnKeyListener(new View.OnKeyListener() {  
			    @Override  
			    public boolean onKey(View v, int keyCode, KeyEvent event) {  
			        if (event.getAction() == KeyEvent.ACTION_DOWN) {  
			            if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {  
			                webview.goBack();//返回上个页面  
			                return true;  
			            }  
			        }  
			        return false;  
			    }  
			});     
	  
	}
	private View.OnClickListener sharelistener = new View.OnClickListener() {
		
		// TextUtils.isEmpty is also true for null, so thumb is never null once the dialog's
		// targets can be tapped.
		public void onClick(View v) {
			if(TextUtils.isEmpty(thumb))
			{
				thumb = MyConstants.Config.appc+"ajnapi/fxapplogo.jpg";
			}
			fxdialog = new Fx_Dialog(context);
			fxdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);			
			fxdialog.setCanceledOnTouchOutside(true); 
			fxdialog.show();
			View v1 = fxdialog.getCustomView();
			sinaweibolayout = (RelativeLayout)v1.findViewById(R.id.sinaweibolayout);
			sinaweibolayout.setOnClickListener(sinaweibolistener);
			txweibolayout = (RelativeLayout)v1.findViewById(R.id.txweibolayout);
			txweibolayout.setOnClickListener(txweibolistener);
			weixinlayout = (RelativeLayout)v1.findViewById(R.id.weixinlayout);
			weixinlayout.setOnClickListener(weixinlistener);
			wxpyqlayout = (RelativeLayout)v1.findViewById(R.id.wxpyqlayout);
			wxpyqlayout.setOnClickListener(wxpyqlistener);
			fxcancel = (TextView)v1.findViewById(R.id.fxcancel);
			fxcancel.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					fxdialog.dismiss();					
				}
			});
		}
	}; 
	
	private View.OnClickListener sinaweibolistener = new View.OnClickListener() {
		
		// thumb is kept if it contains .jpg, .jpeg or .png anywhere, so a URL with .png before a
		// query string passes; otherwise it becomes the fallback logo before the download. This
		// target opens no sending dialog of its own.
		public void onClick(View v) {
			if(!thumb.equals(""))
			{
				if ((thumb.indexOf(".jpg")>-1)||(thumb.indexOf(".jpeg")>-1)||(thumb.indexOf(".png")>-1)) {
					downloadpic(thumb,"sinaweibo");
				}else {
					thumb = MyConstants.Config.appc+"ajnapi/fxapplogo.jpg";
					downloadpic(thumb,"sinaweibo");
				}
			}else {
				thumb = MyConstants.Config.appc+"ajnapi/fxapplogo.jpg";
				downloadpic(thumb,"sinaweibo");
			}
		}
	}; 
	private View.OnClickListener txweibolistener = new View.OnClickListener() {
		
		// Same image rule as the Sina target, shared through the qqweibo branch of doshare.
		public void onClick(View v) {
			if(!thumb.equals(""))
			{
				if ((thumb.indexOf(".jpg")>-1)||(thumb.indexOf(".jpeg")>-1)||(thumb.indexOf(".png")>-1)) {
					downloadpic(thumb,"qqweibo");
				}else {
					thumb = MyConstants.Config.appc+"ajnapi/fxapplogo.jpg";
					downloadpic(thumb,"qqweibo");
				}
			}else {
				thumb = MyConstants.Config.appc+"ajnapi/fxapplogo.jpg";
				downloadpic(thumb,"qqweibo");
			}
		}
	}; 
	private View.OnClickListener weixinlistener = new View.OnClickListener() {
		
		// Shows a sending dialog and then applies the same image rule; downloadpic's callbacks or
		// doshare dismiss the dialog.
		public void onClick(View v) {
			pd = ProgressDialog.show(v.getContext(), "", context.getString(R.string.share_sending));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode , KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						pd.dismiss();
						}
					return false;
				}
			});
			if(!thumb.equals(""))
			{
				if ((thumb.indexOf(".jpg")>-1)||(thumb.indexOf(".jpeg")>-1)||(thumb.indexOf(".png")>-1)) {
					downloadpic(thumb,"weixin");
				}else {
					thumb = MyConstants.Config.appc+"ajnapi/fxapplogo.jpg";
					downloadpic(thumb,"weixin");
				}
			}else {
				thumb = MyConstants.Config.appc+"ajnapi/fxapplogo.jpg";
				downloadpic(thumb,"weixin");
			}
		}
	}; 
	private View.OnClickListener wxpyqlistener = new View.OnClickListener() {
		
		// Same flow as weixinlistener; doshare tells the two apart only by the action string and
		// uses the timeline scene for wxpyq.
		public void onClick(View v) {
			pd = ProgressDialog.show(v.getContext(), "", context.getString(R.string.share_sending));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode , KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						pd.dismiss();
						}
					return false;
				}
			});
			if(!thumb.equals(""))
			{
				if ((thumb.indexOf(".jpg")>-1)||(thumb.indexOf(".jpeg")>-1)||(thumb.indexOf(".png")>-1)) {
					downloadpic(thumb,"wxpyq");
				}else {
					thumb = MyConstants.Config.appc+"ajnapi/fxapplogo.jpg";
					downloadpic(thumb,"wxpyq");
				}
			}else {
				thumb = MyConstants.Config.appc+"ajnapi/fxapplogo.jpg";
				downloadpic(thumb,"wxpyq");
			}
		}
	}; 
	
	

	/**
	 * Absolute src URLs of every img found by the last accepted showSource call; only the first
	 * one is used.
	 */
	private ArrayList<String> Imgs = new ArrayList<String>();  
    /**
     * Page JavaScript calls these methods on the WebView's bridge thread, not the main thread, so
     * they only assign fields and touch no views.
     */
    final class InJavaScriptLocalObj {  
        @JavascriptInterface  
        public void showSource(String html) {  
        	if (!pageOnGoodsHost) {
        		return;
        	}
        	Imgs.clear();
        	Document doc = Jsoup.parse(html);              
            Elements s = doc.select("img");  
            for(Element e : s){  
                Imgs.add(e.absUrl("src"));
            }  
            if(Imgs.size()>0) 
            {          	
            	thumb = Imgs.get(0);
            }else {
				thumb = "";
			}
        }  
        
       @JavascriptInterface
       public void getgoodsinfo(String html) {
    	    if (!pageOnGoodsHost) {
    	    	return;
    	    }
    	    String[] ga = html.split("\\|");
    		goodstitle = ga[0];
    		price = ga[1];
    		goodsid = ga[2];
		}
    }  
	
	/**
	 * Compares only the hosts, ignoring case, scheme, port and path, so hosts "Shop" and "shop"
	 * match. A null input, or a url with no host such as about:blank, never matches.
	 */
	private static boolean isSameHost(String target, String base) {
		if (target == null || base == null) {
			return false;
		}
		String targetHost = Uri.parse(target).getHost();
		String baseHost = Uri.parse(base).getHost();
		return targetHost != null && baseHost != null && targetHost.equalsIgnoreCase(baseHost);
	}

	/**
	 * True as soon as any network from getAllNetworkInfo is CONNECTED; false if the service or the
	 * list is missing.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
		//如果仅仅是用来判断网络连接则可以使用 cm.getActiveNetworkInfo().isAvailable(); 
			NetworkInfo[] info = cm.getAllNetworkInfo();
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
	 * Name of the last successful share image download; while it is empty the next share
	 * downloads, and afterwards every share reuses that file even if thumb has changed.
	 */
	private String downpicname = "";
	private void downloadpic(String thumb,final String action)
	{
		if (downpicname.equals("")) {
			// 文件下载完成后才记下文件名，下载中再次分享则另行下载
			final String name = getRandomString(6)+".jpg";
			FinalHttp fh = new FinalHttp();
			fh.download(thumb, PictureUtil.getAlbumPath()+name,new AjaxCallBack<File>() {
				
				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onSuccess(File t) {
					super.onSuccess(t);
					pd.dismiss();					
					// The name is stored before doshare, so any later share skips the download.
					downpicname = name;
					doshare(downpicname,action);					
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					pd.dismiss();
					// 下载失败时清空文件名，下次分享重新下载
					downpicname = "";
					Toast.makeText(getApplicationContext(), context.getString(R.string.share_sendfaild), Toast.LENGTH_SHORT).show();
				}
				
			});
		}else {
			doshare(downpicname,action);
		}
	}
	
	/**
	 * Applies a QQ login result to the shared MyConstants.Config.mTencent only when token, expiry
	 * and openid are all non-empty; a missing key throws inside the try and leaves mTencent
	 * unchanged.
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
		} catch(Exception e) {
		}
	}
	
	/**
	 * Sends the downloaded image or page link to the target named by action. The Sina and QQ
	 * branches check for a live stored token and start the matching login when there is none.
	 * After that login the user has to share again.
	 */
	private void doshare(String picname,String action)
	{
		pd.dismiss();
		if (action.equals("sinaweibo")) {
			mAccessToken = AccessTokenKeeper.readAccessToken(this);			
			// getExpiresTime is in absolute milliseconds, so this gives seconds left: an expiry
			// 90,000 ms ahead gives 90 and posts, while a past expiry starts SSO instead.
			long double_time=(Long.parseLong(new StringBuilder(String.valueOf(mAccessToken.getExpiresTime())).toString())-System.currentTimeMillis())/1000;
			if(double_time>0)
			{
				mStatusesAPI = new StatusesAPI(mAccessToken);
				// The status text is the page title followed by the launch url, and the picture is
				// the file downloadpic saved.
				mStatusesAPI.upload(webview.getTitle()+url, BitmapFactory.decodeFile(PictureUtil.getAlbumPath()+picname), null, null,
								mListener);
				Toast.makeText(this, "开始发送信息...", Toast.LENGTH_LONG).show();
			}else {
				dosinaauth();
			}
		}
		if(action.equals("qqweibo"))
		{
			MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid, context.getApplicationContext());
			String openid = preferences.getString("openid", "");
			MyConstants.Config.mTencent.setOpenId(openid);
			String access_token = preferences.getString("access_token", "");
			String expires_in = preferences.getString("expires_in", "");
			// BaseUiListener stores expires_in as an absolute millisecond time; an empty value
			// becomes 0, so the lines below treat the token as expired.
			if (expires_in.equals("")) {
				expires_in = "0";
			}
			// The SDK receives the seconds left, e.g. a stored time 3,600,000 ms ahead becomes
			// "3600"; the same difference then decides between sending and logging in.
			MyConstants.Config.mTencent.setAccessToken(access_token, String.valueOf((Long.parseLong(expires_in)-System.currentTimeMillis())/1000));
			if((Long.parseLong(expires_in)-System.currentTimeMillis())/1000>0)
			{
					String filePath =PictureUtil.getAlbumPath()+picname;
					mWeibo = new Weibo(this, MyConstants.Config.mTencent.getQQToken()); 
					mWeibo.sendPicText(webview.getTitle()+url, filePath,
							new TQQApiListener(context));
				
			} else {
				// Login starts only when the SDK has no valid session; qqListener stores its
				// result for the next share.
				if (!MyConstants.Config.mTencent.isSessionValid()) {
					MyConstants.Config.mTencent.login(this,"all", qqListener);
				} 
			}
		}
		
		// WX messages carry the launch url as a web page titled with the page title; the scene
		// field is the only difference from the wxpyq branch.
		if (action.equals("weixin")) {
			//创建会话的消息对象
			api = WXAPIFactory.createWXAPI(this, APP_ID);
			api.registerApp(APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();  
			  webpage.webpageUrl = url;  
			  WXMediaMessage msg = new WXMediaMessage(webpage);  
			  msg.title = webview.getTitle();  
			  msg.description = title;  
			  // The downloaded image is scaled to 100 by 100 for thumbData and the full-size
			  // bitmap is recycled; an empty picname uses the bundled drawable instead.
			  if (!picname.equals("")) {
				  Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath()+picname);
				  Bitmap thumbBmp = zoomImage(bmp,100,100);
				  bmp.recycle();
				  msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
			  }else {
				  Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.fxdialogimg5);
	              msg.thumbData = Util.bmpToByteArray(thumb, true);
			  }
			  SendMessageToWX.Req req = new SendMessageToWX.Req();
			  req.transaction = buildTransaction("webpage");
			  req.message = msg;
			  req.scene = SendMessageToWX.Req.WXSceneSession;
			  api.sendReq(req);
			  fxdialog.dismiss();
			
		}
		// Same as the session branch, but posted to the timeline scene.
		if (action.equals("wxpyq")) {
			api = WXAPIFactory.createWXAPI(this, APP_ID);
			api.registerApp(APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();  
			  webpage.webpageUrl = url;  
			  WXMediaMessage msg = new WXMediaMessage(webpage);  
			  msg.title = webview.getTitle();  
			  msg.description = title;  
			  if (!picname.equals("")) {
				  Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath()+picname);
				  Bitmap thumbBmp = zoomImage(bmp,100,100);
				  bmp.recycle();
				  msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
			  }else {
				  Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.fxdialogimg5);
	              msg.thumbData = Util.bmpToByteArray(thumb, true);
			  }
			  SendMessageToWX.Req req = new SendMessageToWX.Req();
			  req.transaction = buildTransaction("webpage");
			  req.message = msg;
			  req.scene = SendMessageToWX.Req.WXSceneTimeline;
			  api.sendReq(req);
			  fxdialog.dismiss();
		}
	}

	/** 将图片缩放到指定宽高
	 * @param bgimage 要缩放的图片
	 * @param newWidth 目标宽度
	 * @param newHeight 目标高度
	 * @return 缩放后的图片
	 */
	public Bitmap zoomImage(Bitmap bgimage, int newWidth,int newHeight) { 
	     // 获取这个图片的宽和高 
	     float width = bgimage.getWidth(); 
	    float height = bgimage.getHeight(); 
	     // 创建操作图片用的matrix对象 
	     Matrix matrix = new Matrix(); 
	     // 计算宽高缩放率 
	     float scaleWidth = (float) newWidth / width; 
	    // Each axis scales on its own, so a 300 by 150 image gets factors 0.333 and 0.667 and
	    // becomes 100 by 100 with its aspect ratio changed.
	    float scaleHeight = (float) newHeight / height; 
	   // 缩放图片动作     
	    matrix.postScale(scaleWidth, scaleHeight); 
	     Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width, 
	             (int) height, matrix, true); 
	     // 原图已是目标大小时 createBitmap 返回原图本身，调用方随后回收原图，故返回副本
	     if (bitmap == bgimage) {
	    	 bitmap = bgimage.copy(bgimage.getConfig() == null ? Bitmap.Config.ARGB_8888
	    			 : bgimage.getConfig(), false);
	     }
	     return bitmap; 
	 } 
	

	
	 private SsoHandler mSsoHandler;

		/**
		 * Starts Sina SSO authorization; the result reaches AuthListener through onActivityResult,
		 * and the share that triggered it is not resent.
		 */
		private void dosinaauth() {
			mWeiboAuth = new WeiboAuth(this, APP_KEY, REDIRECT_URL, SCOPE);
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, APP_KEY);
			mWeiboShareAPI.registerApp(); 
			if (!mWeiboShareAPI.isWeiboAppInstalled())
			{
				mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() { 
					public void onCancel() {
						Toast.makeText(GoodsShowActivity.this,
								"取消下载", Toast.LENGTH_SHORT).show();
					}
				});  
			}
			if (savedInstanceState != null) {
				mWeiboShareAPI.handleWeiboResponse(getIntent(), (IWeiboHandler.Response)this);
				
			}
			mSsoHandler = new SsoHandler(GoodsShowActivity.this, mWeiboAuth);
			mSsoHandler.authorize(new AuthListener());
		}
		

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);

	        // SSO 授权回调
	        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
	        if (mSsoHandler != null) {
	            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
	        }
	    }

	    /** 微博认证授权回调类 */
		class AuthListener implements WeiboAuthListener {

			@Override
			public void onComplete(Bundle values) {
				// A valid token is saved with AccessTokenKeeper, and doshare reads it on the next
				// Sina share; otherwise any returned code is appended to the failure toast.
				mAccessToken = Oauth2AccessToken.parseAccessToken(values);
				if (mAccessToken.isSessionValid()) {
					AccessTokenKeeper.writeAccessToken(GoodsShowActivity.this, mAccessToken);
					Toast.makeText(GoodsShowActivity.this, "授权成功",Toast.LENGTH_SHORT).show();
				} else {
					String code = values.getString("code");
					String message ="授权失败";
					if (!TextUtils.isEmpty(code)) {
						message = message + "\nObtained the code: " + code;
					}
					Toast.makeText(GoodsShowActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onCancel() {
				Toast.makeText(GoodsShowActivity.this,"取消授权",Toast.LENGTH_LONG).show();
			}

			@Override
			public void onWeiboException(WeiboException e) {
				Toast.makeText(GoodsShowActivity.this,"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
			}

		}

		 // 应用的APP_KEY
		 private static final String 	APP_KEY      	= "YOUR_WEIBO_APP_KEY";

		 // 应用的回调页
		 private static final String		REDIRECT_URL	= "https://api.weibo.com/oauth2/default.html";
		 
		
		 // 应用申请的高级权限
		 private static final String		SCOPE	= "email,"
		+ "direct_messages_read,direct_messages_write,"
		+ "friendships_groups_read,friendships_groups_write,"
		+ "statuses_to_me_read,"
		+ "follow_app_official_microblog," + "invitation_write";
	  
		 private Oauth2AccessToken mAccessToken;

		 /**
		  * An upload counts as sent only when the response is a JSON object starting with a
		  * created_at field, which also closes the share dialog; other non-empty text shows
		  * failure, and an empty response shows nothing.
		  */
		 private RequestListener mListener = new RequestListener() {
     	 @Override
     	public void onComplete(String response) {
     		if (!TextUtils.isEmpty(response)) {
             	    if (response.startsWith("{\"created_at\"")) {
                       fxdialog.dismiss();
         	    	Toast.makeText(GoodsShowActivity.this, "发送成功", Toast.LENGTH_LONG).show();
                     } else {
         	    	Toast.makeText(GoodsShowActivity.this, "发送失败", Toast.LENGTH_LONG).show();
                     }
                 }
             }
        
             @Override
             public void onWeiboException(WeiboException e) {
             Toast.makeText(GoodsShowActivity.this, "发送失败",Toast.LENGTH_LONG).show();
         }
		 };
		 private StatusesAPI mStatusesAPI;
	
		


	
		 private Weibo mWeibo = null;
		 
		 public static final String APP_ID = MyConstants.Config.APP_ID;
		   private IWXAPI api;
		   
	   /**
	    * Draws each of length characters uniformly from lowercase letters and digits; length 0
	    * returns an empty string.
	    */
	   public static String getRandomString(int length){
		   String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		   Random random = new Random();
		   StringBuffer sb = new StringBuffer();
		   for(int i=0;i<length;++i){
		    int number = random.nextInt(base.length());
		    sb.append(base.charAt(number));
		   }
		   return sb.toString();
	   }
	   /**
	    * Gives each WX request a distinct transaction id, e.g. "webpage" followed by the current
	    * milliseconds; a null type yields the milliseconds alone.
	    */
	   private String buildTransaction(final String type) {
		   return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
		  }
	   
	   private IWeiboShareAPI mWeiboShareAPI = null;
	   
	   private WeiboAuth mWeiboAuth;
	   
////////////////////////////////////////////QQ////////////////////////////////////////////////////////////	
		 IUiListener qqListener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
					initOpenidAndToken(values);					
				}
			};
			
			/**
			 * Handles a QQ login response. Null or an empty JSON object shows a failure dialog.
			 * Otherwise openid, token and expiry go to userinfo, with expires_in seconds turned
			 * into an absolute time: 7200 becomes now plus 7,200,000 ms, the form doshare later
			 * subtracts now from.
			 */
			private class BaseUiListener implements IUiListener {
				@Override
				public void onComplete(Object response) {
					if (null == response) {						
						Util.showResultDialog(GoodsShowActivity.this, "返回为空", "登录失败");
						return;
					}
					JSONObject jsonResponse = (JSONObject) response;
					if(jsonResponse != null && jsonResponse.length() == 0){
						Util.showResultDialog(GoodsShowActivity.this, "返回为空", "登录失败");
						return;
					}else {
						SharedPreferences.Editor edit = preferences.edit();						
						JSONObject values = (JSONObject) response;						
						try {
							edit.putString("openid", values.getString("openid"));
							edit.putString("access_token", values.getString("access_token"));
							edit.putString("expires_in", String.valueOf(System.currentTimeMillis()+(Long.parseLong(values.getString("expires_in")))*1000));
							
						} catch (JSONException e) {
							e.printStackTrace();							
						}
						// Commits whatever was put before any JSONException, then passes the same
						// JSON to doComplete.
						edit.commit();
						doComplete((JSONObject)response);
					}
							
						
				}

				/**
				 * Empty hook; qqListener overrides it to load the token into mTencent.
				 */
				protected void doComplete(JSONObject values) {

				}

				@Override
				public void onError(UiError e) {
					Util.toastMessage(GoodsShowActivity.this, "onError: " + e.errorDetail);
					Util.dismissDialog();
				}

				@Override
				public void onCancel() {
					Util.toastMessage(GoodsShowActivity.this, "onCancel: ");
					Util.dismissDialog();
				}
			}
			/**
			 * Callback for the QQ picture post: success closes the share dialog, and failure runs
			 * the base handling before its toast.
			 */
			private class TQQApiListener extends BaseUIListener {
				public TQQApiListener(Context mContext) {
					super(mContext);
				}
				
				@Override
				public void onError(UiError e) {		    	
		   			super.onError(e);
		   			Toast.makeText(GoodsShowActivity.this, "发送失败", Toast.LENGTH_LONG).show();
		   		}
				@Override
		        public void onComplete(Object response) {
		            fxdialog.dismiss();
		            Toast.makeText(GoodsShowActivity.this,"已发送",Toast.LENGTH_LONG).show();
		        }			
			}
			
			@Override
			protected void onResume() {
				webview.onResume();
				// Reading uid again lets a login finished in UserLogin enable ordering without
				// reopening this screen.
				preferences = this.getSharedPreferences("userinfo", MODE_PRIVATE);
				uid=preferences.getString("uid", "0");
				super.onResume();
				StatService.onResume(this);
			}
			@Override
			public void onPause() {
		        super.onPause();
		        // Pauses WebView processing along with the activity and reports the pause to
		        // StatService.
		        webview.onPause();
		        StatService.onPause(this);
		    }
			@Override
			protected void onDestroy() {
				// 支付成功的广播要在本页停在后台时也能收到，故到销毁时才注销
				unregisterReceiver(broadcastPay);
				super.onDestroy();
			}

			/**
			 * Receives PAYSUCCED on the main thread and forwards it as message 1, which makes
			 * payhandler finish the activity.
			 */
			public class BroadcastPay extends BroadcastReceiver {		 
				@Override
				public void onReceive(Context context, Intent intent) {
					Message msg = payhandler.obtainMessage();
					msg.what = 1;
				    payhandler.sendMessage(msg);
				}
				}
			
}
