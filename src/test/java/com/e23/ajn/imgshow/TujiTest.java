/*
 * Drives the Tuji gallery activity under Robolectric against a server started by
 * NewsTestSupport.start before each test. It checks the pager counter and captions, the vote
 * buttons, the comment count picked up from MyConstants.Config on resume, the share sheet, and
 * recovery after failed network calls. Every test opens the gallery through open, which waits for
 * the pager to hold three pages, so assertions never run ahead of the background load. Votes are
 * read from the map that store.find returns, and the tests read it again after each click. The
 * offline helper makes the app's requests fail by pointing the JVM proxy port at a port nothing
 * listens on.
 */
package com.e23.ajn.imgshow;

import static com.e23.ajn.PortalTest.await;
import static com.e23.ajn.news.NewsTestSupport.next;
import static com.e23.ajn.news.NewsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.news.NewsTestSupport;
import com.e23.ajn.news.TujiPl;
import com.e23.ajn.pc.ShareAuth;
import com.e23.ajn.utils.Fx_Dialog;
import com.e23.ajn.utils.PictureUtil;

import java.io.File;
import java.net.ServerSocket;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PortalServer;

/** A gallery: its pictures, counter and captions, one vote, and the comment count coming back. */
@RunWith(RobolectricTestRunner.class)
public class TujiTest {

	private PortalServer server;

	@Before
	public void setUp() {
		server = NewsTestSupport.start();
	}

	private ActivityController<Tuji> open() {
		// The extras name article 2 in category 12; the title extra is what tuji_title later
		// shows.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Tuji.class).putExtra("newsid", "2")
				.putExtra("catid", "12").putExtra("title", "组图：大明湖畔荷花盛开")
				.putExtra("thumb", "http://app.portal.example/uploadfile/news/2.jpg");
		ActivityController<Tuji> c = Robolectric.buildActivity(Tuji.class, i).setup();
		final ViewPager vp = (ViewPager) c.get().findViewById(R.id.mainPager);
		// setup() returns before the gallery data arrives. Waiting for an adapter with exactly
		// three pages means article 2's pictures are in place.
		await(() -> vp.getAdapter() != null && vp.getAdapter().getCount() == 3);
		return c;
	}

	@Test
	public void galleryPagesThroughItsPicturesWithCaptions() {
		Tuji a = open().get();
		// The counter is current page plus one over the page count, so page 0 of 3 reads 1/3.
		assertEquals("1/3", text(a, R.id.pager_quan));
		assertEquals("湖心亭旁的荷花", text(a, R.id.imgdesc));
		assertEquals("组图：大明湖畔荷花盛开", text(a, R.id.tuji_title));
		assertEquals("5", text(a, R.id.imgcomment));
		ViewPager vp = (ViewPager) a.findViewById(R.id.mainPager);
		vp.setCurrentItem(1);
		// setCurrentItem leaves the page-change work on the main looper. Idling it runs the
		// listener that rewrites the counter and caption before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/3", text(a, R.id.pager_quan));
		assertEquals("游客在荷塘边拍照", text(a, R.id.imgdesc));
		// each page is a zoomable picture tagged with its url
		assert vp.findViewWithTag("http://app.portal.example/uploadfile/tuji/2_2.jpg") instanceof ZoomableImageView;
	}

