/*
 * Loads one article from the content server and renders it in a WebView. The header, vote counts
 * and optional video are first filled from the intent extras, then corrected from the server's
 * JSON. onCreate reads the extras, builds the share url fxurl, wires the views and calls
 * getcontent. The count strings are the shared state: getcontent, dingcai and onResume change
 * them, then showcounts redraws all three. Sharing runs channel, then downloadpic, then doshare,
 * and the downloaded picture is reused for later shares from this screen.
 */
package com.e23.ajn.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.pc.ShareAuth;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.qq.BaseUIListener;
import com.e23.ajn.sina.AccessTokenKeeper;
import com.e23.ajn.sina.StatusesAPI;
import com.e23.ajn.utils.ChangeTextsizeDialog;
import com.e23.ajn.utils.Fx_Dialog;
import com.e23.ajn.utils.PictureUtil;
import com.e23.ajn.utils.Util;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.open.t.Weibo;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The article page: the article the server keeps for the "catid" + "newsid" extras (title, time,
 * source, body, and the video of the "videourl" extra when there is one), with votes, its comments
 * (TujiPl), text size, sharing and adding it to the user's favourites. The other extras (title,
 * thumb, model, catname, pubtime, description) may be absent.
 */
public class News_Content_Activity extends Activity {

	private Context context;
	private SharedPreferences preferences;
	private FinalHttp fh = new FinalHttp();
	private String newsid, catid, title, thumb, model, catname, pubtime, description, videourl;
	/**
	 * The article's public page with fx=1; it is the link in every share and the url stored with a
	 * favourite.
	 */
	private String fxurl;
	/**
	 * The counts are held as text because they are shown as text and incremented by parsing; each
	 * is "0" until the server answers.
	 */
	private String plsumstr = "0", dingstr = "0", caistr = "0";

