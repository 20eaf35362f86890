/*
 * Tests the link grid fragment GwmList against the portal server: category 300 answers with three
 * cells, and category 301 answers empty until the test inserts a row. Each test adds the fragment
 * to a fresh FragmentActivity and waits for the reply, which arrives off the main thread. The last
 * test removes the fragment before its reply comes back.
 */
package com.e23.ajn.gwm;

import static com.e23.ajn.PortalTest.await;
import static com.e23.ajn.news.NewsTestSupport.next;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;

import com.e23.ajn.R;
import com.e23.ajn.news.NewsTestSupport;
import com.e23.ajn.news.Outurl_Activity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PortalServer;

/** The link grid: its cells open their pages; an empty answer shows the retry area, a tap retries. */
@RunWith(RobolectricTestRunner.class)
public class GwmListTest {

	private PortalServer server;
	private FragmentActivity a;

	@Before
	public void setUp() {
		// Starts the portal server and builds a bare host activity for each test.
		server = NewsTestSupport.start();
		a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	/**
	 * Adds the fragment for the category and runs the commit at once, so the grid is already in
	 * the activity when it is returned.
	 */
	private GridView show(String catid) {
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, GwmList.newInstance(catid)).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		return (GridView) a.findViewById(R.id.gview);
	}

	@Test
	public void cellsOpenTheirPages() {
		final GridView g = show("300");
		await(() -> g.getAdapter() != null && g.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, g.getVisibility());
		// The click goes to the cell view itself, not through the grid's item click, so the cell
		// carries its own listener.
		g.getAdapter().getView(1, null, g).performClick();
		Intent i = next(a);
		assertEquals(Outurl_Activity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://portal.example/bus.html", i.getStringExtra("url"));
		assertEquals("公交查询", i.getStringExtra("title"));
	}

	@Test
	public void emptyAnswerShowsRetry_tapRetries() {
		final GridView g = show("301");
		await(() -> a.findViewById(R.id.reload).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, g.getVisibility());
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("listid", "301");
		r.put("title", "图书馆");
		r.put("thumb", "");
		r.put("url", "http://portal.example/lib.html");
		r.put("description", "");
		// After this row is inserted, category 301 is no longer empty, so the retry gets one cell.
		server.store.insert("gwm", r);
		try {
			// Tapping the error area sends the request again, and the grid must come back in its
			// place.
			a.findViewById(R.id.err_layout).performClick();
			await(() -> g.getVisibility() == View.VISIBLE && g.getAdapter().getCount() == 1);
			assertEquals(View.GONE, a.findViewById(R.id.err_layout).getVisibility());
		} finally {
			// Removes the inserted row even when the test fails, so 301 stays empty for other
			// tests.
			server.store.table("gwm").remove(r);
		}
	}

	@Test
	public void answerArrivingAfterTheScreenWasLeftIsDropped() {
		for (String catid : new String[] { "300", "301" }) {
			GwmList f = GwmList.newInstance(catid);
			a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
			a.getSupportFragmentManager().executePendingTransactions();
			// Removes the fragment right away, so the reply reaches a fragment that has left.
			a.getSupportFragmentManager().beginTransaction().remove(f).commit();
			a.getSupportFragmentManager().executePendingTransactions();
			// the grid's (or empty) answer comes in meanwhile
			final long end = System.currentTimeMillis() + 1500;
			// Waits 1.5 s for the reply to land; the test passes if handling it on the removed
			// fragment throws nothing.
			await(() -> System.currentTimeMillis() > end);
		}
	}
}