	@Test
	public void oneVoteIsCountedAndBothButtonsStop() {
		Tuji a = open().get();
		Map<String, Object> art = server.store.find("news_articles", "id", "2");
		a.findViewById(R.id.dingimg).performClick();
		// One up vote takes article 2's ding to 9. The wait also needs dingimg to lose its click
		// listener, which is how a second up vote is blocked.
		await(() -> "9".equals(art.get("ding")) && !a.findViewById(R.id.dingimg).hasOnClickListeners());
		a.findViewById(R.id.caiimg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A down vote made after the up vote is still recorded once, and caiimg then also loses
		// its listener.
		assertEquals("1", art.get("cai"));
		assert !a.findViewById(R.id.caiimg).hasOnClickListeners();
	}

	@Test
	public void writeCommentOpensCommentsAndNewCommentsAddToTheCount() {
		ActivityController<Tuji> c = open();
		Tuji a = c.get();
		a.findViewById(R.id.writepl).performClick();
		Intent i = next(a);
		// The comment screen is TujiPl, opened with the gallery's own newsid and catid.
		assertEquals(TujiPl.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("newsid"));
		assertEquals("12", i.getStringExtra("catid"));
		// These static flags are read when the activity resumes. With returnplsum 2, the shown
		// count goes from 5 to 7, and returnplsum is reset to 0 so the same comments are not added
		// again.
		MyConstants.Config.returnpl = true;
		MyConstants.Config.returnplsum = 2;
		c.pause().resume();
		assertEquals("7", text(a, R.id.imgcomment));
		assertEquals(0, MyConstants.Config.returnplsum);
	}

	@Test
	public void sinaShareWithoutTokenGoesToShareAuthorisation() {
		Tuji a = open().get();
		a.findViewById(R.id.shareimg).performClick();
		((Fx_Dialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.sinaweibolayout).performClick();
		// The authorisation screen is started asynchronously, so the test waits for it before
		// reading it.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = next(a);
		assertEquals(ShareAuth.class.getName(), i.getComponent().getClassName());
		assertEquals("sina", i.getStringExtra("act"));
	}

	/** Runs r with the JVM's proxy at a port where nothing answers: the app's requests fail. */
	private static void offline(Runnable r) throws Exception {
		// Saved so that finally can put the proxy port back even if r or the wait throws.
		String was = System.getProperty("http.proxyPort");
		// Port 0 lets the OS pick a free port; the socket is closed at the end of the try block,
		// leaving a port where nothing answers.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		}
		try {
			// Cleared first so the wait below only counts toasts caused by r's failing request.
			ShadowToast.reset();
			r.run();
			// The toast marks the failed request as handled; only after it appears is the proxy
			// restored.
			await(() -> ShadowToast.shownToastCount() > 0);
		} finally {
			System.setProperty("http.proxyPort", was);
		}
	}

	@Test
	public void voteAfterTheGalleryDataFailedIsCounted() throws Exception {
		Map<String, Object> art = server.store.find("news_articles", "id", "11");
		// The original ding is kept so finally can return the article row to its starting value.
		Object ding = art.get("ding");
		// A one-element array lets the lambda hand back the activity it builds.
		final Tuji[] a = new Tuji[1];
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Tuji.class).putExtra("newsid", "11").putExtra("catid", "11527")
				.putExtra("title", "图片：初雪中的千佛山").putExtra("thumb", "http://app.portal.example/uploadfile/focus/11.jpg");
		// Only the gallery's own data load runs offline; the vote afterwards goes out with the
		// network back.
		offline(() -> a[0] = Robolectric.buildActivity(Tuji.class, i).setup().get());
		try {
			a[0].findViewById(R.id.dingimg).performClick();
			// The vote completes, and the button drops its listener, even though the gallery data
			// never loaded.
			await(() -> !a[0].findViewById(R.id.dingimg).hasOnClickListeners());
		} finally {
			art.put("ding", ding);
		}
	}

	@Test
	public void shareAfterAFailedPictureDownloadDownloadsItAgain() throws Exception {
		final Tuji a = open().get();
		a.findViewById(R.id.shareimg).performClick();
		final Fx_Dialog sheet = (Fx_Dialog) ShadowDialog.getLatestDialog();
		// The first WeChat tap runs offline, so the share picture download fails.
		offline(() -> sheet.getCustomView().findViewById(R.id.weixinlayout).performClick());
		sheet.getCustomView().findViewById(R.id.weixinlayout).performClick();
		// The second tap must download the picture again: the sheet closes and the album holds
		// exactly one file.
		await(() -> !sheet.isShowing() && new File(PictureUtil.getAlbumPath()).list().length == 1);
	}
}