	private TextView titleview, timeview, plview, dingview, caiview;
	private WebView webview;
	private WebSettings webSettings;
	private RelativeLayout errorlayout;
	private VideoView videoview;
	private ChangeTextsizeDialog ctd;
	private Fx_Dialog fxdialog;
	private ProgressDialog pd;
	/**
	 * Empty means no share picture has been downloaded yet; otherwise it is the file name under
	 * the album path.
	 */
	private String downpicname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_content);
		context = this;
		preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		Intent intent = getIntent();
		newsid = intent.getStringExtra("newsid");
		catid = intent.getStringExtra("catid");
		title = extra(intent, "title");
		thumb = extra(intent, "thumb");
		model = extra(intent, "model");
		// A missing model becomes "news"; it is sent as atype when the article is added to
		// favourites.
		if (model.equals("")) {
			model = "news";
		}
		catname = extra(intent, "catname");
		pubtime = extra(intent, "pubtime");
		description = extra(intent, "description");
		videourl = extra(intent, "videourl");
		fxurl = MyConstants.Config.appc + "index.php?m=content&c=index&a=show&catid=" + catid + "&id=" + newsid
				+ "&fx=1";
		findviewbyid();
		getcontent();
	}

	/**
	 * Turns a missing extra into "", so the later equals("") checks never meet null; newsid and
	 * catid are read directly and are not covered by this.
	 */
	private static String extra(Intent intent, String name) {
		return intent.getStringExtra(name) == null ? "" : intent.getStringExtra(name);
	}

	private void findviewbyid() {
		((ImageView) findViewById(R.id.content_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.content_catname)).setText(catname);
		titleview = (TextView) findViewById(R.id.content_title);
		titleview.setText(title);
		timeview = (TextView) findViewById(R.id.content_time);
		timeview.setText(pubtime);
		webview = (WebView) findViewById(R.id.content_webview);
		webSettings = webview.getSettings();
		// Must follow the assignment of webSettings, which settextsize writes to.
		settextsize();
		errorlayout = (RelativeLayout) findViewById(R.id.content_errorlayout);
		errorlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getcontent();
			}
		});
		plview = (TextView) findViewById(R.id.content_plsum);
		plview.setOnClickListener(pllistener);
		findViewById(R.id.content_writepl).setOnClickListener(pllistener);
		dingview = (TextView) findViewById(R.id.content_ding);
		dingview.setOnClickListener(dinglistener);
		caiview = (TextView) findViewById(R.id.content_cai);
		caiview.setOnClickListener(cailistener);
		// Shows the initial "0" counts until getcontent replaces them.
		showcounts();
		((ImageView) findViewById(R.id.content_fav)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addfav();
			}
		});
		((ImageView) findViewById(R.id.content_font)).setOnClickListener(textsizelistener);
		((ImageView) findViewById(R.id.content_share)).setOnClickListener(sharelistener);
		if (!videourl.equals("")) {
			showvideo();
		}
	}

	private void showvideo() {
		findViewById(R.id.content_videolayout).setVisibility(View.VISIBLE);
		videoview = (VideoView) findViewById(R.id.content_video);
		// The MediaController gives play and pause controls; the video is only prepared here and
		// starts when the play label is tapped.
		videoview.setMediaController(new MediaController(this));
		videoview.setVideoURI(Uri.parse(videourl));
		final TextView play = (TextView) findViewById(R.id.content_play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play.setVisibility(View.GONE);
				videoview.start();
			}
		});
	}

	private void getcontent() {
		String url = MyConstants.Config.appc + "index.php?m=content&c=index&a=appshow&catid=" + catid + "&id=" + newsid;
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					JSONObject json = new JSONObject(t.toString());
					// content is the only required key: if it is missing, getString throws and the
					// error layout is shown, while the other keys fall back to extras or defaults.
					String content = json.getString("content");
					if (!json.optString("title").equals("")) {
						title = json.getString("title");
						titleview.setText(title);
					}
					String time = json.optString("inputtime", pubtime);
					String copyfrom = json.optString("copyfrom");
					// A time T and a source S are shown as "T  S" with two spaces; without a
					// source only T is shown.
					timeview.setText(copyfrom.equals("") ? time : time + "  " + copyfrom);
					plsumstr = json.optString("plsum", "0");
					dingstr = json.optString("ding", "0");
					caistr = json.optString("cai", "0");
					showcounts();
					// a video channel's article names its video itself when the list gave none
					if (videourl.equals("") && !json.optString("videourl").equals("")) {
						videourl = json.getString("videourl");
						showvideo();
					}
					errorlayout.setVisibility(View.GONE);
					webview.setVisibility(View.VISIBLE);
					// The content server is the base url, so relative image paths in the body
					// resolve against it; the viewport and img rule make pictures fit the screen
					// width.
					webview.loadDataWithBaseURL(MyConstants.Config.appc,
							"<html><head><meta name=\"viewport\" content=\"width=device-width\"/>"
									+ "<style>img{max-width:100%;height:auto}</style></head><body>" + content
									+ "</body></html>", "text/html", "utf-8", null);
				} catch (JSONException e) {
					showerror();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				showerror();
			}
		});
	}

	private void showerror() {
		// The error layout is clickable and calls getcontent again, so it also serves as the retry
		// button.
		webview.setVisibility(View.GONE);
		errorlayout.setVisibility(View.VISIBLE);
		Toast.makeText(context, R.string.load_fail, Toast.LENGTH_SHORT).show();
	}

	private void showcounts() {
		plview.setText(getString(R.string.news_pl) + " " + plsumstr);
		dingview.setText(getString(R.string.news_ding) + " " + dingstr);
		caiview.setText(getString(R.string.news_cai) + " " + caistr);
	}

	// ---- votes: one per screen, as in the gallery ----
	private View.OnClickListener dinglistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dingcai("ding");
		}
	};
	private View.OnClickListener cailistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dingcai("cai");
		}
	};

	private void dingcai(final String act) {
		String url = MyConstants.Config.appc + "index.php?m=content&c=appcontent&a=dingcai&id=" + newsid + "&action="
				+ act;
		// act is sent as the server's action parameter, "ding" or "cai".
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					if (new JSONObject(t.toString()).getString("succeed").equals("1")) {
						if (act.equals("ding")) {
							// Example: dingstr "12" becomes "13" locally, without asking the
							// server for the new total.
							dingstr = (Integer.parseInt(dingstr) + 1) + "";
						} else {
							caistr = (Integer.parseInt(caistr) + 1) + "";
						}
						showcounts();
						// Both listeners are removed after a counted vote, so neither kind can be
						// sent again until the activity is recreated.
						dingview.setOnClickListener(null);
						caiview.setOnClickListener(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// A failed request leaves both listeners in place, so the user can vote again.
				Toast.makeText(context, R.string.sb, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// ---- comments ----
	private View.OnClickListener pllistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The comment screen gets the ids plus title and thumb to show the article it belongs
			// to.
			Intent intent = new Intent();
			intent.setClass(context, TujiPl.class);
			intent.putExtra("newsid", newsid);
			intent.putExtra("catid", catid);
			intent.putExtra("title", title);
			intent.putExtra("thumb", thumb);
			startActivity(intent);
		}
	};

	// ---- favourites ----
	private void addfav() {
		String uid = preferences.getString("uid", "0");
		// A stored uid of "0" or "" means not signed in: the login screen opens and nothing is
		// posted.
		if (uid.equals("0") || uid.equals("")) {
			Toast.makeText(context, R.string.news_login_first, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(context, UserLogin.class);
			intent.putExtra("layoutshow", "1");
			startActivity(intent);
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("uid", uid);
		params.put("newsid", newsid);
		params.put("catid", catid);
		params.put("catname", catname);
		params.put("title", title);
		params.put("thumb", thumb);
		params.put("url", fxurl);
		params.put("atype", model);
		params.put("wytime", pubtime);
		fh.post(MyConstants.Config.appc + "index.php?m=content&c=favorite&a=add", params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				String succeed = "";
				try {
					succeed = new JSONObject(t.toString()).getString("succeed");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// "1" means added and "2" means already a favourite; anything else, including ""
				// when parsing failed, is shown as failure.
				int msg = succeed.equals("1") ? R.string.news_fav_ok
						: succeed.equals("2") ? R.string.news_fav_already : R.string.news_fav_fail;
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(context, R.string.news_fav_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// ---- text size, saved in "appset"/"textsize" as in Outurl_Activity ----
	private void settextsize() {
		// Any value other than the four known ones leaves the WebView's current text size
		// untouched.
		String ts = getSharedPreferences("appset", MODE_PRIVATE).getString("textsize", "Middle");
		if (ts.equals("Large")) {
			webSettings.setTextSize(WebSettings.TextSize.LARGEST);
		}
		if (ts.equals("Big")) {
			webSettings.setTextSize(WebSettings.TextSize.LARGER);
		}
		if (ts.equals("Middle")) {
			webSettings.setTextSize(WebSettings.TextSize.NORMAL);
		}
		if (ts.equals("Small")) {
			webSettings.setTextSize(WebSettings.TextSize.SMALLER);
		}
	}

	private View.OnClickListener textsizelistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The stored size is read when the dialog opens, to pre-check its radio button.
			String ts = getSharedPreferences("appset", MODE_PRIVATE).getString("textsize", "Middle");
			ctd = new ChangeTextsizeDialog(News_Content_Activity.this);
			ctd.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ctd.setCanceledOnTouchOutside(true);
			ctd.show();
			View v1 = ctd.getCustomView();
			RadioGroup group = (RadioGroup) v1.findViewById(R.id.tsradiogroup);
			((RadioButton) v1.findViewById(R.id.Large)).setChecked(ts.equals("Large"));
			((RadioButton) v1.findViewById(R.id.Big)).setChecked(ts.equals("Big"));
			((RadioButton) v1.findViewById(R.id.Middle)).setChecked(ts.equals("Middle"));
			((RadioButton) v1.findViewById(R.id.Small)).setChecked(ts.equals("Small"));
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					String value = "Middle";
					if (checkedId == R.id.Large) {
						value = "Large";
					} else if (checkedId == R.id.Big) {
						value = "Big";
					} else if (checkedId == R.id.Small) {
						value = "Small";
					}
					// Each change is saved at once; the page's text changes only when confirm
					// calls settextsize, which reads the saved value back.
					getSharedPreferences("appset", MODE_PRIVATE).edit().putString("textsize", value).commit();
				}
			});
			v1.findViewById(R.id.tscancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ctd.dismiss();
				}
			});
			v1.findViewById(R.id.tsconfirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					settextsize();
					ctd.dismiss();
				}
			});
		}
	};

	// ---- share: Sina Weibo, Tencent Weibo, WeChat friend, WeChat Moments, as the gallery shares ----
	private View.OnClickListener sharelistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fxdialog = new Fx_Dialog(News_Content_Activity.this);
			fxdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			fxdialog.setCanceledOnTouchOutside(true);
			fxdialog.show();
			View v1 = fxdialog.getCustomView();
			// channel builds one listener per target, carrying the action string that doshare
			// branches on.
			v1.findViewById(R.id.sinaweibolayout).setOnClickListener(channel("sinaweibo"));
			v1.findViewById(R.id.txweibolayout).setOnClickListener(channel("qqweibo"));
			v1.findViewById(R.id.weixinlayout).setOnClickListener(channel("weixin"));
			v1.findViewById(R.id.wxpyqlayout).setOnClickListener(channel("wxpyq"));
			v1.findViewById(R.id.fxcancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fxdialog.dismiss();
				}
			});
		}
	};

	private View.OnClickListener channel(final String action) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String img = thumb;
				// A thumb with no .jpg, .jpeg or .png in it (an empty one included) is replaced by
				// the app logo on the content server.
				if (!(img.indexOf(".jpg") > -1 || img.indexOf(".jpeg") > -1 || img.indexOf(".png") > -1)) {
					img = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
				}
				downloadpic(img, action);
			}
		};
	}

	// the share picture is downloaded once per screen
	private void downloadpic(String img, final String action) {
		// Once a picture is downloaded, later taps share at once with the same file, whatever the
		// channel.
		if (!downpicname.equals("")) {
			doshare(action);
			return;
		}
		pd = ProgressDialog.show(context, "", getString(R.string.loading));
		// The name is set before the download finishes; onFailure clears it, so the next tap
		// downloads again.
		downpicname = Util.getRandomString(6) + ".jpg";
		new FinalHttp().download(img, PictureUtil.getAlbumPath() + downpicname, new AjaxCallBack<File>() {
			@Override
			public void onSuccess(File t) {
				super.onSuccess(t);
				pd.dismiss();
				doshare(action);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				pd.dismiss();
				downpicname = "";
				Toast.makeText(context, R.string.fxfaild, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void doshare(String action) {
		String picpath = PictureUtil.getAlbumPath() + downpicname;
		if (action.equals("sinaweibo")) {
			Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(this);
			// Expiry is in milliseconds, so any positive number of seconds left counts as valid;
			// otherwise ShareAuth opens with act "sina" to authorise first.
			if ((token.getExpiresTime() - System.currentTimeMillis()) / 1000 > 0) {
				// The post text is the title immediately followed by fxurl, uploaded with the
				// downloaded picture.
				new StatusesAPI(token).upload(title + fxurl, BitmapFactory.decodeFile(picpath), null, null, sinalistener);
				Toast.makeText(this, "开始发送信息...", Toast.LENGTH_LONG).show();
			} else {
				startActivity(new Intent(context, ShareAuth.class).putExtra("act", "sina"));
			}
		}
		if (action.equals("qqweibo")) {
			// A Tencent instance is created on each share and loaded with the openid and token
			// stored in the userinfo preferences.
			MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid, getApplicationContext());
			MyConstants.Config.mTencent.setOpenId(preferences.getString("openid", ""));
			String expires = preferences.getString("expires_in", "");
			// expires_in is read as an absolute time in milliseconds, and "" counts as 0, so left
			// comes out negative and authorisation opens; a token expiring 1000 s from now passes
			// "1000" as its lifetime.
			long left = (Long.parseLong(expires.equals("") ? "0" : expires) - System.currentTimeMillis()) / 1000;
			MyConstants.Config.mTencent.setAccessToken(preferences.getString("access_token", ""), left + "");
			if (left > 0) {
				Toast.makeText(this, "开始发送信息...", Toast.LENGTH_LONG).show();
				new Weibo(this, MyConstants.Config.mTencent.getQQToken()).sendPicText(title + fxurl, picpath,
						new BaseUIListener(context) {
							@Override
							public void onError(UiError e) {
								super.onError(e);
								Toast.makeText(context, "发送失败", Toast.LENGTH_LONG).show();
							}

							@Override
							public void onComplete(Object response) {
								fxdialog.dismiss();
								Toast.makeText(context, "已发送", Toast.LENGTH_LONG).show();
							}
						});
			} else {
				startActivity(new Intent(context, ShareAuth.class).putExtra("act", "qq"));
			}
		}
		if (action.equals("weixin") || action.equals("wxpyq")) {
			IWXAPI api = WXAPIFactory.createWXAPI(this, MyConstants.Config.APP_ID);
			api.registerApp(MyConstants.Config.APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = fxurl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			// If the file cannot be decoded, the launcher icon is sent as the thumbnail instead.
			Bitmap bmp = BitmapFactory.decodeFile(picpath);
			if (bmp != null) {
				// The thumbnail is scaled to 100x100 and the full bitmap is recycled at once,
				// since only the small copy is sent.
				Bitmap thumbBmp = Util.zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
			} else {
				msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher),
						true);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = Util.buildTransaction("webpage");
			req.message = msg;
			// "weixin" sends to a chat, and "wxpyq" posts to the timeline (Moments).
			req.scene = action.equals("weixin") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
			fxdialog.dismiss();
		}
	}

	private RequestListener sinalistener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				// Only a reply that starts with created_at counts as success; an empty reply shows
				// nothing.
				if (response.startsWith("{\"created_at\"")) {
					fxdialog.dismiss();
					Toast.makeText(context, "发送成功", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "发送失败", Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(context, "发送失败", Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// comments written on the comment screen are added to the count
		if (MyConstants.Config.returnpl) {
			// returnpl and returnplsum are static values the comment screen fills; resetting them
			// afterwards ensures they are added only once.
			plsumstr = (Integer.parseInt(plsumstr) + MyConstants.Config.returnplsum) + "";
			showcounts();
			MyConstants.Config.returnpl = false;
			MyConstants.Config.returnplsum = 0;
		}
		// The WebView is resumed and paused together with the activity, so its page work stops
		// while the screen is hidden.
		webview.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		webview.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		XGPushManager.onActivityStoped(this);
	}
}
