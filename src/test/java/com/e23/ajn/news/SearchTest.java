/*
 * Tests for the Search activity against the seeded PortalServer. The search() helper types a
 * keyword, presses search, and waits until the list holds the expected number of rows with the
 * keyword in the first title. The load-more tests add 25 temporary articles per keyword, because
 * one page holds 20 rows and one footer tap should add the remaining 5. These rows are removed in
 * finally blocks so that later tests see only the seed data.
 */
package com.e23.ajn.news;

import static com.e23.ajn.PortalTest.await;
import static com.e23.ajn.news.NewsTestSupport.next;
import static com.e23.ajn.news.NewsTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.PortalServer;

/** News search: results with the keyword marked, a row opening its article, load more, a new search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private PortalServer server;
	private Search a;
	private ListView list;

	@Before
	public void setUp() {
		server = NewsTestSupport.start();
		a = Robolectric.buildActivity(Search.class).setup().get();
		list = (ListView) a.findViewById(R.id.news_list);
	}

	private void search(String q, int rows) {
		((EditText) a.findViewById(R.id.search_et)).setText(q);
		a.findViewById(R.id.search_btndo).performClick();
		// Checking the first title as well as the count stops a stale list from matching. The 20
		// rows for 测试甲 would otherwise satisfy the wait for 测试乙's 20 rows.
		await(() -> rows(list) == rows && ((TextView) row(0).findViewById(R.id.news_item_title)).getText().toString()
				.contains(q));
	}

	private View row(int n) {
		// Reads through the wrapped adapter, so index 0 is the first result and not a header.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(n, null, list);
	}

	@Test
	public void resultsMarkTheKeywordAndOpenTheirArticle() {
		// The seed data holds three articles that match 泉.
		search("泉", 3);
		TextView title = (TextView) row(0).findViewById(R.id.news_item_title);
		assertEquals("趵突泉水位创新高 泉水持续喷涌", title.getText().toString());
		// 泉 appears twice in this title, so two ForegroundColorSpans are expected, one for each
		// occurrence.
		assertEquals(2, ((Spanned) title.getText()).getSpans(0, title.length(), ForegroundColorSpan.class).length);
		row(0).performClick();
		Intent i = next(a);
		assertEquals(News_Content_Activity.class.getName(), i.getComponent().getClassName());
		// The intent carries the article's id and category from the seed row, both as strings.
		assertEquals("1", i.getStringExtra("newsid"));
		assertEquals("12", i.getStringExtra("catid"));
		a.findViewById(R.id.search_clear_btn).performClick();
		assertEquals("", ((EditText) a.findViewById(R.id.search_et)).getText().toString());
	}

	@Test
	public void loadMoreAddsTheNextTwenty_andANewSearchPagesFromItsOwnStart() {
		List<Map<String, Object>> added = NewsTestSupport.addArticles(server, "98", "测试甲", 25);
		added.addAll(NewsTestSupport.addArticles(server, "98", "测试乙", 25));
		try {
			search("测试甲", 20);
			NewsTestSupport.tapFooter(list);
			await(() -> rows(list) == 25);
			// The second search must page from its own first page. If it kept the first search's
			// page count, the footer tap would not add exactly 测试乙's remaining 5 rows.
			search("测试乙", 20);
			NewsTestSupport.tapFooter(list);
			await(() -> rows(list) == 25);
			for (int n = 0; n < 25; n++) {
				// Every one of the 25 rows containing 乙 shows that no 测试甲 rows were mixed in.
				assertTrue(((TextView) row(n).findViewById(R.id.news_item_title)).getText().toString().contains("乙"));
			}
		} finally {
			// Removes exactly the rows this test inserted, so the shared store is back to its seed
			// state.
			server.store.table("news_articles").removeAll(added);
		}
	}

	@Test
	public void failedLoadMoreCanBeTriedAgainForTheSamePage() {
		List<Map<String, Object>> added = NewsTestSupport.addArticles(server, "98", "测试丙", 25);
		try {
			search("测试丙", 20);
			// While offline, the footer tap fails with the get_error toast. The retry below must
			// ask for the same page 2, which takes the list from 20 to 25 rows.
			PortalTest.offline(() -> {
				NewsTestSupport.tapFooter(list);
				await(() -> a.getString(R.string.get_error).equals(ShadowToast.getTextOfLatestToast()));
			});
			NewsTestSupport.tapFooter(list);
			await(() -> rows(list) == 25);
		} finally {
			server.store.table("news_articles").removeAll(added);
		}
	}

	@Test
	public void searchWithoutHitsClearsTheFormerResults() {
		search("泉", 3);
		((EditText) a.findViewById(R.id.search_et)).setText("无此关键词");
		a.findViewById(R.id.search_btndo).performClick();
		// A search with no hits shows this toast and also empties the list, so the three earlier
		// results do not stay on screen.
		await(() -> "暂无您搜索的相关信息".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(list));
	}
}
