/*
 * Drives the left drawer's picture and video channels inside MainActivity against the test server.
 * It checks which activity each list row, header tile and game-bar button starts, and with which
 * extras. open stores the visible channel fragment and its list in fields that the tap helpers
 * share. Tests that change the server's Store undo their changes in finally blocks, so later tests
 * see the seeded data again. Failed loads are produced by pointing the JVM's HTTP proxy port at a
 * closed port or at a local server that answers with an empty body.
 */
package com.e23.ajn.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.e23.ajn.MainActivity;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.hd.Hd_Content_Activity;
import com.e23.ajn.hd.ZhanjiUpload;
import com.e23.ajn.imgshow.Tuji;
import com.e23.ajn.news.NewsTestSupport;
import com.e23.ajn.news.News_Content_Activity;
import com.e23.ajn.news.Outurl_Activity;
import com.e23.ajn.out.Outurl_Content_Activity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.PortalServer;
import server.Store;

/** The pictures and video channels of the left drawer (F_LeftUrl): rows, header tiles and game bar open their pages. */
@RunWith(RobolectricTestRunner.class)
public class F_LeftUrlTest {

	private MainActivity a;
	private Fragment channel;
	private ListView list;

	/** Opens a left-drawer channel and waits for its list to hold rows. */
	private void open(int entry) {
		PortalTest.server();
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(entry).performClick();
		// Runs the fragment transaction started by the drawer click before the fragments are
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		// Keeps the last fragment that is added and not hidden, which is the channel just opened.
		for (Fragment x : a.fragments) {
			if (x.isAdded() && !x.isHidden()) {
				channel = x;
			}
		}
		list = (ListView) channel.getView().findViewById(R.id.listView1);
		// Waits until the list holds at least one data row beyond its header and footer views.
		PortalTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
	}

	/** Taps row k (headers left out) and returns the Intent it started. */
	private Intent tapRow(int k) {
		// k counts data rows only; the item id passed is the adapter's, as a real tap would pass
		// it.
		int pos = list.getHeaderViewsCount() + k;
		list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
		return shadowOf(a).getNextStartedActivity();
	}

	private Intent tap(int id) {
		channel.getView().findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Builds a row from alternating key, value strings and returns the map the Store inserted,
	 * which the cleanup needs in order to remove it.
	 */
	private static Map<String, Object> row(Store st, String table, String... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			r.put(kv[i], kv[i + 1]);
		}
		return st.insert(table, r);
	}

	@Test
	public void pictureRowsOpenTheGallery_videoRowsTheArticle() {
		open(R.id.left_pic);
		Intent i = tapRow(0);
		assertEquals(Tuji.class.getName(), i.getComponent().getClassName());
		// The first row is expected to match the first stored article for catid 11527.
		Map<String, Object> first = PortalTest.server().store.where("news_articles", "catid", "11527").get(0);
		assertEquals(first.get("id"), i.getStringExtra("newsid"));
		assertEquals("11527", i.getStringExtra("catid"));
		assertEquals("图片", i.getStringExtra("catname"));

		open(R.id.left_video);
		i = tapRow(0);
		assertEquals(News_Content_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals("11528", i.getStringExtra("catid"));
	}

	@Test
	public void forumAndOutsideRows_tiles_gameBarOpenTheirPages() {
		Store st = PortalTest.server().store;
		Map<String, Object> tpl = st.where("news_articles", "catid", "11527").get(0);
		List<Map<String, Object>> added = new ArrayList<>();
		// Copies a seeded article so the new rows carry every field the list uses, drops its id,
		// and sets "norb" to "bbs" or "wailian" to choose where the row leads.
		Map<String, Object> bbs = new LinkedHashMap<>(tpl);
		bbs.remove("id");
		bbs.put("norb", "bbs");
		bbs.put("title", "论坛：晒晒泉城雪景");
		bbs.put("url", "http://bbs.portal.example/thread-7-1-1.html");
		Map<String, Object> out = new LinkedHashMap<>(bbs);
		out.put("norb", "wailian");
		out.put("title", "外链：冬季出行提示");
		out.put("url", "http://portal.example/winter.html");
		added.add(st.insert("news_articles", bbs));
		added.add(st.insert("news_articles", out));
		// For a tile, "newstype" decides how "url" is read: "news" treats it as a news id ("11"),
		// and "outurl" treats it as a web address.
		added.add(row(st, "news_actimg", "listid", "11527", "title", "雪景征集", "imgurl", "http://app.portal.example/a.jpg", "url", "11", "newstype", "news"));
		added.add(row(st, "news_actimg", "listid", "11527", "title", "赏雪路线", "imgurl", "http://app.portal.example/b.jpg", "url", "http://portal.example/snow.html", "newstype", "outurl"));
		added.add(row(st, "news_gameimg", "listid", "11527", "title", "雪地拼图", "gameurl", "http://portal.example/game/puzzle.html",
				"fximgurl", "http://app.portal.example/fx.jpg", "game", "http://app.portal.example/g.jpg", "zhanji", "http://app.portal.example/z.jpg",
				"shiyitu", "http://app.portal.example/s.jpg"));
		try {
			open(R.id.left_pic);
			int n = st.where("news_articles", "catid", "11527").size();
			// The two inserted articles come last in the channel, so they are rows n - 2 and n -
			// 1.
			Intent i = tapRow(n - 2);
			assertEquals(Hd_Content_Activity.class.getName(), i.getComponent().getClassName());
			assertEquals(bbs.get("url"), i.getStringExtra("url"));
			i = tapRow(n - 1);
			assertEquals(Outurl_Activity.class.getName(), i.getComponent().getClassName());
			assertEquals(out.get("url"), i.getStringExtra("url"));

			i = tap(R.id.actview1);
			assertEquals(News_Content_Activity.class.getName(), i.getComponent().getClassName());
			assertEquals("11", i.getStringExtra("newsid"));
			i = tap(R.id.actview2);
			assertEquals(Outurl_Content_Activity.class.getName(), i.getComponent().getClassName());
			assertEquals("http://portal.example/snow.html", i.getStringExtra("url"));

			i = tap(R.id.game);
			assertEquals(Outurl_Activity.class.getName(), i.getComponent().getClassName());
			assertEquals("http://portal.example/game/puzzle.html", i.getStringExtra("url"));
			assertEquals("http://app.portal.example/s.jpg", i.getStringExtra("shiyitu"));
			i = tap(R.id.zhanji);
			assertEquals(ZhanjiUpload.class.getName(), i.getComponent().getClassName());
			assertEquals("雪地拼图", i.getStringExtra("title"));
		} finally {
			// Each added row went into one table only; trying all three tables keeps the cleanup
			// to a single loop.
			for (Map<String, Object> r : added) {
				st.table("news_articles").remove(r);
				st.table("news_actimg").remove(r);
				st.table("news_gameimg").remove(r);
			}
		}
	}

	private int rows() {
		return NewsTestSupport.rows(list);
	}

	/** Asks the list for more (its footer) with the JVM's proxy at port, and waits for the answer's notice. */
	private void loadMoreThrough(int port) {
		// The proxy port is restored in finally, so a failed wait cannot leave later requests
		// going through the wrong port.
		String was = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			// Reset so the await sees only the notice from this load.
			ShadowToast.reset();
			NewsTestSupport.tapFooter(list);
			PortalTest.await(() -> ShadowToast.shownToastCount() > 0);
		} finally {
			System.setProperty("http.proxyPort", was);
		}
	}

