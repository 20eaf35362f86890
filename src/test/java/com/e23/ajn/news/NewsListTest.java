/*
 * Drives ZhuanTi, the topic activity hosting a News_List fragment, against the server from
 * NewsTestSupport.start. It covers the list header (carousel, activity tiles, game badge and topic
 * image), row routing, paging by twenty with load more and refresh, and caching of the reply in
 * MyDataBase. It also covers failed and late loads, recreation, and the JsonUtils_News reply
 * parser. open waits until the list shows the expected number of rows, so each test starts after
 * the first page is applied. Tests that add articles or header parts to the store remove them in
 * finally, so later tests see the original data.
 */
package com.e23.ajn.news;

import static com.e23.ajn.PortalTest.await;
import static com.e23.ajn.news.NewsTestSupport.next;
import static com.e23.ajn.news.NewsTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.hd.Hd_Content_Activity;
import com.e23.ajn.hd.ZhanjiUpload;
import com.e23.ajn.imgshow.Tuji;
import com.e23.ajn.out.Outurl_Content_Activity;
import com.e23.ajn.utils.MyDataBase;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.PortalServer;

/** A news category (News_List inside the topic page that hosts it), its header, rows and paging. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

	private PortalServer server;

	@Before
	public void setUp() {
		server = NewsTestSupport.start();
	}

	private ZhuanTi open(String catid, int rows) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ZhuanTi.class).putExtra("catid", catid)
				.putExtra("cname", "头条");
		final ZhuanTi a = Robolectric.buildActivity(ZhuanTi.class, i).setup().get();
		// rows is the article row count expected once the first reply is shown.
		await(() -> rows(list(a)) == rows);
		return a;
	}

	private static ListView list(ZhuanTi a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	/** Taps row n of the list's own rows, as the list reports a tap. */
	private static Intent tapRow(ZhuanTi a, int n) {
		ListView l = list(a);
		// performItemClick positions count the header views, so they are added to the row index.
		// The id is taken from the adapter at that position, as a real tap supplies it.
		int pos = l.getHeaderViewsCount() + n;
		l.performItemClick(null, pos, l.getAdapter().getItemId(pos));
		return next(a);
	}

	@Test
	public void categoryShowsCarouselTilesGameBadgeAndRows_andIsCached() {
		ZhuanTi a = open("12", 6);
		assertEquals("头条", NewsTestSupport.text(a, R.id.zhuanti_name));
		// getWrappedAdapter skips the header wrapper, so position 0 is the first article row.
		View row = ((android.widget.HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter().getView(0, null,
				list(a));
		assertEquals("趵突泉水位创新高 泉水持续喷涌", ((TextView) row.findViewById(R.id.news_title)).getText().toString());
		// three carousel items: five pages (last, 1..3, first) and three dots
		assertEquals(5, ((MyViewPager) a.findViewById(R.id.imglist)).getAdapter().getCount());
		assertEquals(3, ((ViewGroup) a.findViewById(R.id.viewGroup)).getChildCount());
		// Category 12 fills tiles 1 and 2 and leaves tile 3 hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.actview1).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.actview2).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.actview3).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.gameview).getVisibility());
		// The topic image appears after its own load, so the test waits for it.
		await(() -> a.findViewById(R.id.imageztimg).getVisibility() == View.VISIBLE);
		// The list reply for category 12 is cached in MyDataBase, with its text in the result
		// column.
		Cursor c = new MyDataBase(a).query("12");
		assertTrue(c.moveToFirst());
		assertTrue(c.getString(c.getColumnIndex("result")).contains("趵突泉"));
	}

	@Test
	public void rowsOpenByNorbAndOpentype() {
		ZhuanTi a = open("12", 6);
		Intent i = tapRow(a, 0);
		assertEquals(News_Content_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("newsid"));
		assertEquals("12", i.getStringExtra("catid"));
		assertEquals("news", i.getStringExtra("model"));
		// Row 0 opens a plain article with model news; row 1 opens the Tuji gallery.
		assertEquals(Tuji.class.getName(), tapRow(a, 1).getComponent().getClassName());
		i = tapRow(a, 2);
		assertEquals(Hd_Content_Activity.class.getName(), i.getComponent().getClassName());
		// Row 2 opens Hd_Content_Activity with a URL naming tid 101.
		assertTrue(i.getStringExtra("url").contains("tid=101"));
		i = tapRow(a, 3);
		// Row 3 opens another topic with its own catid and name; row 4 opens an outside link in
		// Outurl_Activity.
		assertEquals(ZhuanTi.class.getName(), i.getComponent().getClassName());
		assertEquals("200", i.getStringExtra("catid"));
		assertEquals("泉城夜景专题", i.getStringExtra("cname"));
		i = tapRow(a, 4);
		assertEquals(Outurl_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://portal.example/special/heating.html", i.getStringExtra("url"));
		// the carousel's first page opens the first carousel item the same way
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.imglist);
		// Pages are found by caption, because the looping pager's children do not follow item
		// order.
		for (int n = 0; n < pager.getChildCount(); n++) {
			View page = pager.getChildAt(n);
			if (((TextView) page.findViewById(R.id.txt_thumb)).getText().toString().startsWith("趵突泉")) {
				page.performClick();
			}
		}
		i = next(a);
		assertEquals(News_Content_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("newsid"));
	}

	@Test
	public void tilesGameAndBadgeOpenTheirPages() {
		ZhuanTi a = open("12", 6);
		// The first tile opens article 6 of this category; the second opens an outside page in
		// Outurl_Content_Activity.
		a.findViewById(R.id.actview1).performClick();
		Intent i = next(a);
		assertEquals(News_Content_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals("6", i.getStringExtra("newsid"));
		assertEquals("12", i.getStringExtra("catid"));
		a.findViewById(R.id.actview2).performClick();
		i = next(a);
		assertEquals(Outurl_Content_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://portal.example/act/heating.html", i.getStringExtra("url"));
		// The game badge opens its game page, and the zhanji button opens ZhanjiUpload titled with
		// the game's name.
		a.findViewById(R.id.imagegame).performClick();
		i = next(a);
		assertEquals(Outurl_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://portal.example/game/xiaoxiaole.html", i.getStringExtra("url"));
		a.findViewById(R.id.imagezhanji).performClick();
		i = next(a);
		assertEquals(ZhanjiUpload.class.getName(), i.getComponent().getClassName());
		assertEquals("泉城消消乐", i.getStringExtra("title"));
		await(() -> a.findViewById(R.id.imageztimg).getVisibility() == View.VISIBLE);
		// The topic image leads to topic 200.
		a.findViewById(R.id.imageztimg).performClick();
		i = next(a);
		assertEquals(ZhuanTi.class.getName(), i.getComponent().getClassName());
		assertEquals("200", i.getStringExtra("catid"));
	}

	@Test
	public void topicListsItsOwnCategory_loadMorePagesByTwenty_refreshStartsAgain() {
		// 25 articles in a new category 97 make one full page of 20 and a second page of 5.
		List<Map<String, Object>> added = NewsTestSupport.addArticles(server, "97", "分页新闻", 25);
		try {
			ZhuanTi a = open("97", 20);
			News_List f = (News_List) a.getSupportFragmentManager().findFragmentById(R.id.ck);
			// a category without carousel items has no header
			assertEquals(null, a.findViewById(R.id.imglist));
			// Load more appends page two, for 25 rows.
			NewsTestSupport.tapFooter(list(a));
			await(() -> rows(list(a)) == 25);
			// Refresh starts again from page one and replaces the rows, so the count returns to
			// 20.
			f.onRefresh();
			await(() -> rows(list(a)) == 20);
		} finally {
			server.store.table("news_articles").removeAll(added);
		}
	}

	/** Adds a copy of category 12's first row of table (a header part) to category listid. */
	private Map<String, Object> copy(String table, String listid) {
		// Copied into a new LinkedHashMap so the insert is a separate row, not category 12's own
		// map.
		Map<String, Object> r = new java.util.LinkedHashMap<>(server.store.where(table, "listid", "12").get(0));
		r.put("listid", listid);
		return server.store.insert(table, r);
	}

	@Test
	public void carouselOpensItsOwnItemAfterLoadMore() {
		ZhuanTi a = open("12", 6);
		List<Map<String, Object>> thumbs = server.store.where("news_thumbs", "listid", "12");
		server.store.table("news_thumbs").removeAll(thumbs); // the next reply has no carousel
		try {
			NewsTestSupport.tapFooter(list(a));
			// Category 12 has only six rows, so load more gets nothing new and the footer shows
			// no_more.
			await(() -> NewsTestSupport.text(a, R.id.xlistview_footer_hint_textview).equals(a.getString(R.string.no_more)));
		} finally {
			server.store.table("news_thumbs").addAll(0, thumbs);
		}
		// The carousel built from the first reply must still open its own item after a reply that
		// had no carousel.
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.imglist);
		for (int n = 0; n < pager.getChildCount(); n++) {
			View page = pager.getChildAt(n);
			if (((TextView) page.findViewById(R.id.txt_thumb)).getText().toString().startsWith("趵突泉")) {
				page.performClick();
			}
		}
		assertEquals("1", next(a).getStringExtra("newsid"));
	}

	@Test
	public void fiveTilesFillTheFourSlots_rowWithTwoOfThreePicturesDraws() {
		List<Map<String, Object>> added = NewsTestSupport.addArticles(server, "95", "两图新闻", 1);
		// The article gets newstype 2 and an imgs value with two URLs joined by |, the
		// two-of-three-pictures case this test names.
		added.get(0).put("newstype", "2");
		added.get(0).put("imgs", "http://app.portal.example/p/1.jpg|http://app.portal.example/p/2.jpg");
		List<Map<String, Object>> tiles = new java.util.ArrayList<>();
		// Five tiles titled 活动1 to 活动5 for category 95.
		for (int n = 1; n <= 5; n++) {
			tiles.add(copy("news_actimg", "95"));
			tiles.get(n - 1).put("title", "活动" + n);
		}
		Map<String, Object> thumb = copy("news_thumbs", "95");
		try {
			ZhuanTi a = open("95", 1);
			assertEquals(View.VISIBLE, a.findViewById(R.id.actview4).getVisibility());
			// The fourth slot shows 活动4, so tiles are placed in order and the fifth has no slot.
			assertEquals("活动4", NewsTestSupport.text(a, R.id.acttxt4));
			View row = ((android.widget.HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter().getView(0,
					null, list(a));
			// The row with only two pictures is still drawn with its title.
			assertEquals("两图新闻1", ((TextView) row.findViewById(R.id.news_title)).getText().toString());
		} finally {
			server.store.table("news_articles").removeAll(added);
			server.store.table("news_actimg").removeAll(tiles);
			server.store.table("news_thumbs").remove(thumb);
		}
	}

	@Test
	public void carouselWithoutRowsEndsTheLoad() {
		// Category 94 has a carousel item but no articles.
		Map<String, Object> t = copy("news_thumbs", "94");
		try {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), ZhuanTi.class).putExtra("catid", "94");
			ZhuanTi a = Robolectric.buildActivity(ZhuanTi.class, i).setup().get();
			// One dot shows the carousel reply was applied.
			await(() -> ((ViewGroup) a.findViewById(R.id.viewGroup)).getChildCount() == 1);
			// The loading view must be hidden even though no rows arrived.
			assertEquals(View.GONE, a.findViewById(R.id.refreshing).getVisibility());
			assertEquals(0, rows(list(a)));
		} finally {
			server.store.table("news_thumbs").remove(t);
		}
	}

	@Test
	public void recreatedTopicShowsOneList() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ZhuanTi.class).putExtra("catid", "12");
		org.robolectric.android.controller.ActivityController<ZhuanTi> c = Robolectric.buildActivity(ZhuanTi.class, i)
				.setup();
		await(() -> rows(list(c.get())) == 6);
		// After recreate, the container R.id.ck must hold a single child, not a restored list plus
		// a new one.
		c.recreate();
		await(() -> rows(list(c.get())) == 6);
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.ck)).getChildCount());
	}

	@Test
	public void failedLoadMoreAsksForThatPageAgain() {
		List<Map<String, Object>> added = NewsTestSupport.addArticles(server, "93", "重试新闻", 25);
		try {
			ZhuanTi a = open("93", 20);
			// The offline load more shows 网络通讯异常.
			PortalTest.offline(() -> {
				NewsTestSupport.tapFooter(list(a));
				await(() -> "网络通讯异常".equals(ShadowToast.getTextOfLatestToast()));
			});
			// Back online, the same tap asks for page two again and reaches 25 rows.
			NewsTestSupport.tapFooter(list(a));
			await(() -> rows(list(a)) == 25);
		} finally {
			server.store.table("news_articles").removeAll(added);
		}
	}

	@Test
	public void loadMoreFailingAfterTheTopicClosedIsDropped() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ZhuanTi.class).putExtra("catid", "12");
		org.robolectric.android.controller.ActivityController<ZhuanTi> c = Robolectric.buildActivity(ZhuanTi.class, i)
				.setup();
		await(() -> rows(list(c.get())) == 6);
		PortalTest.offline(() -> {
			NewsTestSupport.tapFooter(list(c.get()));
			// The topic is destroyed while its offline load more is still pending. The failure
			// still shows its toast, and the result arriving for the closed topic must not break
			// anything.
			c.pause().stop().destroy();
			await(() -> "网络通讯异常".equals(ShadowToast.getTextOfLatestToast()));
		});
	}

	@Test
	public void listReplyIsReadByPosition_badReplyGivesNothing() {
		// The reply array is read by position: thumb at 0, news at 1, actimg at 2 and gameimg at
		// 3.
		List<News_Model> l = JsonUtils_News.parseJsonBackStr("[{\"thumb\":[]},{\"news\":[{\"id\":\"5\",\"title\":\"t\"}]},"
				+ "{\"actimg\":[]},{\"gameimg\":[{\"title\":\"g\"}]}]");
		assertEquals(4, l.size());
		assertEquals("5", l.get(1).getNews().get(0).getId());
		assertEquals("g", l.get(3).getGameimg().get(0).getTitle());
		// A reply that is not JSON yields an empty list instead of throwing.
		assertEquals(0, JsonUtils_News.parseJsonBackStr("<html>error</html>").size());
	}
}
