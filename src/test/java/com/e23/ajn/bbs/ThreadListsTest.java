/*
 * Checks the three thread-list pages: a per-forum list activity and two fragment pages hosted
 * through Lists.host, each given an RPC query as its argument. Rows are read and tapped through
 * the Lists helpers, which skip the list's own header row, and each test checks what a tap or a
 * post button starts next. setUp makes sure the server exists, initialises the global ImageLoader
 * only if it is not yet inited, and signs out. tearDown turns the network back on for the tests
 * that cut it. The failure tests cover three cases: load-more after a failed load asks for the
 * same page again, a first load that failed is made up by load-more, and a fragment removed before
 * its answer shows nothing.
 */
package com.e23.ajn.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.e23.ajn.bbs.Lists.click;
import static com.e23.ajn.bbs.Lists.host;
import static com.e23.ajn.bbs.Lists.row;
import static com.e23.ajn.bbs.Lists.rows;
import static com.e23.ajn.bbs.Lists.text;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Thread lists: one forum (Bbs_List_Activity), the hot-thread page (Bbs_Juhe_List) and the "b" board page (Bbs_Juhe_List_N). */
@RunWith(RobolectricTestRunner.class)
public class ThreadListsTest {

	/**
	 * Base query for the forum RPC. Each fragment argument adds mod and other parameters to it and
	 * ends in page= with no value.
	 */
	static final String RPC = "http://bbs.forum.example/source/plugin/zywx/rpc/forum.php?";

	@After
	public void tearDown() throws Exception {
		Lists.network(true);
	}

