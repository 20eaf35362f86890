package com.e23.ajn.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.e23.ajn.R;
import com.e23.ajn.utils.ChangeTextsizeDialog;
import com.e23.ajn.utils.Fx_Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An outside web page: loading its url, going back, text size, sharing. */
@RunWith(RobolectricTestRunner.class)
public class OuturlTest {

	private Outurl_Activity a;

	@Before
	public void setUp() {
		NewsTestSupport.start();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Outurl_Activity.class)
				.putExtra("url", "http://portal.example/special/heating.html").putExtra("title", "冬季供暖服务热线开通");
		a = Robolectric.buildActivity(Outurl_Activity.class, i).setup().get();
	}

	@Test
	public void loadsItsUrlAndBackCloses() {
		WebView wv = (WebView) a.findViewById(R.id.old_webview);
		assertEquals("http://portal.example/special/heating.html", shadowOf(wv).getLastLoadedUrl());
		a.findViewById(R.id.detail_back_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void textSizeIsSavedAtOnceAndConfirmAppliesIt() {
		a.findViewById(R.id.detail_font).performClick();
		ChangeTextsizeDialog d = (ChangeTextsizeDialog) ShadowDialog.getLatestDialog();
		d.getCustomView().findViewById(R.id.Small).performClick();
		assertEquals("Small", a.getSharedPreferences("appset", 0).getString("textsize", ""));
		d.getCustomView().findViewById(R.id.tsconfirm).performClick();
		WebView wv = (WebView) a.findViewById(R.id.old_webview);
		assertEquals(WebSettings.TextSize.SMALLER, wv.getSettings().getTextSize());
	}

	@Test
	public void sinaShareWithoutTokenAsksForSignIn() {
		a.findViewById(R.id.detail_share).performClick();
		Fx_Dialog d = (Fx_Dialog) ShadowDialog.getLatestDialog();
		d.getCustomView().findViewById(R.id.sinaweibolayout).performClick();
		// the share picture is fetched first; then, with no Weibo token, the sign-in (cancelled here)
		com.e23.ajn.PortalTest.await(() -> "取消授权".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}
}
