/*
 * Shows one web page under a title bar. onCreate splits the "str" extra into a title and a URL,
 * wires up the back button and the title, then init sets up the WebView, opens a loading dialog
 * and starts the load. The dialog closes when a page finishes or on back, and the back key walks
 * the page history before it leaves the activity.
 */
package com.e23.ajn.square;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.e23.ajn.R;

public class OneShowActivity extends Activity {
	private ProgressDialog pd;
	private Handler mHandler;
	private WebView webview;
	private String str;
	private String name;
	private String url;
	private Intent intent;
	private WebSettings webSettings;
	private ImageView backbutton;
	private TextView navname;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oneshow);
		context=this;
		mHandler = new Handler();
		intent=getIntent();
		str=intent.getStringExtra("str");
		// The extra must contain "@@": text before the first one is the title and text after it is
		// the URL, so "Title@@page" gives name "Title" and url "page", and any later parts are
		// dropped.
		String []sarray=str.split("@@");
		name=sarray[0];
		url=sarray[1];
		backbutton = (ImageView) findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		navname=(TextView) findViewById(R.id.navname);
		navname.setText(name);
		webview = (WebView) findViewById(R.id.webview);
		init();
	}
	private void init() {
		webSettings = webview.getSettings();
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		pd = ProgressDialog.show(OneShowActivity.this, "",
				context.getString(R.string.loading));
		// The listener returns false, so after the dialog is dismissed the back key still goes on
		// to its default handling.
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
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
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
			}

			// Links open in this same WebView rather than an outside browser, which builds the
			// history that onKeyDown steps back through.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// Below 4.2 page script can reach any bridge object's methods by reflection; the bridge is
		// added only where just its @JavascriptInterface methods are exposed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webview.addJavascriptInterface(new Object() {
			}, "demo");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first, and with no history left closes the activity.
		// Other keys (volume and the rest) go on to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return (true);
	}
}
