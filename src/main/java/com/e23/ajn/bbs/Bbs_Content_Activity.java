/*
 * Shows one forum thread page by page in a WebView and lets the reader move between pages, reply,
 * change the text size and share the thread. The thread id comes from the launching Intent in one
 * of two ways: directly, together with a reply count, or cut out of a thread URL, in which case
 * the reply count is fetched first. Both paths derive totalpage and call init, which shows a
 * progress dialog and loads urlstr; the page-finished callback then closes the dialog. Paging
 * buttons, flings, the page-number dialog and a returned reply all just update currentpage, urlstr
 * and pageshow and call init again. Sharing downloads a thumbnail once and passes it to doshare,
 * which posts through the Weibo or Tencent APIs or sends a WeChat webpage message, first asking
 * for authorization when no unexpired token is stored.
 */
package com.e23.ajn.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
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
import com.e23.ajn.bbs.TestWebView.ScrollInterface;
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
 * Every listener reads and writes the same paging fields: currentpage (1-based), totalpage, urlstr
 * and pageshow. They are always updated together just before init is called, so the label and the
 * loaded page stay in step.
 */
public class Bbs_Content_Activity extends Activity {

	/**
	 * Used to create the WeChat API object and to register the app with it before each WeChat
	 * send.
	 */
	public static final String APP_ID = Config.APP_ID;
	/**
	 * Created again in doshare for every WeChat share, so it holds nothing between shares.
	 */
	private IWXAPI api;

	private RelativeLayout sinaweibolayout;
	private RelativeLayout txweibolayout;
	private RelativeLayout weixinlayout;
	private RelativeLayout wxpyqlayout;

	private TextView fxcancel;

	private ImageView iv_left_post_detail;
	private ImageView iv_right_post_detail;
	private TextView tv_page_num_post_detail;
	private ImageView share;// 分享

	private ImageView backimg;// 返回
	private ImageView textsizeset;// 字体大小设置
	private ImageView shuaxin;// 刷新
	private ImageView huifu;// 回复
	private TextView refresh;// 刷新网络连接

	/**
	 * The thread id. It is set in onCreate from the "tid" extra or cut from the "url" extra, and
	 * every page URL and share URL is built from it.
	 */
	private String tid;
	/**
	 * The page URL that init and the refresh text actually load. Its anchor (#end or #postend)
	 * picks where in the page the view opens.
	 */
	private String urlstr;
	/**
	 * The link that is shared. It is built only when the thread is first opened, with currentpage
	 * still 1, and uses a different query flag from urlstr.
	 */
	private String fxurl;
	/**
	 * Number of pages, computed as the ceiling of (replies + 1) / pagereplies; see the worked
	 * example in onCreate.
	 */
	private int totalpage;
	/**
	 * The page label shown on tv_page_num_post_detail, formatted as current/total, for example
	 * "2/5".
	 */
	private String pageshow;

	private EditText edit_index_dialog;
	private TextView tv_curr_index_dialog;
	private Button btn_cancel_dialog;
	private Button btn_confirm_dialog;
	private OnClickListener btn_cancel_listener;
	private OnClickListener btn_confirm_listener;

	final int RIGHT = 0;
	final int LEFT = 1;

	private TestWebView webview;
	private WebSettings webSettings;

	private GestureDetector gestureDetector;

	private SharedPreferences preferences;
	private String username;
	private String uid;
	private Intent intent;
	private String title;
	private String thumb;

	/**
	 * Name of the thumbnail already saved in the album directory. An empty value means downloadpic
	 * must fetch the image again.
	 */
	private String downpicname = "";

	private Fx_Dialog fxdialog;

	/**
	 * Platform tag, "sina" or "qqweibo", sent with the points request after a Weibo post succeeds.
	 */
	private String fxaction;
	// 当前页跟页数，每页回复数
	private int currentpage = 1;
	/**
	 * Posts per page. The opening post counts too, so a thread with r replies has r + 1 posts to
	 * lay out.
	 */
	private final int pagereplies = 8;
	/**
	 * One progress dialog shared by page loads and WeChat sends. init and the WeChat listeners
	 * replace it, while refreshlistener shows the current one again.
	 */
	private ProgressDialog pd = null;

	private Context context;

	private ChangeTextsizeDialog ctd;
	private SharedPreferences tspreferences;
	private String tssetstr;

	private Bbs_Content_PageChange_Dialog PageChangeDialog; // 页面跳转dialog

	/**
	 * Reply count used for the page math. It is filled from the Intent or from the server, and
	 * raised by one after a successful reply.
	 */
	private int replies = 0;// 回复数

	private FinalHttp fh;
	/**
	 * Becomes true once a thread id is known. When it stays false, onCreate only shows a toast and
	 * connects none of the buttons.
	 */
	private boolean enable = false;

