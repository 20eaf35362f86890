/*
 * Shows a news item's photo gallery as a swipeable pager, with a comment count, up and down vote
 * badges and sharing to Sina Weibo, Tencent Weibo and WeChat chat or moments. onCreate copies the
 * item's id, category, title, thumbnail and description from the starting intent and builds the
 * share link. initview then wires the buttons and calls getdata, whose reply goes to initdata;
 * initdata stores the counts and image list, creates the badges, and only then attaches the pager
 * adapter and page listener. Every share goes through downloadpic, which fetches the thumbnail
 * into a cached file, and then doshare, which branches on the action string "sinaweibo",
 * "qqweibo", "weixin" or "wxpyq".
 */
package com.e23.ajn.imgshow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.news.JsonUtils_News;
import com.e23.ajn.news.TujiPl;
import com.e23.ajn.news.Tuji_Model;
import com.e23.ajn.pc.ShareAuth;
import com.e23.ajn.qq.BaseUIListener;
import com.e23.ajn.sina.AccessTokenKeeper;
import com.e23.ajn.sina.StatusesAPI;
import com.e23.ajn.utils.BadgeView;
import com.e23.ajn.utils.Fx_Dialog;
import com.e23.ajn.utils.PictureUtil;
import com.e23.ajn.utils.Util;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.open.t.Weibo;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class Tuji extends FragmentActivity {

	private Context context;
	private SharedPreferences preferences;
	/**
	 * Shared by the gallery fetch and the vote requests; downloadpic uses its own local instance
	 * instead.
	 */
	private FinalHttp fh = new FinalHttp();
	private String newsid;
	private String catid;
	private String title;
	private String thumb;
	private String description;
	private ViewPager viewPager;
	private TextView indicate;
	private TextView titleview,descview;
	/**
	 * Only read, never assigned in this class, so it stays 0 and initdata always starts the
	 * indicator at "1/n".
	 */
	private int currentIndex;
	/**
	 * Replaced wholesale by initdata; the adapter reads it on every getCount and getItem, so the
	 * new list must be assigned before the adapter is attached.
	 */
	private List<Tuji_Model> imglist = new ArrayList<Tuji_Model>();
	/**
	 * Counts are kept as the server's strings and only parsed when incremented, so they stay "0"
	 * until initdata has parsed a reply.
	 */
	private String imgsstr="";private String plsumstr="0";private String dingstr="0";private String caistr="0";
	private TextView plimg;//评论按钮
	private ImageView writepl;//写评论按钮

	private TextView tv_ding,tv_cai;
	private ImageView dingimg,caiimg;//顶、踩按钮
	private BadgeView dingbadge,caibadge;

	private Animation animation;

	public static  final String APP_ID =  MyConstants.Config.APP_ID;
	private IWXAPI api;

	//新浪微博
	private StatusesAPI mStatusesAPI;
	private Oauth2AccessToken mAccessToken;
	//腾讯微博
	private Weibo mWeibo = null;

	/**
	 * The share link, marked with fx=1. Weibo posts append it directly after the title, and WeChat
	 * uses it as the webpage URL.
	 */
	private String fxurl = "";

	private ImageView shareimg;
	private Fx_Dialog fxdialog;
	private TextView fxcancel;
	private RelativeLayout sinaweibolayout,txweibolayout,weixinlayout,wxpyqlayout;

	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuji);
		context = this;
		// The "userinfo" preferences hold the openid, access_token and expires_in values that the
		// Tencent Weibo branch of doshare reads.
		preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		//获取传过来的参数
		newsid = getIntent().getStringExtra("newsid");
		catid = getIntent().getStringExtra("catid");
		title = getIntent().getStringExtra("title");
		thumb = getIntent().getStringExtra("thumb");
		// Defaults to "" because doshare assigns it directly to the WeChat message description.
		if(getIntent().getStringExtra("description") == null){
			description = "";
		}else{
			description = getIntent().getStringExtra("description");
		}
		// With catid "5" and newsid "42" this yields
		// ...index.php?m=content&c=index&a=show&catid=5&id=42&fx=1 after the configured base
		// address.
		fxurl = MyConstants.Config.appc + 
				"index.php?m=content&c=index&a=show&catid=" + catid + "&id=" + newsid + "&fx=1";
		// initview ends by calling getdata, so the gallery request already starts during onCreate.
		initview();
	}

	private void initview(){
		ImageView iv = (ImageView)findViewById(R.id.returnjb);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewPager = (ViewPager)findViewById(R.id.mainPager);
		indicate = (TextView)findViewById(R.id.pager_quan);
		titleview = (TextView)findViewById(R.id.tuji_title);
		descview = (TextView)findViewById(R.id.imgdesc);
		writepl = (ImageView)findViewById(R.id.writepl);
		writepl.setOnClickListener(pllistener);
		plimg = (TextView)findViewById(R.id.imgcomment);
		shareimg = (ImageView)findViewById(R.id.shareimg);
		shareimg.setOnClickListener(sharelistener);
		dingimg = (ImageView)findViewById(R.id.dingimg);dingimg.setOnClickListener(newsdinglistener);
		caiimg = (ImageView)findViewById(R.id.caiimg);caiimg.setOnClickListener(newscailistener);
		tv_ding = (TextView)findViewById(R.id.tv_ding);
		tv_cai = (TextView)findViewById(R.id.tv_cai);
		// One animation object serves both the ding and cai floating labels.
		animation = AnimationUtils.loadAnimation(context, R.anim.share_in);
		getdata();
	}

	//****************************处理顶踩*************************************
	private View.OnClickListener newsdinglistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			donewsdingcai("ding");
		}
	};
	private View.OnClickListener newscailistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			donewsdingcai("cai");
		}
	};
	/**
	 * Sends act, which is "ding" or "cai", as the action parameter. The UI changes only when the
	 * reply's "succeed" is "1"; any other value is ignored silently, and a parse error is only
	 * printed. After a success both vote listeners are cleared, so each screen instance accepts at
	 * most one vote.
	 */
	private void donewsdingcai(final String act){
		String newsdc = MyConstants.Config.appc + "index.php?m=content&c=appcontent&a=dingcai&id=" + newsid + "&action="+ act;
		fh.get(newsdc, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					if(new JSONObject(t.toString()).getString("succeed").equals("1")){
						if(act.equals("ding")){
							tv_ding.setVisibility(View.VISIBLE);
							tv_ding.startAnimation(animation);
							new Handler().postDelayed(new Runnable() { 
								@Override
								public void run() { 
									// Hides the floating label 1000 ms after it appears.
									tv_ding.setVisibility(View.GONE);
								}
							}, 1000); // 1秒
							// The badge is set from the old count plus one before dingstr itself
							// is bumped, so both end equal: "12" shows 13 and dingstr becomes
							// "13". There is no badge yet when the data request failed.
							if (dingbadge != null) {
								dingbadge.setText(Integer.parseInt(dingstr) + 1 + "");
							}
							dingstr = (Integer.parseInt(dingstr) + 1) + "";
							dingimg.setImageResource(R.drawable.icon_dinged);
							dingimg.setOnClickListener(null);
							caiimg.setOnClickListener(null);
						}
						if(act.equals("cai")){
							tv_cai.setVisibility(View.VISIBLE);
							tv_cai.startAnimation(animation);
							new Handler().postDelayed(new Runnable() { 
								@Override
								public void run() { 
									tv_cai.setVisibility(View.GONE);
								}
							}, 1000); // 1秒
							if (caibadge != null) {
								caibadge.setText(Integer.parseInt(caistr) + 1 + "");
							}
							// Same order as for ding: the badge shows the old count plus one, and
							// then caistr catches up to it.
							caistr = (Integer.parseInt(caistr) + 1) + "";
							caiimg.setImageResource(R.drawable.icon_caied);
							dingimg.setOnClickListener(null);
							caiimg.setOnClickListener(null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(context, context.getString(R.string.sb) , Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Passes the same four intent extras on. When the user comes back, onResume adds any comments
	 * recorded in the shared config.
	 */
	View.OnClickListener pllistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//点击写评论按钮
			Intent intent = new Intent();
			intent.setClass(context, TujiPl.class);
			intent.putExtra("newsid", newsid);
			intent.putExtra("catid", catid);
			intent.putExtra("title", title);
			intent.putExtra("thumb", thumb);
			startActivity(intent);
		}
	};
	//********************************滚动viewpager************************************	
	private int lastPositon;
	/**
	 * Because this is a state adapter, off-screen pages may be destroyed and later rebuilt through
	 * getItem from the image URL at that position.
	 */
	private FragmentStatePagerAdapter fragmentPagerAdp = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
		@Override
		public int getCount() {
			return imglist.size();
		}
		@Override
		public Fragment getItem( int position ) {
			return EnlargeFragment.newInstance(imglist.get(position).getUrl());
		}
	};
	//*******************************分享***********************************
	private View.OnClickListener sharelistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new dialog is built on each tap and the four target rows are rebound to it.
			// fxdialog always points at the latest dialog, which doshare and the share callbacks
			// dismiss.
			fxdialog = new Fx_Dialog(Tuji.this);
			fxdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			fxdialog.setCanceledOnTouchOutside(true);
			fxdialog.show();
			View v1 = fxdialog.getCustomView();
			sinaweibolayout = (RelativeLayout)v1.findViewById(R.id.sinaweibolayout);sinaweibolayout.setOnClickListener(sinaweibolistener);
			txweibolayout = (RelativeLayout)v1.findViewById(R.id.txweibolayout);txweibolayout.setOnClickListener(txweibolistener);
			weixinlayout = (RelativeLayout)v1.findViewById(R.id.weixinlayout);weixinlayout.setOnClickListener(weixinlistener);
			wxpyqlayout = (RelativeLayout)v1.findViewById(R.id.wxpyqlayout);wxpyqlayout.setOnClickListener(wxpyqlistener);
			fxcancel = (TextView)v1.findViewById(R.id.fxcancel);
			fxcancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					fxdialog.dismiss();
				}
			});
		}
	}; 
	//新浪微博分享
	private View.OnClickListener sinaweibolistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The thumbnail is kept only if it is non-empty and contains ".jpg", ".jpeg" or ".png"
			// anywhere in it. Otherwise the app logo URL replaces it in the field itself, so later
			// shares also use the logo; for example "a.gif" becomes the logo.
			if(!thumb.equals("")){
				if(thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1 || thumb.indexOf(".png") > -1) {
					downloadpic(thumb,"sinaweibo");
				}else{
					thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
					downloadpic(thumb,"sinaweibo");
				}	
			}else{
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
				downloadpic(thumb,"sinaweibo");
			}
		}
	};
	//腾讯微博分享
	private View.OnClickListener txweibolistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The same thumbnail check as the Sina branch, but with action "qqweibo".
			if(!thumb.equals("")){
				if(thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1 || thumb.indexOf(".png") > -1) {
					downloadpic(thumb,"qqweibo");
				}else{
					thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
					downloadpic(thumb,"qqweibo");
				}	
			}else{
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
				downloadpic(thumb,"qqweibo");
			}
		}
	};
	//微信分享
	private View.OnClickListener weixinlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the two WeChat targets show this progress dialog. The back key dismisses it,
			// but returning false lets the event continue.
			pd = ProgressDialog.show(v.getContext(), "", context.getString(R.string.loading));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK){
						pd.dismiss();
					}
					return false;
				}
			});
			if(!thumb.equals("")){
				if(thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1 || thumb.indexOf(".png") > -1) {
					downloadpic(thumb,"weixin");
				}else{
					thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
					downloadpic(thumb,"weixin");
				}	
			}else{
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
				downloadpic(thumb,"weixin");
			}
		}
	};
	//微信朋友圈分享
	private View.OnClickListener wxpyqlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pd = ProgressDialog.show(v.getContext(), "", context.getString(R.string.loading));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK){
						pd.dismiss();
					}
					return false;
				}
			});
			// The same flow as WeChat chat; only the action "wxpyq" differs.
			if(!thumb.equals("")){
				if(thumb.indexOf(".jpg") > -1 || thumb.indexOf(".jpeg") > -1 || thumb.indexOf(".png") > -1) {
					downloadpic(thumb,"wxpyq");
				}else{
					thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
					downloadpic(thumb,"wxpyq");
				}	
			}else{
				thumb = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
				downloadpic(thumb,"wxpyq");
			}
		}
	};

	//下载分享图片
	private String downpicname = "";
	/**
	 * Downloads the share image once per screen into the album path under a random 6-character
	 * .jpg name. The name is set once the download has succeeded, so every later call, whatever
	 * its thumb or action, goes straight to doshare with that same file name.
	 */
	private void downloadpic(String thumb,final String action){
		if(downpicname.equals("")){
			final String name = Util.getRandomString(6) + ".jpg";
			// This local instance shadows the field, so a download does not share the client used
			// for page data.
			FinalHttp fh = new FinalHttp();
			fh.download(thumb, PictureUtil.getAlbumPath() + name, new AjaxCallBack<File>() {
				@Override
				public void onSuccess(File t) {
					super.onSuccess(t);
					// 微博分享不显示进度框
					if (pd != null) {
						pd.dismiss();
					}
					// The name is stored before doshare, so later taps skip the download. On
					// failure it stays "", so the next tap tries the download again.
					downpicname = name;
					doshare(downpicname,action);
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					if (pd != null) {
						pd.dismiss();
					}
					Toast.makeText(getApplicationContext() , context.getString(R.string.fxfaild) , Toast.LENGTH_SHORT).show();
				}
			});
		}else{
			doshare(downpicname,action);
		}
	}

	/**
	 * Each branch is an independent if on the action string, so exactly one runs for the four
	 * known actions. Any other string does nothing.
	 */
	private void doshare(String picname,final String action){
		//新浪微博
		if(action.equals("sinaweibo")){
			mAccessToken = AccessTokenKeeper.readAccessToken(this);
			// The expiry time is in milliseconds. For example, an expiry 10,000 ms from now gives
			// 10 seconds, and the upload goes ahead; 0 or less opens ShareAuth with act "sina"
			// instead of posting.
			long remainingSeconds = (Long.parseLong(mAccessToken.getExpiresTime() + "") - System.currentTimeMillis())/1000;
			if (remainingSeconds > 0) {//已授权
				// 对statusAPI实例化
				mStatusesAPI = new StatusesAPI(mAccessToken);
				mStatusesAPI.upload(title + fxurl, BitmapFactory.decodeFile(PictureUtil.getAlbumPath() + picname), null, null, mListener);
				Toast.makeText(this, "开始发送信息...", Toast.LENGTH_LONG).show();	
			} else {
				Intent i = new Intent();
				i.setClass(context, ShareAuth.class);
				i.putExtra("act", "sina");
				startActivity(i);
			}
		}
		//腾讯微博
		if(action.equals("qqweibo")){
			// expires_in is read as an absolute millisecond timestamp. An empty value becomes "0",
			// so parseLong succeeds, the remaining time comes out negative and the user is sent to
			// ShareAuth with act "qq". The token is given the remaining seconds as a string.
			MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid, context.getApplicationContext());
			String openid = preferences.getString("openid", "");
			MyConstants.Config.mTencent.setOpenId(openid);
			String access_token = preferences.getString("access_token", "");
			String expires_in = preferences.getString("expires_in", "");
			if(expires_in.equals("")){
				expires_in = "0";
			}
			//设置有效的 access_token 和有效的 expires_in 值
			MyConstants.Config.mTencent.setAccessToken(access_token, ((Long.parseLong(expires_in) - System.currentTimeMillis())/1000) + "");
			//判断是否有效，如果无效需要用户重新登陆
			long remainingSeconds = (Long.parseLong(expires_in) - System.currentTimeMillis())/1000;
			if (remainingSeconds > 0) {
				Toast.makeText(this, "开始发送信息...", Toast.LENGTH_LONG).show();	
				String filePath = PictureUtil.getAlbumPath() + picname;
				mWeibo = new Weibo(this, MyConstants.Config.mTencent.getQQToken());
				mWeibo.sendPicText(title + fxurl, filePath, new TQQApiListener(context));
			} else {
				Intent i = new Intent();
				i.setClass(context, ShareAuth.class);
				i.putExtra("act", "qq");
				startActivity(i);
			}
		}
		//微信
		if(action.equals("weixin")){
			//微信分享
			api = WXAPIFactory.createWXAPI(this, APP_ID);
			api.registerApp(APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = fxurl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			if(!picname.equals("")){
				Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath() + picname);
				Bitmap thumbBmp = Util.zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true); 
			}else{
				msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), true);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = Util.buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			fxdialog.dismiss();
		}
		//微信朋友圈
		if(action.equals("wxpyq")){
			//微信分享
			api = WXAPIFactory.createWXAPI(this, APP_ID);
			api.registerApp(APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = fxurl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			if(!picname.equals("")){
				Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath() + picname);
				Bitmap thumbBmp = Util.zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true); 
			}else{
				msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), true);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = Util.buildTransaction("webpage");
			req.message = msg;
			// WXSceneTimeline posts to moments, where the branch above uses WXSceneSession for a
			// chat; the two branches differ only in this.
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
			fxdialog.dismiss();
		}
	}
	//新浪微博回调
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				if (response.startsWith("{\"created_at\"")) {
					fxdialog.dismiss();
					Toast.makeText(Tuji.this, "发送成功" ,Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Tuji.this, "发送失败" ,Toast.LENGTH_LONG).show();
				}
			}
		}
		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Tuji.this, "发送失败" ,Toast.LENGTH_LONG).show();
		}
	};
	//腾讯微博回调
	private class TQQApiListener extends BaseUIListener {
		public TQQApiListener(Context mContext) {
			super(mContext);
		}
		@Override
		public void onError(UiError e) {
			super.onError(e);
			Toast.makeText(Tuji.this, "发送失败" ,Toast.LENGTH_LONG).show();
		}
		@Override
		public void onComplete(Object response) {
			fxdialog.dismiss();
			Toast.makeText(Tuji.this, "已发送" ,Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On failure only a toast appears, so the badges are never created and the pager gets no
	 * adapter.
	 */
	private void getdata(){
		String url = MyConstants.Config.appc + "index.php?m=content&c=index&a=gettuji&catid=" + catid +"&id=" + newsid;
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				initdata(t.toString());
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(Tuji.this, getString(R.string.sb), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The fields are read in order: plsum, ding, cai, then imgs. A missing key stops the reads
	 * there, keeping the later defaults; for example, without "cai" both caistr and imgsstr keep
	 * their defaults. setdata still runs afterwards.
	 */
	private void initdata(String json){
		//获取到数据
		JSONObject datajson;
		try {
			datajson = new JSONObject(json);
			plsumstr = datajson.getString("plsum");
			dingstr = datajson.getString("ding");
			caistr = datajson.getString("cai");
			imgsstr = datajson.getString("imgs");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setdata();
		//获取相片列表
		imglist = JsonUtils_News.parseJsonTuji(imgsstr);
		//设置标题及页码
		titleview.setText(title);
		indicate.setText(String.valueOf(currentIndex + 1) + "/" + String.valueOf(imglist.size()));
		// The size check stops get from failing when the parsed list is empty.
		if (imglist.size() > currentIndex) {
			descview.setText(imglist.get(currentIndex).getAlt());
		}
		//设置viewpager
		viewPager.setAdapter(fragmentPagerAdp);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageSelected(int position) {
				if(position != lastPositon){
					// Looks up the page view tagged with the selected image's URL and resets its
					// zoom, but only when the position actually changes.
					ZoomableImageView img = (ZoomableImageView)viewPager.findViewWithTag(imglist.get(position).getUrl());
					img.resetImage();
					lastPositon = position;
				}
				indicate.setText(String.valueOf(position + 1) + "/" + String.valueOf(imglist.size()));
				descview.setText(imglist.get(position).getAlt());
			}
		});
	}

	/**
	 * Builds new badges from the current strings: ding at the bottom right and cai at the top
	 * right, both in the same orange. It runs once for each successful data reply.
	 */
	private void setdata(){
		plimg.setText(plsumstr);
		dingbadge = new BadgeView(this, dingimg);
		dingbadge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
		dingbadge.setBadgeBackgroundColor(Color.rgb(250, 119, 47));
		dingbadge.setBadgeMargin(0, 0);
		dingbadge.setText(dingstr);
		dingbadge.show();
		caibadge = new BadgeView(this, caiimg);
		caibadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		caibadge.setBadgeBackgroundColor(Color.rgb(250, 119, 47));
		caibadge.setBadgeMargin(0, 0);
		caibadge.setText(caistr);
		caibadge.show();
	}

	@Override
	protected void onResume() {
		// Adds the comment count recorded in the shared config, for example "7" plus 2 gives "9".
		// It then clears the flag and the count so the same comments are not added twice. This
		// also runs on the first resume, before the data reply arrives.
		if(MyConstants.Config.returnpl){
			plsumstr = (Integer.parseInt(plsumstr) + MyConstants.Config.returnplsum) + "";
			plimg.setText(plsumstr);
			MyConstants.Config.returnpl = false;
			MyConstants.Config.returnplsum = 0;
		}
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only changes what getIntent returns. The fields copied in onCreate keep the first item's
		// values.
		setIntent(intent);
	}
}
