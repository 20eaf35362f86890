/*
 * Tests for Outurl_Content_Activity, which shows an outside link in a WebView with a share sheet.
 * Each test starts the PortalServer first and passes the title, url and share picture in through
 * the intent. The share tests call the WebViewClient's onPageFinished by hand, because the
 * activity expects the page to have loaded before sharing. They then check, through await, the
 * album folder the pictures are saved to.
 */
package com.e23.ajn.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.e23.ajn.MyConstants;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.utils.Fx_Dialog;
import com.e23.ajn.utils.PictureUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Images;

/** An outside link (promo tile) read in the app: Outurl_Content_Activity. */
@RunWith(RobolectricTestRunner.class)
public class OuturlContentTest {

	@Test
	public void outsidePageOpensWithTheStoredTextSizeAndKeepsItsLinks() {
		PortalTest.server();
		Context app = RuntimeEnvironment.getApplication();
		// The text size is stored before the activity is built, because it is read while the page
		// is set up.
		app.getSharedPreferences("appset", Context.MODE_PRIVATE).edit().putString("textsize", "Small").commit();
		String url = MyConstants.Config.mallurl;
		Intent i = new Intent(app, Outurl_Content_Activity.class).putExtra("title", "爱济南商城").putExtra("url", url)
				.putExtra("thumb", MyConstants.Config.mallbaseurl + "data/files/goods_1.jpg");
		Outurl_Content_Activity a = Robolectric.buildActivity(Outurl_Content_Activity.class, i).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(WebSettings.TextSize.SMALLER, web.getSettings().getTextSize());

		String link = MyConstants.Config.mallbaseurl + "index.php?app=page&id=1";
		// A return of true means the activity's client handled the link itself: it loaded it in
		// the same WebView and started no other activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Opens a page with the given share picture, lets it finish loading and opens the share sheet. */
	private static Fx_Dialog shareSheet(String thumb) {
		PortalTest.server();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Outurl_Content_Activity.class).putExtra("title", "泉城活动")
				.putExtra("url", "http://portal.example/event.html").putExtra("thumb", thumb);
		Outurl_Content_Activity a = Robolectric.buildActivity(Outurl_Content_Activity.class, i).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webview);
		// Robolectric's WebView never finishes loading, so the finish callback is called directly.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://portal.example/event.html");
		a.findViewById(R.id.share).performClick();
		return (Fx_Dialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void wechatThumbnailOfAPictureAlready100By100OutlivesThePicture() {
		byte[] jpg = Images.jpg(100, 100, 0x2E7D32);
		Bitmap picture = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		// The activity is only built and never created, so zoomImage can be called without the
		// page's lifecycle.
		Bitmap thumb = Robolectric.buildActivity(Outurl_Content_Activity.class).get().zoomImage(picture, 100, 100);
		picture.recycle();
		assertFalse(thumb.isRecycled());
	}

	@Test
	public void secondShareWhileTheFirstPictureIsStillComingGetsItsOwn() {
		final Fx_Dialog sheet = shareSheet("http://app.portal.example/uploadfile/news/2.jpg");
		View v = sheet.getCustomView();
		v.findViewById(R.id.sinaweibolayout).performClick();
		v.findViewById(R.id.weixinlayout).performClick();
		// Sina and WeChat are tapped one right after the other. Each must save its own copy of the
		// picture, so the album ends up with 2 files rather than 1.
		PortalTest.await(() -> !sheet.isShowing() && new File(PictureUtil.getAlbumPath()).list().length == 2);
	}
}