	@Test
	public void loadMoreThatFailsOrAnswersNothing_theNextLoadBringsPage2() throws Exception {
		// 25 added videos make the channel longer than its first page of 20 rows.
		List<Map<String, Object>> added = NewsTestSupport.addArticles(PortalTest.server(), "11528", "视频", 25);
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> {
			// Answers 200 with a length of -1, meaning no body at all.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		empty.start();
		try {
			open(R.id.left_video);
			assertEquals(20, rows());
			int closed;
			// The port is free when the socket is bound and closed again at once, so connections
			// to it are refused.
			try (ServerSocket free = new ServerSocket(0)) {
				closed = free.getLocalPort();
			}
			loadMoreThrough(closed);
			loadMoreThrough(empty.getAddress().getPort());
			// Neither failed load adds rows, and the next load must still bring page 2: 20 + 7 =
			// 27 rows.
			assertEquals(20, rows());
			NewsTestSupport.tapFooter(list);
			PortalTest.await(() -> rows() == 27);
		} finally {
			empty.stop(0);
			PortalTest.server().store.table("news_articles").removeAll(added);
		}
	}

	@Test
	public void carouselOpensItsOwnItemAfterLoadMore() {
		Store st = PortalTest.server().store;
		List<Map<String, Object>> added = NewsTestSupport.addArticles(PortalTest.server(), "11527", "图片", 20);
		// Kept so the carousel rows can be removed for the next page and restored afterwards.
		List<Map<String, Object>> thumbs = st.where("news_thumbs", "listid", "11527");
		try {
			open(R.id.left_pic);
			// the next page comes without the carousel
			st.table("news_thumbs").removeAll(thumbs);
			NewsTestSupport.tapFooter(list);
			// 20 added pictures plus 2 seeded ones give 22 rows after page 2.
			PortalTest.await(() -> rows() == 22);
			ViewPager pager = (ViewPager) channel.getView().findViewById(R.id.newslistpager);
			View page = null;
			for (int k = 0; k < pager.getChildCount(); k++) {
				TextView t = (TextView) pager.getChildAt(k).findViewById(R.id.itemtitle);
				// Takes the first pager child with the carousel item's title.
				if (t.getText().toString().equals("图片：初雪中的千佛山") && page == null) {
					page = pager.getChildAt(k);
				}
			}
			page.performClick();
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(Tuji.class.getName(), i.getComponent().getClassName());
			// "11" is the carousel item's own id, so loading more rows did not change what the
			// carousel opens.
			assertEquals("11", i.getStringExtra("newsid"));
		} finally {
			st.table("news_articles").removeAll(added);
			st.table("news_thumbs").addAll(thumbs);
		}
	}

	@Test
	public void noRowsOrAnUnreadableAnswerEndTheRefresh() throws Exception {
		Store st = PortalTest.server().store;
		List<Map<String, Object>> rows = st.where("news_articles", "catid", "11528");
		// All video articles are removed, so the channel's answer holds the carousel but no rows.
		st.table("news_articles").removeAll(rows);
		try {
			a = Robolectric.buildActivity(MainActivity.class).setup().get();
			a.findViewById(R.id.left_video).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Index 3 of the activity's fragments is taken as the video channel here.
			channel = a.fragments.get(3);
			final ViewPager pager = (ViewPager) channel.getView().findViewById(R.id.newslistpager);
			// the answer has the carousel but no rows
			PortalTest.await(() -> pager.getAdapter() != null);
			View overlay = channel.getView().findViewById(R.id.refreshing);
			assertEquals(View.GONE, overlay.getVisibility());
		} finally {
			st.table("news_articles").addAll(rows);
		}
		// a cached list shows the overlay while it reloads; the reload's answer is unreadable
		View overlay = channel.getView().findViewById(R.id.refreshing);
		overlay.setVisibility(View.VISIBLE);
		((F_LeftUrl) channel).puttolistview("", false, "11528");
		assertEquals(View.GONE, overlay.getVisibility());
	}
}
