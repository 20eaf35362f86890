/*
 * Shows one web page inside a fragment and sends every link tapped in it to a separate activity
 * instead of following it in place. newInstance stores the address in the arguments, and
 * onCreateView reads it back. With a network it loads at once; without one it shows the refresh
 * layer, whose text reruns init when tapped. init configures the WebView, installs the link and
 * error handlers, then loads the address, and any load error brings the refresh layer back.
 * onResume and onPause pass the fragment's lifecycle on to the WebView.
 */
package com.e23.ajn.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.R;
import com.e23.ajn.mall.GoodsShowActivity;
import com.e23.ajn.out.Mall_Content_Activity;
import com.e23.ajn.utils.Util;

/**
 * The mall channel: the mall's page (the "url" argument) in a WebView. A goods link (app=goods) opens
 * GoodsShowActivity, any other link Mall_Content_Activity, each with the link as extra "url".
 */
public class F_Mall extends Fragment {
	private View rootview;
	private WebView webview;
	private RelativeLayout refreshing;
	private TextView refreshtxt;
	private String url;

	/**
	 * Creating the fragment through this method keeps the address in the arguments Bundle, which
	 * the framework restores when it re-creates the fragment; plain fields are not restored.
	 */
	public static F_Mall newInstance(String url) {
		F_Mall f = new F_Mall();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootview = inflater.inflate(R.layout.fragment_mall, container, false);
		url = getArguments().getString("url");
		webview = (WebView) rootview.findViewById(R.id.mall_webview);
		refreshing = (RelativeLayout) rootview.findViewById(R.id.refreshing);
		refreshtxt = (TextView) rootview.findViewById(R.id.refreshtxt);
		refreshtxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The layer is hidden before loading starts, so from here on only onReceivedError
				// can show it again.
				refreshing.setVisibility(View.GONE);
				init();
			}
		});
		if (Util.isNetworkAvailable(getActivity())) {
			refreshing.setVisibility(View.GONE);
			init();
		} else {
			Toast.makeText(getActivity(), getString(R.string.nonetwork), Toast.LENGTH_LONG).show();
			refreshing.setVisibility(View.VISIBLE);
		}
		return rootview;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// init can run more than once from the refresh text. Each run reapplies the same settings
		// and replaces both clients rather than adding to them, so repeated taps leave one set of
		// handlers.
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Caching is off, so every load, including a retry, fetches the page from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				Intent i = new Intent();
				// Every link is handed to an activity and true is returned, so the WebView itself
				// stays on the first page. For example, a link with app=goods in its query opens
				// GoodsShowActivity, while one with app=store or no app parameter opens
				// Mall_Content_Activity.
				i.setClass(getActivity(), isGoods(link) ? GoodsShowActivity.class : Mall_Content_Activity.class);
				i.putExtra("url", link);
				startActivity(i);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				refreshing.setVisibility(View.VISIBLE);
			}
		});
		webview.loadUrl(url);
	}

	/** A goods page of the mall: index.php?app=goods&id=... */
	static boolean isGoods(String link) {
		// Comparing from the constant side gives false rather than an exception when the link has
		// no app parameter and getQueryParameter returns null.
		return "goods".equals(Uri.parse(link).getQueryParameter("app"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The WebView is paused and resumed together with the fragment, so it can hold back what
		// it is able to pause while the fragment is not showing.
		webview.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		webview.onPause();
	}
}
