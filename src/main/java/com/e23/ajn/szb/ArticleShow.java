/*
 * Shows one article's page in a WebView, with a tappable error layout that also serves as the
 * loading panel. onCreate reads the url and header text from the launching Intent. findviewbyid
 * then binds the views and configures the WebView, and only after that does loadweb run, since
 * loadweb touches the views bound there. The loaderror flag is shared between loadweb, which
 * clears it before each load, and the WebViewClient callbacks, which set it on error and read it
 * in onPageFinished to choose whether the page or the error layout stays visible.
 */
package com.e23.ajn.szb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.R;
import com.e23.ajn.utils.Util;

public class ArticleShow extends Activity {

    private WebView webview;
    private WebSettings webSettings;
    private String title, url, cnamestr;
    private TextView cname;
    private ImageView backbtn;
    private LinearLayout errlayout;
    private ProgressBar loading;
    private TextView reload;
    /**
     * Set by onReceivedError during the current load and read by onPageFinished, so it must be
     * cleared before each loadUrl or an earlier failure would hide a good page.
     */
    private boolean loaderror;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_show);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        cnamestr = getIntent().getStringExtra("cnamestr");
        findviewbyid();
        loadweb();
    }

    private void findviewbyid() {
        backbtn = (ImageView) findViewById(R.id.btn_back);
        backbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        cname = (TextView) findViewById(R.id.title_text);
        cname.setText(cnamestr);

        webview = (WebView) findViewById(R.id.wanbaointro);
        // Settings and the WebViewClient are installed before any loadUrl call, so the first load
        // already reports to the callbacks below.
        initwebsetting();

        errlayout = (LinearLayout) findViewById(R.id.err_layout);
        errlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the error layout retries the whole load, including the network
                // check.
                loadweb();
            }
        });
        loading = (ProgressBar) findViewById(R.id.loading);
        reload = (TextView) findViewById(R.id.reload);
    }

    /**
     * When offline, only a long toast appears and the views keep
     * their current visibility.
     */
    private void loadweb() {
        if (Util.isNetworkAvailable(getApplicationContext())) {
            // Loading state: the page is hidden, the spinner shown and the retry text hidden until
            // onPageFinished swaps all four back (after an error it keeps the page hidden).
            loaderror = false;
            errlayout.setVisibility(View.VISIBLE);
            webview.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            reload.setVisibility(View.GONE);

            webview.loadUrl(url);
        } else {
            Toast.makeText(this, "网络异常", Toast.LENGTH_LONG).show();
        }
    }

    private void initwebsetting() {
        webSettings = webview.getSettings();
        // Wide viewport plus overview mode open the page zoomed out to the screen width; zoom
        // support lets the user enlarge it.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // Each load goes to the network and ignores cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this WebView and returning true keeps followed links inside
                // this screen rather than passing them to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After a failed load the error layout stays, now with the retry text.
                errlayout.setVisibility(loaderror ? View.VISIBLE : View.GONE);
                webview.setVisibility(loaderror ? View.GONE : View.VISIBLE);
                loading.setVisibility(View.GONE);
                reload.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Makes the tappable error layout visible again; onPageFinished, which follows,
                // keeps it and swaps the spinner for the retry text.
                loaderror = true;
                errlayout.setVisibility(View.VISIBLE);
                webview.setVisibility(View.GONE);
            }
        });
    }
}