	/**
	 * Text size follows the "textsize" value in the "appset" preferences, defaulting to Middle. A
	 * stored value matching none of the four names leaves the WebView at its default size.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_content_activity2);
		context = this;
		intent = getIntent();
		title = intent.getStringExtra("title");
		if (intent.getStringExtra("thumb") != null)
			thumb = intent.getStringExtra("thumb");

		fh = new FinalHttp();
		refresh = (TextView) findViewById(R.id.bbscontentactivity_refresh);
		webview = (TestWebView) findViewById(R.id.id_webview);
		webSettings = webview.getSettings();
		tspreferences = getSharedPreferences("appset", MODE_PRIVATE);
		tssetstr = tspreferences.getString("textsize", "Middle");
		// 设置setTextSize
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
		// 设置支持javascript
		webSettings.setJavaScriptEnabled(true);
		// 设置布局方式
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		// 设置自适应屏幕
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// 使用LOAD_NO_CACHE 不加载缓存内容
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// This client keeps link navigation inside the WebView. The enable branch below replaces
		// it with a client that closes the progress dialog.
		webview.setWebViewClient(new TestWebViewClient());

		// 设置对webview可控滚动监听
		webViewScroolChangeListener();
		tv_page_num_post_detail = (TextView) findViewById(R.id.tv_page_num_post_detail);

		// Here only a thread URL is known. loadurl sets enable synchronously and then fetches the
		// reply count asynchronously, so the enable branch below still connects all controls
		// before the count arrives.
		if (intent.getStringExtra("url") != null) {
			tid = gettid(intent.getStringExtra("url")); // 获取tid
			loadurl(tid);

		}

		// Here the reply count arrives with the Intent as a decimal string, so the first page can
		// be loaded at once without a request.
		if (intent.getStringExtra("tid") != null) {
			enable = true;
			tid = intent.getStringExtra("tid");
			urlstr = "http://bbs.e23.cn/thread-" + tid + "-" + currentpage
					+ "-1.html?wap=1";
			fxurl = "http://bbs.e23.cn/thread-" + tid + "-" + currentpage
					+ "-1.html?fwap=1";
			// Ceiling division. For example, replies 15 gives 16 posts, which is exactly 2 pages;
			// replies 16 gives 17 posts, so 17 / 8 = 2 plus 1, which makes 3 pages.
			if ((Integer.parseInt(intent.getStringExtra("replies")) + 1)
					% pagereplies == 0) {
				totalpage = (Integer.parseInt(intent.getStringExtra("replies")) + 1)
						/ pagereplies;
			} else {
				totalpage = (Integer.parseInt(intent.getStringExtra("replies")) + 1)
						/ pagereplies + 1;
			}

			replies = Integer.parseInt(intent.getStringExtra("replies"));

			pageshow = currentpage + "/" + totalpage;
			init(urlstr, pageshow, context
					.getString(R.string.bbs_content_init_pd));
		}

		// No thread id came with the Intent, so nothing is loaded and the page controls stay
		// without listeners.
		if (!enable) {
			Toast.makeText(Bbs_Content_Activity.this,
					context.getString(R.string.common_tooshort_content),
					Toast.LENGTH_LONG).show();
		} else {
			leftrightpage();
			tv_page_num_post_detail.setOnClickListener(pagenumlistener); // 页面切换

			// Replaces TestWebViewClient. Every finished page closes pd, which is how the dialog
			// shown by each init call goes away.
			webview.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					pd.dismiss();
				}
			});

			backimg = (ImageView) findViewById(R.id.backimg);
			backimg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes the page-jump dialog before finishing so its window does not remain
					// attached to a finished activity.
					if (PageChangeDialog != null)
						PageChangeDialog.dismiss();
					finish();
				}
			});

			// 手势
			gestureDetector = new GestureDetector(this, onGestureListener);
			// 分享部分
			share = (ImageView) findViewById(R.id.iv_share_post_detail);
			share.setOnClickListener(sharelistener);

			// 字体大小设置
			textsizeset = (ImageView) findViewById(R.id.iv_tsset_post_detail);
			textsizeset.setOnClickListener(textsizesetlistener);

			shuaxin = (ImageView) findViewById(R.id.iv_refresh_post_detail);
			shuaxin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Refresh always returns to page 1 and keeps the totalpage value computed
					// earlier.
					currentpage = 1;
					urlstr = "http://bbs.e23.cn/thread-" + tid + "-"
							+ 1 + "-1.html?wap=1";
					pageshow = currentpage + "/" + totalpage;
					init(urlstr, pageshow,
							context.getString(R.string.bbs_content_init_pd));
				}
			});

			huifu = (ImageView) findViewById(R.id.iv_reply_post_detail);
			huifu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// username is read from "userinfo" in onStart, and an empty value means no one
					// is logged in. A logged-in user goes to Reply_Activity with request code 1,
					// which onActivityResult checks for.
					if (username.equals("")) {
						Intent intent = new Intent();
						intent.setClass(Bbs_Content_Activity.this,
								Login_Activity.class);
						intent.putExtra("action", "huitie");
						intent.putExtra("tid", tid);
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setClass(Bbs_Content_Activity.this,
								Reply_Activity.class);
						intent.putExtra("tid", tid);
						startActivityForResult(intent, 1);
					}
				}
			});
		}
		Handler mHandler = new Handler();
		// 4.2以前页面脚本可经反射调用注入的对象，只在4.2及以后注入
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webview.addJavascriptInterface(new Object() {

			}, "demo");
		}
	}

	/**
	 * Works from the tid field, which is assigned just before the call, to ask the server for the
	 * thread's reply count before the first page is loaded.
	 */
	private void loadurl(String url) {
		enable = true;
		String fromtidstr = "http://bbs.e23.cn/source/plugin/zywx/rpc/forum.php?mod=replies&tid="
				+ tid;
		fh.get(fromtidstr, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				Log.v("Bbs_Content_Activity", "getid onSuccess");
				try {
					JSONObject datajson = new JSONObject(result.toString());
					// An empty "replies" string leaves the earlier count, 0 at first, so the
					// thread then shows as a single page.
					if (!datajson.getString("replies").equals(""))
						replies = Integer.parseInt(datajson
								.getString("replies"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				urlstr = "http://bbs.e23.cn/thread-" + tid + "-"
						+ currentpage + "-1.html?wap=1";
				fxurl = "http://bbs.e23.cn/thread-" + tid + "-"
						+ currentpage + "-1.html?fwap=1";
				// Same ceiling division as in onCreate, applied to the count the server returned.
				if ((replies + 1) % pagereplies == 0) {
					totalpage = (replies + 1) / pagereplies;
				} else {
					totalpage = (replies + 1) / pagereplies + 1;
				}

				pageshow = currentpage + "/" + totalpage;
				init(urlstr, pageshow,
						context.getString(R.string.bbs_content_init_pd));
			}

			@Override
			public void onFailure(Throwable throwable, int errorNo,
					String strMsg) {
				super.onFailure(throwable, errorNo, strMsg);
				// On a failed request the WebView is hidden and the refresh text is shown; tapping
				// it restores the view and repeats the whole request.
				webview.setVisibility(View.GONE);
				refresh.setVisibility(View.VISIBLE);
				refresh.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						webview.setVisibility(View.VISIBLE);
						refresh.setVisibility(View.GONE);
						loadurl(tid);
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the Weibo SSO handler first, because dosinaauth's authorization
		// also returns through this method.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// A reply was posted, so the count grows by one and the last page is opened. For example,
		// replies 15 becomes 16, giving 17 posts and 3 pages, so page 3 opens.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			replies++;
			if ((replies + 1) % pagereplies == 0) {
				totalpage = (replies + 1) / pagereplies;
			} else {
				totalpage = (replies + 1) / pagereplies + 1;
			}

			if (totalpage == 1) {
				currentpage = 1;
				pageshow = currentpage + "/" + totalpage;
				urlstr = "http://bbs.e23.cn/thread-" + tid + "-"
						+ 1 + "-1.html?wap=1";
				init(urlstr, pageshow,
						context.getString(R.string.bbs_content_init_pd));
			} else {
				// The #postend anchor makes the last page open at its end, where the new reply
				// sits.
				currentpage = totalpage;
				pageshow = currentpage + "/" + totalpage;
				urlstr = "http://bbs.e23.cn/thread-" + tid + "-"
						+ currentpage + "-1.html?wap=1#postend";
				init(urlstr, pageshow,
						context.getString(R.string.bbs_content_init_pd));
			}

		}
	}

	/**
	 * 页面跳转
	 */
	private void init(String url, String pageshow, String dialogstr) {
		// Loads the urlstr field rather than its url argument, so every caller assigns urlstr
		// first. The dialog is shown before the load starts and is closed by onPageFinished or by
		// the offline branch.
		pd = ProgressDialog.show(Bbs_Content_Activity.this, "", dialogstr);
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				// Back closes the dialog but does not stop the page load. Returning false lets the
				// key continue to the dialog's own handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});
		tv_page_num_post_detail.setText(pageshow);
		// When there is no connection, the dialog closes at once and the refresh text takes the
		// WebView's place. refreshlistener then retries the same urlstr.
		if (isNetworkAvailable(getApplicationContext())) {
			refresh.setVisibility(View.GONE);
			webview.setVisibility(View.VISIBLE);
			webview.loadUrl(urlstr);
		} else {
			pd.dismiss();
			webview.setVisibility(View.GONE);
			refresh.setVisibility(View.VISIBLE);
			refresh.setOnClickListener(refreshlistener);
			Toast.makeText(
					context,
					context.getString(R.string.common_getdata_failed_message),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 检测网络可用性
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns true as soon as any network reported by the ConnectivityManager is CONNECTED. A
		// missing service or a null list counts as offline.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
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
	 * 前后页面切换
	 */
	private void leftrightpage() {
		iv_left_post_detail = (ImageView) findViewById(R.id.iv_left_post_detail);
		iv_left_post_detail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing on page 1. The #end anchor opens the previous page at its bottom,
				// so reading continues backward.
				if (currentpage != 1) {
					currentpage = currentpage - 1;
					urlstr = "http://bbs.e23.cn/thread-" + tid + "-"
							+ currentpage + "-1.html?wap=1#end";
					pageshow = currentpage + "/" + totalpage;
					init(urlstr, pageshow,
							context.getString(R.string.bbs_content_init_pre));
				}
			}
		});

		iv_right_post_detail = (ImageView) findViewById(R.id.iv_right_post_detail);
		iv_right_post_detail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing on the last page. The next page opens at its top, with no anchor.
				if (currentpage != totalpage) {
					currentpage = currentpage + 1;
					urlstr = "http://bbs.e23.cn/thread-" + tid + "-"
							+ currentpage + "-1.html?wap=1";
					pageshow = currentpage + "/" + totalpage;
					init(urlstr, pageshow,
							context.getString(R.string.bbs_content_init_next));
				}
			}
		});
	}