	@Before
	public void setUp() {
		PortalTest.server();
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
		}
		// Empty uid and username count as signed out for the post buttons.
		signIn("", "");
	}

	private static void signIn(String uid, String name) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putString("uid", uid).putString("username", name).commit();
	}

	@Test
	public void forumThreadListOpensThreadsAndIgnoresItsOwnHeader() {
		Activity a = Robolectric.buildActivity(Bbs_List_Activity.class,
				new Intent().putExtra("fid", "2").putExtra("fname", "泉城茶座")).setup().get();
		ListView l = (ListView) a.findViewById(R.id.postlistview);
		PortalTest.await(() -> rows(l) == 2);
		assertEquals("泉城茶座", ((TextView) a.findViewById(R.id.ftitle)).getText().toString());
		assertEquals("大明湖晨练的朋友们&早上好", text(row(l, 0), R.id.subject)); // newest first, entities decoded
		l.performItemClick(null, 0, -1); // XListView's pull-to-refresh header
		// No activity started shows that the tap on the header was ignored.
		assertNull(shadowOf(a).getNextStartedActivity());
		// Data row 1 is the older thread, tid 1 with 9 replies; both tid and replies are passed on
		// to the content page.
		click(l, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Bbs_Content_Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("tid"));
		assertEquals("9", next.getStringExtra("replies"));

		a.findViewById(R.id.fatie).performClick(); // signed out
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(Login_Activity.class.getName(), next.getComponent().getClassName());
		// While signed out, the post button opens sign-in with action fatie and the forum id, so
		// sign-in can go on to posting in that forum.
		assertEquals("fatie", next.getStringExtra("action"));
		assertEquals("2", next.getStringExtra("fid"));
		// Signs in by writing the preferences only; the button reads them at click time, so the
		// page needs no rebuild.
		signIn("1", "泉城老李");
		a.findViewById(R.id.fatie).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(FatieActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("fid"));
	}

	@Test
	public void hotThreadPageListsMostRepliedFirstAndPostsToTheCityForum() {
		Fragment f = new Bbs_Juhe_List();
		Activity a = host(f, RPC + "mod=hotthread&page=");
		ListView l = (ListView) f.getView().findViewById(R.id.bbsindexlistview);
		PortalTest.await(() -> rows(l) >= 6); // six seeded, others may have posted
		assertEquals("趵突泉今年的水位怎么样了？", text(row(l, 0), R.id.subject));
		// The replies text is the reply_count string followed directly by the count.
		assertEquals(a.getString(R.string.reply_count) + "9", text(row(l, 0), R.id.replies));
		click(l, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("3", next.getStringExtra("tid"));
		assertEquals("3", next.getStringExtra("replies"));
		// The hot page posts into forum 183 through action cdzfatie; being signed out, it goes to
		// sign-in first.
		f.getView().findViewById(R.id.fatieimg).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(Login_Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("cdzfatie", next.getStringExtra("action"));
		assertEquals("183", next.getStringExtra("fid"));
	}

	@Test
	public void forumLoadMoreAfterAFailedOneAsksForTheSamePageAgain() throws Exception {
		List<Map<String, Object>> threads = new ArrayList<Map<String, Object>>();
		// 25 threads at ten per page make pages of 10, 10 and 5.
		for (int i = 1; i <= 25; i++) { // three pages
			Map<String, Object> t = new HashMap<String, Object>();
			t.put("tid", String.valueOf(9500 + i));
			t.put("fid", "95");
			t.put("subject", "第" + i + "帖");
			t.put("author", "泉城老李");
			t.put("lastpost", "2026-12-01 08:30");
			threads.add(PortalTest.server().store.insert("bbs_threads", t));
		}
		Bbs_List_Activity a = Robolectric.buildActivity(Bbs_List_Activity.class,
				new Intent().putExtra("fid", "95").putExtra("fname", "测试")).setup().get();
		ListView l = (ListView) a.findViewById(R.id.postlistview);
		PortalTest.await(() -> rows(l) == 10);
		Lists.network(false);
		// Load-more with the network cut fails with the failedload toast.
		a.onLoadMore();
		PortalTest.await(() -> a.getString(R.string.failedload).equals(ShadowToast.getTextOfLatestToast()));
		Lists.network(true);
		// This second load-more must request page 2 again, not page 3. Newest first, page 1 holds
		// threads 25 down to 16, so data row 10 being thread 15 shows that page 2 was loaded.
		a.onLoadMore();
		PortalTest.await(() -> rows(l) > 10);
		assertEquals("第15帖", text(row(l, 10), R.id.subject)); // page 2, newest first
		// Removes the seeded rows so later tests that count threads are unaffected.
		PortalTest.server().store.table("bbs_threads").removeAll(threads);
	}

	@Test
	public void hotThreadPageWhoseFirstLoadFailedLoadsItOnLoadMore() throws Exception {
		// Cut before the fragment is hosted, so its first load fails.
		Lists.network(false);
		Bbs_Juhe_List f = new Bbs_Juhe_List();
		Activity a = host(f, RPC + "mod=hotthread&page=");
		PortalTest.await(() -> a.getString(R.string.failedload).equals(ShadowToast.getTextOfLatestToast()));
		Lists.network(true);
		// With no page loaded yet, load-more is expected to fetch the first page.
		f.onLoadMore();
		ListView l = (ListView) f.getView().findViewById(R.id.bbsindexlistview);
		PortalTest.await(() -> rows(l) >= 6);
		assertEquals("趵突泉今年的水位怎么样了？", text(row(l, 0), R.id.subject));
	}

	@Test
	public void hotThreadPageFailingAfterItWasLeftShowsNothing() throws Exception {
		Lists.network(false);
		Bbs_Juhe_List f = new Bbs_Juhe_List();
		FragmentActivity a = host(f, RPC + "mod=hotthread&page=");
		// The fragment is removed while its failing request is still pending. settle lets the
		// failure arrive, and no toast may appear for a page that is no longer shown.
		a.getSupportFragmentManager().beginTransaction().remove(f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		Lists.settle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void hotThreadPageShownAgainListsItsThreadsAgain() {
		Bbs_Juhe_List f = new Bbs_Juhe_List();
		FragmentActivity a = host(f, RPC + "mod=hotthread&page=");
		PortalTest.await(() -> rows((ListView) f.getView().findViewById(R.id.bbsindexlistview)) >= 6);
		a.getSupportFragmentManager().beginTransaction().detach(f).commit(); // paged away: its view goes
		a.getSupportFragmentManager().executePendingTransactions();
		a.getSupportFragmentManager().beginTransaction().attach(f).commit(); // and back
		a.getSupportFragmentManager().executePendingTransactions();
		// The list is looked up again after attach because the old view went with detach; the new
		// list must fill again.
		ListView l = (ListView) f.getView().findViewById(R.id.bbsindexlistview);
		PortalTest.await(() -> rows(l) >= 6);
	}

	@Test
	public void photoBoardShowsExcerptsAndLikesAndOpensTheThread() {
		Bbs_Juhe_List_N f = new Bbs_Juhe_List_N();
		Activity a = host(f, RPC + "mod=threadlist_n&fid=3&page=");
		ListView l = (ListView) f.getView().findViewById(R.id.bbsindexlistview);
		int n = PortalTest.server().store.where("bbs_threads", "fid", "3").size(); // snapshots are threads here too
		PortalTest.await(() -> rows(l) == n);
		// The last row is expected to be the photo thread, with an excerpt, a like count and a
		// visible attachment image; the row before it has no attachment, so its attachimg is GONE.
		View row = row(l, n - 1);
		assertEquals("千佛山初雪", text(row, R.id.subject));
		assertEquals("今天早上千佛山下了初雪，分享几张", text(row, R.id.message));
		assertEquals(a.getString(R.string.bbs_zan) + "30", text(row, R.id.zan));
		assertEquals(View.VISIBLE, row.findViewById(R.id.attachimg).getVisibility());
		assertEquals(View.GONE, row(l, n - 2).findViewById(R.id.attachimg).getVisibility());
		f.onLoadMore(); // page 2 is empty: the rows stay
		// Refresh reloads page 1; the count must come back to n rather than double.
		f.onRefresh();
		PortalTest.await(() -> rows(l) == n);
		// The last row opens thread 3, passing on its 3 replies.
		click(l, n - 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Bbs_Content_Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("3", next.getStringExtra("tid"));
		assertEquals("3", next.getStringExtra("replies"));
	}
}
