/*
 * Shows a web page inside the fragment and lets the user pick its text size. onCreateView checks
 * connectivity and either calls init directly or shows a retry panel whose tap calls init. init
 * configures the WebView, shows a progress dialog that closes when the page finishes, and exposes
 * a JavaScript bridge that starts three activities. The text-size choice lives in the "appset"
 * preferences under "textsize": the radio listener writes it on every change, and both init and
 * the dialog's confirm button read it back and map it to a WebSettings.TextSize.
 */
package com.e23.ajn.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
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
import com.e23.ajn.R;
import com.e23.ajn.square.OneShowActivity;
import com.e23.ajn.square.ThreeShowActivity;
import com.e23.ajn.square.TwoShowActivity;
import com.e23.ajn.utils.BaseFragment;
import com.e23.ajn.utils.ChangeTextsizeDialog;

public class Fragment_Square extends BaseFragment {
	private WebView webview;
	private View rootview;
	private RelativeLayout refreshing;
	private TextView refreshtxt;
	private Handler mHandler;
	private ProgressDialog pd;
	private Context context;
	private SharedPreferences tspreferences;
	/**
	 * Cached copy of the "textsize" preference, defaulting to "Middle" when unset; it is re-read
	 * when the dialog opens and on confirm.
	 */
	private String tssetstr;
	private ImageView textsizeset;
	private ChangeTextsizeDialog ctd;
	/**
	 * Stays null until init has run, which the confirm handler checks to tell whether a page
	 * exists.
	 */
	private WebSettings webSettings;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context=getActivity();
		rootview = inflater.inflate(R.layout.fragment_square, null);
		refreshing=(RelativeLayout) rootview.findViewById(R.id.refreshing);
		refreshtxt=(TextView) rootview.findViewById(R.id.refreshtxt);
		textsizeset = (ImageView) rootview.findViewById(R.id.changetextsize);
		textsizeset.setOnClickListener(tssetlistener);
		tspreferences = getActivity().getSharedPreferences("appset", Context.MODE_PRIVATE);
		// Must be read before init, because init maps this value to the WebView's text size.
		tssetstr = tspreferences.getString("textsize", "Middle");
		mHandler=new Handler();
		//检查网络连接状态
		if(isNetworkAvailable(getActivity())){
			refreshing.setVisibility(View.GONE);
			init();
		}else{
			//提示网络不可用并且显示重新加载信息
			Toast.makeText(getActivity(), context.getString(R.string.loading_failed), Toast.LENGTH_LONG).show();
			refreshing.setVisibility(View.VISIBLE);
			refreshtxt.setText(context.getString(R.string.refresh_text));
			// The retry tap does not re-check the network; it hides the panel and loads the page
			// regardless.
			refreshtxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshing.setVisibility(View.GONE);
					init();
				}
			});
		}
		return rootview;
	}
	
	/**
	 * Opens the text-size dialog with the radio button for the stored value pre-checked.
	 */
	View.OnClickListener tssetlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tspreferences = getActivity().getSharedPreferences("appset", Context.MODE_PRIVATE);
			tssetstr = tspreferences.getString("textsize", "Middle");
			ctd = new ChangeTextsizeDialog(getActivity());
			ctd.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ctd.setCanceledOnTouchOutside(true);
			ctd.show();
			View v1 = ctd.getCustomView();
			RadioGroup tsradiogroup = (RadioGroup) v1.findViewById(R.id.tsradiogroup);
			// The listener is attached before the stored button is checked, so the setChecked
			// calls below also fire it and write the same value back to preferences.
			tsradiogroup.setOnCheckedChangeListener(tslistener);
			RadioButton Large = (RadioButton) v1.findViewById(R.id.Large);
			// A stored value matching none of the four names leaves every button unchecked.
			if(tssetstr.equals("Large")){
				Large.setChecked(true);
			}
			RadioButton Big = (RadioButton) v1.findViewById(R.id.Big);
			if(tssetstr.equals("Big")){
				Big.setChecked(true);
			}
			RadioButton Middle = (RadioButton) v1.findViewById(R.id.Middle);
			if(tssetstr.equals("Middle")){
				Middle.setChecked(true);
			}
			RadioButton Small = (RadioButton) v1.findViewById(R.id.Small);
			if(tssetstr.equals("Small")){
				Small.setChecked(true);
			}
			TextView tscancel = (TextView) v1.findViewById(R.id.tscancel);
			tscancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel only closes the dialog; any button tapped while it was open has
					// already been saved by tslistener, but the page keeps its size until confirm
					// or the next init.
					ctd.dismiss();
				}
			});
			TextView tsconfirm = (TextView) v1.findViewById(R.id.tsconfirm);
			tsconfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The radio listener has already committed the choice, so confirm re-reads the
					// preference rather than the buttons and applies it to the live page. With no
					// page yet (offline, retry not tapped) init() applies it when the page loads.
					tssetstr = tspreferences.getString("textsize", "Middle");
					if (webSettings == null) {
						ctd.dismiss();
						return;
					}
					// Same mapping as init: Large to LARGEST, Big to LARGER, Middle to NORMAL,
					// Small to SMALLER.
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
	 * Saves the chosen size as soon as the selection changes, before confirm is tapped; an id
	 * outside the four buttons falls back to "Middle".
	 */
	private RadioGroup.OnCheckedChangeListener tslistener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			tspreferences = getActivity().getSharedPreferences("appset", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = tspreferences.edit();
			int id = group.getCheckedRadioButtonId();
			switch(id){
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
			// commit writes synchronously, so the confirm handler's read right afterwards sees the
			// new value.
			edit.commit();
		}
	};
	
	/**
	 * Builds and loads the page; it is called from onCreateView or the retry tap and needs
	 * tssetstr to be set first.
	 */
	@SuppressLint("JavascriptInterface")
	private void init() {
		webview = (WebView) rootview.findViewById(R.id.webview);
		webSettings = webview.getSettings();
		// A value matching none of the four names leaves the WebView's default text size in place.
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
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存:
		
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		
		// The dialog stays up until onPageFinished, or until Back is pressed while it is showing.
		pd=ProgressDialog.show(getActivity(), "", context.getString(R.string.loading));
		pd.setOnKeyListener(new DialogInterface.OnKeyListener(){
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					pd.dismiss();
				// Returning false lets the dialog still handle Back in its usual way after the
				// explicit dismiss.
				return false;
				}
		});
		
		// 加载需要显示的网页
		webview.loadUrl("http://portal.example/?ios=1");
		
		// Registered after loadUrl; onPageFinished closes the progress dialog for the first load
		// and again for each later page load.
		webview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
			}	
		});
		webview.setWebChromeClient(new WebChromeClient());
		
		// Back steps through the WebView's history; on the first page false is returned so the key
		// passes on to the activity.
		webview.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK ) {
						if (webview.canGoBack()) {
							webview.goBack();// 返回上一页面
							return true;
						}
					}
				}
				return false;
			}
		});
		
		// 向JS注册demo对象：页面用它打开三种浏览页，str为"名称@@网址"
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The @JavascriptInterface annotation marks which methods the page may call; each one
			// starts an activity with the page's string as the "str" extra, and threeshow also
			// passes "name".
			webview.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void oneshow(String str) {
					startActivity(new Intent(context, OneShowActivity.class).putExtra("str", str));
				}

				@JavascriptInterface
				public void twoshow(String str) {
					startActivity(new Intent(context, TwoShowActivity.class).putExtra("str", str));
				}

				@JavascriptInterface
				public void threeshow(String str, String name) {
					startActivity(new Intent(context, ThreeShowActivity.class).putExtra("str", str).putExtra("name", name));
				}
			}, "demo");
		}
		
	}
	/**
	 * Returns true as soon as any network reported by ConnectivityManager is CONNECTED; with no
	 * service, no networks or none connected it returns false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context 
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm == null) {
	    } else {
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
	@Override
	public void onResume(){
		super.onResume();
		// Paired with StatService.onPause below so the statistics service sees when this fragment
		// becomes visible and when it stops being visible.
		StatService.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		StatService.onPause(this);
	}
	
}