	/**
	 * 页面跳转
	 */
	private void pageset() {
		// 取消按钮点击事件
		btn_cancel_listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// hide keeps the dialog object, but pagenumlistener builds a new one on each tap,
				// and onDestroy dismisses the last one.
				PageChangeDialog.hide();
			}
		};

		// 确定按钮点击事件
		btn_confirm_listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input or a number outside 1..totalpage only shows a toast. A valid number
				// becomes currentpage and the dialog hides.
				String inputnum = edit_index_dialog.getText().toString();
				if (!inputnum.equals("")) {
					if (Integer.parseInt(inputnum) >= 1
							&& Integer.parseInt(inputnum) <= totalpage) {
						currentpage = Integer.parseInt(inputnum);
						PageChangeDialog.hide();
						urlstr = "http://bbs.e23.cn/thread-" + tid + "-"
								+ inputnum + "-1.html?wap=1";
						pageshow = inputnum + "/" + totalpage;
						init(urlstr, pageshow,
								context.getString(R.string.bbs_content_init_pd));
					} else {
						Toast.makeText(
								Bbs_Content_Activity.this,
								context.getString(R.string.bbs_content_input_tvp),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Bbs_Content_Activity.this,
							context.getString(R.string.bbs_content_input_tvp),
							Toast.LENGTH_LONG).show();
				}

			}
		};

	}

	// 弹出页面跳转
	private OnClickListener pagenumlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// pageset must run first so the two button listeners exist before they are attached
			// below.
			pageset();
			PageChangeDialog = new Bbs_Content_PageChange_Dialog(
					Bbs_Content_Activity.this);
			PageChangeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			PageChangeDialog.setCanceledOnTouchOutside(true);

			View customView = PageChangeDialog.getCustomView();
			tv_curr_index_dialog = (TextView) customView
					.findViewById(R.id.main_tv_curr_index);
			tv_curr_index_dialog.setText(context
					.getString(R.string.main_curr_index_tv) + pageshow);
			PageChangeDialog.show();

			edit_index_dialog = (EditText) customView
					.findViewById(R.id.et_index_dialog);
			// Focuses the input field and forces the soft keyboard open, so a page number can be
			// typed at once.
			edit_index_dialog.requestFocus();
			PageChangeDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			btn_cancel_dialog = (Button) customView
					.findViewById(R.id.btn_cancel_dialog);
			btn_cancel_dialog.setOnClickListener(btn_cancel_listener);

			btn_confirm_dialog = (Button) customView
					.findViewById(R.id.btn_confirm_dialog);
			btn_confirm_dialog.setOnClickListener(btn_confirm_listener);
		}
	};

	private OnGestureListener onGestureListener = new SimpleOnGestureListener() {
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// The bottom is reached when the content height scaled to pixels equals the viewport
			// bottom. This is an exact integer match: for content 1000 at scale 1.5, the result is
			// 1500, and it matches height 800 plus scrollY 700.
			if ((int) (webview.getContentHeight() * webview.getScale()) == webview
					.getHeight() + webview.getScrollY()) {
				if (currentpage != totalpage) {
					currentpage = currentpage + 1;
					urlstr = "http://bbs.e23.cn/thread-" + tid + "-"
							+ currentpage + "-1.html?wap=1";
					pageshow = currentpage + "/" + totalpage;
					init(urlstr, pageshow,
							context.getString(R.string.bbs_content_init_next));
				}
			}

			// A fling while the view sits at its top moves back one page. Both checks run on every
			// fling.
			if (webview.getScrollY() == 0) {
				if (currentpage != 1) {
					currentpage = currentpage - 1;
					urlstr = "http://bbs.e23.cn/thread-" + tid + "-"
							+ currentpage + "-1.html?wap=1";
					pageshow = currentpage + "/" + totalpage;
					init(urlstr, pageshow,
							context.getString(R.string.bbs_content_init_pre));
				}
			}
			// dispatchTouchEvent ignores this result, so the WebView still receives the same touch
			// events.
			return true;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the page-jump dialog if one was ever created, so it does not outlive the
		// activity.
		if (PageChangeDialog != null)
			PageChangeDialog.dismiss();
	}

	/**
	 * 从url提取tid
	 * 
	 * @return
	 */
	private String gettid(String url) {
		// Keeps the text between the first and the second '-'. For example, "thread-4567-2-1.html"
		// gives "4567-2-1.html" and then "4567". With no second '-', everything after the first
		// '-' is returned.
		String s = url.substring(url.indexOf("-") + 1, url.length());
		if (s.indexOf("-") > -1) {
			s = s.substring(0, s.indexOf("-"));
		}
		return s;
	}

	/**
	 * 设置对webview可控滚动监听
	 */
	private void webViewScroolChangeListener() {
		// Registers a scroll callback that does nothing, so scroll changes have no effect here.
		webview.setOnCustomScroolChangeListener(new ScrollInterface() {

			@Override
			public void onSChanged(int l, int t, int oldl, int oldt) {
			}
		});
	}

	private class TestWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL in this view and returning true keeps every followed link inside the
			// WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * 手势需要
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector before normal dispatch, so flings are seen even
		// though the WebView consumes the events. The detector is null until the enable branch of
		// onCreate creates it.
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(ev);

		return super.dispatchTouchEvent(ev);
	}

	private OnClickListener refreshlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shows again the pd created by the init call that installed this listener. If the
			// device is still offline, the listener stays on the refresh text for the next tap.
			tv_page_num_post_detail.setText(pageshow);
			pd.show();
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
			if (isNetworkAvailable(v.getContext())) {
				refresh.setVisibility(View.GONE);
				webview.setVisibility(View.VISIBLE);
				webview.loadUrl(urlstr);
			} else {
				pd.dismiss();
				webview.setVisibility(View.GONE);
				refresh.setVisibility(View.VISIBLE);
				refresh.setOnClickListener(refreshlistener);
				Toast.makeText(
						context,
						context.getString(R.string.common_getdata_failed_message),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	private OnClickListener textsizesetlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the preference again each time, because tslistener may have changed it since
			// the last dialog.
			tspreferences = getSharedPreferences("appset", MODE_PRIVATE);
			tssetstr = tspreferences.getString("textsize", "Middle");

			ctd = new ChangeTextsizeDialog(Bbs_Content_Activity.this);
			ctd.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ctd.setCanceledOnTouchOutside(true);
			ctd.show();
			View customView = ctd.getCustomView();
			RadioGroup tsradiogroup = (RadioGroup) customView
					.findViewById(R.id.tsradiogroup);
			// The listener is attached before the stored button is checked, so checking it writes
			// the same value back to the preferences.
			tsradiogroup.setOnCheckedChangeListener(tslistener);
			RadioButton Large = (RadioButton) customView
					.findViewById(R.id.Large);
			if (tssetstr.equals("Large")) {
				Large.setChecked(true);
			}
			RadioButton Big = (RadioButton) customView
					.findViewById(R.id.Big);
			if (tssetstr.equals("Big")) {
				Big.setChecked(true);
			}
			RadioButton Middle = (RadioButton) customView
					.findViewById(R.id.Middle);
			if (tssetstr.equals("Middle")) {
				Middle.setChecked(true);
			}
			RadioButton Small = (RadioButton) customView
					.findViewById(R.id.Small);
			if (tssetstr.equals("Small")) {
				Small.setChecked(true);
			}
			TextView tscancel = (TextView) customView.findViewById(R.id.tscancel);

			tscancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel only skips applying the size to this WebView. tslistener has already
					// saved the choice, so the next onCreate uses it.
					ctd.dismiss();
				}
			});
			TextView tsconfirm = (TextView) customView
					.findViewById(R.id.tsconfirm);

			tsconfirm.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Applies whatever tslistener last committed, using the same mapping as
					// onCreate.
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
	 * Each change of the checked button commits the matching name at once. An unknown id stores
	 * Middle.
	 */
	private RadioGroup.OnCheckedChangeListener tslistener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			tspreferences = getSharedPreferences("appset", MODE_PRIVATE);
			Editor edit = tspreferences.edit();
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

	private OnClickListener sharelistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A missing thumbnail is replaced by the app logo address before the share dialog
			// opens.
			if (thumb == null || thumb.equals("")) {
				thumb = "http://appcms.e23.cn/applogo.png";
			}
			// 分享对话框
			fxdialog = new Fx_Dialog(Bbs_Content_Activity.this);
			fxdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			fxdialog.setCanceledOnTouchOutside(true);
			fxdialog.show();

			View customView = fxdialog.getCustomView();

			sinaweibolayout = (RelativeLayout) customView
					.findViewById(R.id.sinaweibolayout);
			sinaweibolayout.setOnClickListener(sinaweibolistener);
			txweibolayout = (RelativeLayout) customView
					.findViewById(R.id.txweibolayout);
			txweibolayout.setOnClickListener(txweibolistener);
			weixinlayout = (RelativeLayout) customView
					.findViewById(R.id.weixinlayout);
			weixinlayout.setOnClickListener(weixinlistener);
			wxpyqlayout = (RelativeLayout) customView.findViewById(R.id.wxpyqlayout);
			wxpyqlayout.setOnClickListener(wxpyqlistener);
			fxcancel = (TextView) customView.findViewById(R.id.fxcancel);
			fxcancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					fxdialog.dismiss();
				}
			});
		}
	};

	/**
	 * 分享
	 */
	/**********************************************************************/
	private StatusesAPI mStatusesAPI;

	private String APP_KEY = "YOUR_WEIBO_APP_KEY";

	// SSO 授权认证实例
	private SsoHandler mSsoHandler;

	// 微博授权认证信息
	private WeiboAuth mWeiboAuth;

	private Oauth2AccessToken mAccessToken;

	private Bundle savedInstanceState;

	// SCOPE 是应用申请的高级权限
	private String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";

	/**********************************************************************/
	
	private Weibo mWeibo = null;

	private IWeiboShareAPI mWeiboShareAPI = null;

	/**
	 * Handles the result of the Weibo status upload. Success is recognised by a JSON reply that
	 * begins with a "created_at" field; any other non-empty reply shows a failure toast.
	 */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				if (response.startsWith("{\"created_at\"")) {
					fxdialog.dismiss();
					// After a successful post the share dialog closes and the server is asked to
					// award points for the platform tag in fxaction.
					addweiwangjinbi(fxaction);
					Toast.makeText(Bbs_Content_Activity.this, "发送成功",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Bbs_Content_Activity.this, "发送失败",
							Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Bbs_Content_Activity.this, "发送失败",
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * After BaseUiListener stores the login values, doComplete passes them to Config.mTencent. The
	 * share itself is not sent again; a later tap finds the stored token.
	 */
	IUiListener qqListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
		}
	};

	private OnClickListener sinaweibolistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The thumbnail is used only if its URL contains "jpg" somewhere; otherwise a fallback
			// jpg logo is downloaded instead.
			if (thumb.equals("") || thumb.indexOf("jpg") <= -1) {
				thumb = "http://appcms.e23.cn/fxapplogo.jpg";
				downloadpic(thumb, "sinaweibo");
			} else {
				downloadpic(thumb, "sinaweibo");
			}
			fxaction = "sina";
		}
	};

	private OnClickListener txweibolistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (thumb.equals("") || thumb.indexOf("jpg") <= -1) {
				thumb = "http://appcms.e23.cn/fxapplogo.jpg";
				downloadpic(thumb, "qqweibo");
			} else {
				downloadpic(thumb, "qqweibo");
			}
			fxaction = "qqweibo";
		}
	};

	private OnClickListener weixinlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The share dialog closes and a sending dialog opens. downloadpic's callbacks close
			// it, and when a thumbnail is already cached the WeChat send follows at once.
			fxdialog.dismiss();
			pd = ProgressDialog.show(v.getContext(), "",
					context.getString(R.string.common_sending_pd));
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
			if (thumb.equals("") || thumb.indexOf("jpg") <= -1) {
				thumb = "http://appcms.e23.cn/fxapplogo.jpg";
				downloadpic(thumb, "weixin");
			} else {
				downloadpic(thumb, "weixin");
			}
		}
	};

	private OnClickListener wxpyqlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			fxdialog.dismiss();
			pd = ProgressDialog.show(v.getContext(), "",
					context.getString(R.string.common_sending_pd));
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
			if (thumb.equals("") || thumb.indexOf("jpg") <= -1) {
				thumb = "http://appcms.e23.cn/fxapplogo.jpg";
				downloadpic(thumb, "wxpyq");
			} else {
				downloadpic(thumb, "wxpyq");
			}
		}
	};

	/**
	 * Downloads the thumbnail once to a random name in the album directory, then calls doshare
	 * with that name. Later shares reuse downpicname until the WeChat paths delete the file and
	 * clear it.
	 */
	private void downloadpic(String thumb, final String action) {
		if (downpicname.equals("")) {
			// 下载完成后才记下文件名：下载失败或未完成时，下次分享重新下载
			final String name = getRandomString(6) + ".jpg";
			// A separate FinalHttp is created per download; the fh field is used only for page
			// data.
			FinalHttp fh = new FinalHttp();
			fh.download(thumb, PictureUtil.getAlbumPath() + name,
					new AjaxCallBack<File>() {

						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onSuccess(File t) {
							super.onSuccess(t);
							pd.dismiss();
							downpicname = name;
							// doshare runs only after the file is fully written, so the decoders
							// in doshare always read a complete image.
							doshare(downpicname, action);
						}

						@Override
						public void onFailure(Throwable throwable, int errorNo,
								String strMsg) {
							super.onFailure(throwable, errorNo, strMsg);
							pd.dismiss();
							Toast.makeText(
									getApplicationContext(),
									context.getString(R.string.common_dlpic_failed_message),
									Toast.LENGTH_SHORT).show();
						}
					});
		} else {
			// The cached file is reused, so doshare runs synchronously in the click handler.
			doshare(downpicname, action);
		}
	}

	/**
	 * Handles the Tencent login result. It stores openid, access token and an absolute expiry time
	 * in the "userinfo" preferences that onStart opened, and then calls doComplete.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			if (null == response) {
				Util.showResultDialog(Bbs_Content_Activity.this, "返回为空", "登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Util.showResultDialog(Bbs_Content_Activity.this, "返回为空", "登录失败");
				return;
			}
			Editor edit = preferences.edit();
			JSONObject values = (JSONObject) response;
			try {
				edit.putString("openid", values.getString("openid"));
				edit.putString("access_token", values.getString("access_token"));
				// Turns the relative lifetime in seconds into absolute milliseconds. For example,
				// "7776000" becomes the current time plus 7,776,000,000 ms.
				edit.putString("expires_in", System.currentTimeMillis()
						+ Long.parseLong(values.getString("expires_in"))
						* 1000 + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			edit.commit();

			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Util.toastMessage(Bbs_Content_Activity.this, "onError: "
					+ e.errorDetail);
			Util.dismissDialog();
		}

		@Override
		public void onCancel() {
			Util.toastMessage(Bbs_Content_Activity.this, "onCancel: ");
			Util.dismissDialog();
		}
	}

	/**
	 * Pushes a login result into the shared Config.mTencent only when token, expiry and openid are
	 * all non-empty. Any exception, such as a missing key, is ignored.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				Config.mTencent.setAccessToken(token, expires);
				Config.mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the share for one platform tag using the downloaded file picname. The Weibo branches
	 * check token lifetimes first; the WeChat branches build a webpage message pointing at fxurl.
	 */
	private void doshare(String picname, String action) {
		if (action.equals("sinaweibo")) {
			mAccessToken = AccessTokenKeeper.readAccessToken(this);
			// Remaining lifetime in whole seconds. Only a positive value allows posting; otherwise
			// authorization starts.
			if ((Long.parseLong(mAccessToken.getExpiresTime() + "") - System
					.currentTimeMillis()) / 1000 > 0) {
				mStatusesAPI = new StatusesAPI(mAccessToken);
				// The status text is the title followed directly by the share link, with the
				// downloaded image decoded from the album directory.
				mStatusesAPI.upload(title + fxurl, BitmapFactory
						.decodeFile(PictureUtil.getAlbumPath() + picname), null, null,
						mListener);
				Toast.makeText(Bbs_Content_Activity.this, "开始发送信息...", Toast.LENGTH_LONG)
						.show();
			} else {
				// After authorization succeeds, the post is not sent again; tapping share again
				// finds the saved token.
				dosinaauth();
			}
		}
		if (action.equals("qqweibo")) {
			if (Config.mTencent == null)
				Config.mTencent = Tencent.createInstance(Config.mAppid, getApplicationContext());
			// Reads the values stored by BaseUiListener, defaulting to empty strings.
			String openid = preferences.getString("openid", "");
			Config.mTencent.setOpenId(openid);
			String access_token = preferences.getString("access_token", "");
			String expires_in = preferences.getString("expires_in", "");
			if (expires_in.equals(""))
				expires_in = "0";
			// The stored absolute expiry is turned back into remaining seconds. An empty expiry
			// becomes "0", which gives a negative remainder and leads to login.
			Config.mTencent.setAccessToken(access_token,
					(Long.parseLong(expires_in) - System.currentTimeMillis())
							/ 1000 + "");
			if ((Long.parseLong(expires_in) - System.currentTimeMillis()) / 1000 > 0) {
				String filePath = PictureUtil.getAlbumPath() + picname;
				mWeibo = new Weibo(this, Config.mTencent.getQQToken());
				mWeibo.sendPicText(title + fxurl, filePath,
						new TQQApiListener(context));
			} else {
				// Login starts only when the SDK session is also invalid; otherwise this tap does
				// nothing further.
				if (!Config.mTencent.isSessionValid()) {
					Config.mTencent.login(this, "all", qqListener);
				}
			}
		}
		if (action.equals("weixin")) {
			api = WXAPIFactory.createWXAPI(this, APP_ID);
			api.registerApp(APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = fxurl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = title;
			if (!picname.equals("")) {
				Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath()
						+ picname);
				// Scales to a fixed 100 by 100 pixels for the message thumbnail; the original
				// bitmap is recycled right after.
				Bitmap thumbBmp = zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
				// Deletes every file in the album directory, not just this thumbnail, and clears
				// downpicname so the next share downloads again.
				deleteFilesByDirectory(new File(PictureUtil.getAlbumPath()));
				// 图片已删除，下次分享重新下载
				downpicname = "";
			} else {
				msg.thumbData = Util.bmpToByteArray(BitmapFactory
						.decodeResource(getResources(), R.drawable.fxapplogo),
						true);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// WXSceneSession sends to a chat; the next branch uses WXSceneTimeline to post to
			// Moments instead.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
		}
		if (action.equals("wxpyq")) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = fxurl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = title;
			if (!picname.equals("")) {
				Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath()
						+ picname);
				Bitmap thumbBmp = zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
				deleteFilesByDirectory(new File(PictureUtil.getAlbumPath()));
				// 图片已删除，下次分享重新下载
				downpicname = "";
			} else {
				msg.thumbData = Util.bmpToByteArray(BitmapFactory
						.decodeResource(getResources(), R.drawable.fxapplogo),
						true);
			}
			api = WXAPIFactory.createWXAPI(this, APP_ID);
			api.registerApp(APP_ID);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
		}
	}

	/**
	 * Starts Weibo SSO authorization with the SCOPE permissions. The result comes back through
	 * onActivityResult to mSsoHandler and then to AuthListener.
	 */
	private void dosinaauth() {
		mWeiboAuth = new WeiboAuth(this, APP_KEY,
				"https://api.weibo.com/oauth2/default.html", SCOPE);
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, APP_KEY);
		mWeiboShareAPI.registerApp();
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {

				@Override
				public void onCancel() {
					Toast.makeText(Bbs_Content_Activity.this, "取消下载", Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), (IWeiboHandler.Response) this);
		}

		mSsoHandler = new SsoHandler(this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}

	/**
	 * 批量删除该目录下所有文件
	 */
	private static void deleteFilesByDirectory(File directory) {
		// Deletes only the direct children of the directory; File.delete removes a subdirectory
		// only if it is empty.
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	/**
	 * 产生指定位数随机字符串
	 */
	public static String getRandomString(int length) {
		// length表示生成字符串的长度
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		// Each character is picked from 36 symbols, so six characters give 36^6 = 2,176,782,336
		// possible names.
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

	/**
	 * 缩放到指定宽高
	 */
	public Bitmap zoomImage(Bitmap bgimage, int newWidth, int newHeight) {
		// 获取这个图片的宽和高
		int width = bgimage.getWidth();
		// The two scale factors are independent, so the aspect ratio is not kept. For example, a
		// 400 by 300 image is scaled by 0.25 and 0.333, which gives 100 by 100.
		int height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 设置缩放比例
		matrix.postScale(scaleWidth, scaleHeight);
		// 建立新的bitmap，其内容是对原bitmap的缩放后的图
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height,
				matrix, true);
		// 原图已是目标大小时createBitmap返回原图本身，而调用方随后回收原图：返回一份副本
		if (bitmap == bgimage) {
			// The copy is needed because createBitmap may return the source itself when no scaling
			// is needed, and the caller recycles the source right after.
			bitmap = bgimage.copy(bgimage.getConfig() == null ? Bitmap.Config.ARGB_8888
					: bgimage.getConfig(), false);
		}
		return bitmap;
	}

	// 唯一标识一个请求
	private String buildTransaction(final String type) {
		// The type plus the current time in milliseconds, for example "webpage" followed by the
		// digits, identifies one send request.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Reads uid directly from the preferences rather than from the uid field. Without a uid it
	 * only shows a toast; the server response is ignored apart from the success toast.
	 */
	private void addweiwangjinbi(String action) {
		String uid = getSharedPreferences("userinfo", MODE_PRIVATE).getString(
				"uid", "");
		if (!uid.equals("")) {
			String url = "http://bbs.e23.cn/forum.php?mod=jifen&action=" + action
					+ "&uid=" + uid;
			FinalHttp fh = new FinalHttp();
			fh.get(url, new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					Toast.makeText(Bbs_Content_Activity.this,
							context.getString(R.string.addweiwangjinbi_tv1), Toast.LENGTH_LONG)
							.show();

				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
				}
			});
		} else {
			Toast.makeText(this, context.getString(R.string.addweiwangjinbi_tv2),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 微博授权认证回调
	 */
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// Only a valid parsed token is saved through AccessTokenKeeper, where doshare reads it
			// on the next share. An invalid one shows any returned code in the toast.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(
						Bbs_Content_Activity.this, mAccessToken);
				Toast.makeText(Bbs_Content_Activity.this, "授权成功", Toast.LENGTH_SHORT)
						.show();
			} else {
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(Bbs_Content_Activity.this, message, Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(Bbs_Content_Activity.this, "取消授权", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(Bbs_Content_Activity.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	private class TQQApiListener extends BaseUIListener {

		public TQQApiListener(Context mContext) {
			super(mContext);
		}

		@Override
		public void onError(com.tencent.tauth.UiError e) {
			super.onError(e);
			Toast.makeText(Bbs_Content_Activity.this, "发送失败", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onComplete(Object response) {
			// Any completion counts as success: the share dialog closes and points are requested
			// with fxaction.
			fxdialog.dismiss();
			addweiwangjinbi(fxaction);
			Toast.makeText(
					Bbs_Content_Activity.this,
					"已发送",
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so the statistics service records each visible
		// period.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onStart() {
		// Reloaded every time the activity becomes visible, so returning from Login_Activity
		// updates username before the next reply tap.
		preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		username = preferences.getString("username", "");
		uid = preferences.getString("uid", "");
		super.onStart();
	}
}
