package com.e23.ajn.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.e23.ajn.MyConstants;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An outside link (promo tile) read in the app: Outurl_Content_Activity. */
@RunWith(RobolectricTestRunner.class)
public class OuturlContentTest {

	@Test
	public void outsidePageOpensWithTheStoredTextSizeAndKeepsItsLinks() {
		PortalTest.server();
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("appset", Context.MODE_PRIVATE).edit().putString("textsize", "Small").commit();
		String url = MyConstants.Config.mallurl;
		Intent i = new Intent(app, Outurl_Content_Activity.class).putExtra("title", "爱济南商城").putExtra("url", url)
				.putExtra("thumb", MyConstants.Config.mallbaseurl + "data/files/goods_1.jpg");
		Outurl_Content_Activity a = Robolectric.buildActivity(Outurl_Content_Activity.class, i).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(WebSettings.TextSize.SMALLER, web.getSettings().getTextSize());

		String link = MyConstants.Config.mallbaseurl + "index.php?app=page&id=1";
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
