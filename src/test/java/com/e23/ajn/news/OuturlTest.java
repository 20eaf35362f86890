/*
 * Tests for Outurl_Activity, which shows an outside page in a WebView. Each test builds a fresh
 * activity in setUp from an intent that carries a url and title, after NewsTestSupport.start() has
 * reset the shared state. The tests click the page's buttons and then check the WebView shadow,
 * the stored "appset" preferences, the latest dialog or toast, and the album folder that the share
 * flow writes pictures into. The share tests rely on PortalTest.await, because the picture
 * download finishes off the main thread.
 */
package com.e23.ajn.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.e23.ajn.PortalTest;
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
		// setup() runs create, start and resume, so the WebView has already been asked to load the
		// url when the tests begin.
		a = Robolectric.buildActivity(Outurl_Activity.class, i).setup().get();
	}

	@Test
	public void loadsItsUrlAndBackCloses() {
		WebView wv = (WebView) a.findViewById(R.id.old_webview);
		assertEquals("http://portal.example/special/heating.html", shadowOf(wv).getLastLoadedUrl());
		// The back button finishes the activity rather than stepping back in the WebView's
		// history.
		a.findViewById(R.id.detail_back_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void textSizeIsSavedAtOnceAndConfirmAppliesIt() {
		a.findViewById(R.id.detail_font).performClick();
		ChangeTextsizeDialog d = (ChangeTextsizeDialog) ShadowDialog.getLatestDialog();
		d.getCustomView().findViewById(R.id.Small).performClick();
		// Picking a size writes the preference straight away, before the dialog is confirmed.
		assertEquals("Small", a.getSharedPreferences("appset", 0).getString("textsize", ""));
		d.getCustomView().findViewById(R.id.tsconfirm).performClick();
		WebView wv = (WebView) a.findViewById(R.id.old_webview);
		// The stored "Small" shows up on the WebView as WebSettings.TextSize.SMALLER only after
		// the confirm button is pressed.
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

	/**
	 * Opens the share sheet and returns it, so a test can click one of its targets.
	 */
	private static Fx_Dialog shareSheet(Outurl_Activity a) {
		a.findViewById(R.id.detail_share).performClick();
		return (Fx_Dialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void weChatShareAfterAFailedPictureDownloadFetchesItAgain() {
		final Fx_Dialog d = shareSheet(a);
		// With the server unreachable, the first WeChat tap ends in the old_pd_text3 toast. The
		// second tap, back online, must start the download again rather than reuse the failed one.
		PortalTest.offline(() -> {
			d.getCustomView().findViewById(R.id.weixinlayout).performClick();
			com.e23.ajn.PortalTest.await(() -> a.getString(R.string.old_pd_text3).equals(ShadowToast.getTextOfLatestToast()));
		});
		d.getCustomView().findViewById(R.id.weixinlayout).performClick();
		com.e23.ajn.PortalTest.await(() -> !d.isShowing());
		// the picture shared is there
		assertEquals(1, new java.io.File(com.e23.ajn.utils.PictureUtil.getAlbumPath()).listFiles().length);
	}

	@Test
	public void thumbnailOfAPictureAlready100By100OutlivesThePicture() {
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Bitmap thumb = a.zoomImage(picture, 100, 100);
		picture.recycle(); // as the WeChat share does before sending the thumbnail
		// A picture that is already 100 by 100 must come back as a separate bitmap. Otherwise,
		// recycling the source would recycle the thumbnail as well.
		assertTrue(!thumb.isRecycled() && thumb.getWidth() == 100);
	}

	@Test
	public void sinaShareOnARecreatedPageAsksForSignIn() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Outurl_Activity.class).putExtra("url",
				"http://portal.example/special/heating.html");
		org.robolectric.android.controller.ActivityController<Outurl_Activity> c = Robolectric
				.buildActivity(Outurl_Activity.class, i).setup();
		// After recreation, the share sheet belongs to the new instance, and Sina sharing must
		// still reach the sign-in step.
		c.recreate();
		shareSheet(c.get()).getCustomView().findViewById(R.id.sinaweibolayout).performClick();
		com.e23.ajn.PortalTest.await(() -> "取消授权".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}
}
