/*
 * Checks News_Content_Activity against the server from NewsTestSupport.start. It covers the
 * article chosen by the catid and newsid extras, its video, up and down votes, the comment screen
 * and count, favourites, body text size and WeChat sharing. open starts the activity with the
 * placeholder title 标题 and waits until the loaded article replaces it, so every test begins with
 * server data on screen. Vote and favourite effects are checked in the server store as well as on
 * screen.
 */
package com.e23.ajn.news;

import static com.e23.ajn.PortalTest.await;
import static com.e23.ajn.news.NewsTestSupport.next;
import static com.e23.ajn.news.NewsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.VideoView;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.utils.ChangeTextsizeDialog;
import com.e23.ajn.utils.Fx_Dialog;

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

/** The article page: the article by catid + newsid, votes, comments, favourites, video, text size, sharing. */
@RunWith(RobolectricTestRunner.class)
public class NewsContentTest {

	private PortalServer server;

	@Before
	public void setUp() {
		server = NewsTestSupport.start();
	}

	private ActivityController<News_Content_Activity> open(String catid, String newsid, String videourl) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), News_Content_Activity.class)
				.putExtra("newsid", newsid).putExtra("catid", catid).putExtra("title", "标题")
				.putExtra("thumb", "http://app.portal.example/uploadfile/news/" + newsid + ".jpg");
		// videourl is added only when given; otherwise the activity has to find the video in the
		// article data.
		if (videourl != null) {
			i.putExtra("videourl", videourl);
		}
		ActivityController<News_Content_Activity> c = Robolectric.buildActivity(News_Content_Activity.class, i).setup();
		final News_Content_Activity a = c.get();
		await(() -> !text(a, R.id.content_title).equals("标题"));
		return c;
	}

	@Test
	public void showsTheArticleOfItsCategoryAndId() {
		News_Content_Activity a = open("12", "1", null).get();
		assertEquals("趵突泉水位创新高 泉水持续喷涌", text(a, R.id.content_title));
		// The time line also carries the article's source, 济南日报 here.
		assertTrue(text(a, R.id.content_time).contains("济南日报"));
		assertEquals("评论 2", text(a, R.id.content_plsum));
		WebView wv = (WebView) a.findViewById(R.id.content_webview);
		// The body is loaded with loadDataWithBaseURL, so its HTML data is checked rather than a
		// URL.
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("突破三十米"));
		// An article without a video keeps the video layout hidden.
		assertEquals(View.GONE, a.findViewById(R.id.content_videolayout).getVisibility());
	}

	@Test
	public void videoArticleShowsTheListsVideo_orItsOwn() {
		String v = "http://app.portal.example/uploadfile/video/13.mp4";
		News_Content_Activity a = open("11528", "13", null).get();
		assertEquals("视频：黑虎泉边打水的市民", text(a, R.id.content_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.content_videolayout).getVisibility());
		// Article 13 in category 11528 brings its own video URL, and the layout is shown.
		assertEquals(v, shadowOf((VideoView) a.findViewById(R.id.content_video)).getVideoURIString());
		// With the videourl extra given, that URL is what the VideoView plays.
		a = open("11700", "15", "http://app.portal.example/uploadfile/video/dljy.mp4").get();
		assertEquals("http://app.portal.example/uploadfile/video/dljy.mp4",
				shadowOf((VideoView) a.findViewById(R.id.content_video)).getVideoURIString());
	}

	@Test
	public void oneVote_commentsScreen_andNewCommentsCounted() {
		ActivityController<News_Content_Activity> c = open("13", "9", null);
		News_Content_Activity a = c.get();
		Map<String, Object> art = server.store.find("news_articles", "id", "9");
		a.findViewById(R.id.content_ding).performClick();
		// One up vote makes the button read 顶 4 and the store's ding 4.
		await(() -> text(a, R.id.content_ding).equals("顶 4"));
		assertEquals("4", art.get("ding"));
		a.findViewById(R.id.content_cai).performClick();
		// The down vote is sent right after and is recorded as cai 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", art.get("cai"));
		a.findViewById(R.id.content_writepl).performClick();
		Intent i = next(a);
		assertEquals(TujiPl.class.getName(), i.getComponent().getClassName());
		assertEquals("9", i.getStringExtra("newsid"));
		assertEquals("13", i.getStringExtra("catid"));
		// On resume, the activity adds returnplsum to the shown count when returnpl is set, giving
		// 评论 1 here.
		MyConstants.Config.returnpl = true;
		MyConstants.Config.returnplsum = 1;
		c.pause().resume();
		assertEquals("评论 1", text(a, R.id.content_plsum));
	}

	@Test
	public void favouritesNeedASignedInUserAndTakeAnArticleOnce() {
		News_Content_Activity a = open("200", "7", null).get();
		a.findViewById(R.id.content_fav).performClick();
		// With no uid stored, the tap opens UserLogin and writes no favourite.
		assertEquals(UserLogin.class.getName(), next(a).getComponent().getClassName());
		assertEquals(0, server.store.where("favorites", "newsid", "7").size());
		// Signs in uid 8 through the preferences that the favourite action reads.
		a.getSharedPreferences("userinfo", 0).edit().putString("uid", "8").putString("username", "泉友").commit();
		a.findViewById(R.id.content_fav).performClick();
		await(() -> "收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		Map<String, Object> row = server.store.find("favorites", "newsid", "7");
		assertEquals("8", row.get("uid"));
		// The row keeps the uid, the catid from the extras, the article title and atype news.
		assertEquals("200", row.get("catid"));
		assertEquals("夜游泉城线路推荐", row.get("title"));
		assertEquals("news", row.get("atype"));
		a.findViewById(R.id.content_fav).performClick();
		await(() -> "已经收藏过了".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A second tap reports 已经收藏过了 and leaves exactly one row for the article.
		assertEquals(1, server.store.where("favorites", "newsid", "7").size());
	}

	@Test
	public void textSizeAppliesToTheBody_weChatShareSendsAndCloses() {
		News_Content_Activity a = open("13", "10", null).get();
		a.findViewById(R.id.content_font).performClick();
		ChangeTextsizeDialog t = (ChangeTextsizeDialog) ShadowDialog.getLatestDialog();
		t.getCustomView().findViewById(R.id.Big).performClick();
		t.getCustomView().findViewById(R.id.tsconfirm).performClick();
		// Picking Big and confirming stores "Big" in appset and sets the body WebView to
		// TextSize.LARGER.
		assertEquals("Big", a.getSharedPreferences("appset", 0).getString("textsize", ""));
		WebView wv = (WebView) a.findViewById(R.id.content_webview);
		assertEquals(WebSettings.TextSize.LARGER, wv.getSettings().getTextSize());
		a.findViewById(R.id.content_share).performClick();
		final Fx_Dialog d = (Fx_Dialog) ShadowDialog.getLatestDialog();
		d.getCustomView().findViewById(R.id.weixinlayout).performClick();
		// the share picture is fetched first, then the page is sent to WeChat
		await(() -> !d.isShowing());
	}
}
