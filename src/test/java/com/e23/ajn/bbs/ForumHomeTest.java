/*
 * Robolectric tests of the forum screens against the shared PortalServer, each hosting a fragment
 * with Lists.host and reading its views. setUp empties the two kept forum strings in
 * MyConstants.Config, so every Fragment_Bbs fetches its boards anew unless a test fills them. It
 * also fixes s_width and initializes the ImageLoader singleton once per JVM. tearDown switches the
 * network back on after every test, because one test turns it off.
 */
package com.e23.ajn.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.e23.ajn.bbs.Lists.click;
import static com.e23.ajn.bbs.Lists.host;
import static com.e23.ajn.bbs.Lists.row;
import static com.e23.ajn.bbs.Lists.rows;
import static com.e23.ajn.bbs.Lists.text;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.e23.ajn.MyConstants;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.fragment.Fragment_Bbs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** The forum home (Fragment_Bbs): board tabs and pages, the all-forums list, the aggregated board page. */
@RunWith(RobolectricTestRunner.class)
public class ForumHomeTest {

	static final String RPC = "http://bbs.forum.example/source/plugin/zywx/rpc/forum.php?";

	@After
	public void tearDown() throws Exception {
		Lists.network(true);
	}

	@Before
	public void setUp() {
		PortalTest.server();
		MyConstants.Config.bbsformstr = "";
		MyConstants.Config.allforumstr = "";
		// Fixed at 480, so the tab strip is laid out the same in every run; the arrow test relies
		// on the fifth tab lying off screen.
		MyConstants.Config.s_width = 480;
		// ImageLoader is a process-wide singleton, so it is initialized only once across all
		// tests.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
		}
	}

	@Test
	public void forumHomeBuildsATabAndAPageForEachBoard() {
		Fragment_Bbs f = new Fragment_Bbs();
		host(f, null);
		RadioGroup tabs = (RadioGroup) f.getView().findViewById(R.id.rg_nav_content);
		// The server defines five boards, so the strip gets five tabs.
		PortalTest.await(() -> tabs.getChildCount() == 5);
		assertEquals("论坛聚合", ((RadioButton) tabs.getChildAt(0)).getText().toString());
		assertEquals("随手拍", ((RadioButton) tabs.getChildAt(2)).getText().toString());
		ViewPager pager = (ViewPager) f.getView().findViewById(R.id.bbsviewpager);
		assertTrue(pager.getAdapter() instanceof MyFragmentPagerAdapter);
		MyFragmentPagerAdapter ad = (MyFragmentPagerAdapter) pager.getAdapter();
		assertEquals(5, ad.getCount());
		// The page classes follow the boards' order: the aggregate index first, then board lists,
		// with page 2 using the _N variant.
		assertTrue(ad.getItem(0) instanceof Bbs_Juhe_Index);
		assertTrue(ad.getItem(1) instanceof Bbs_Juhe_List);
		assertTrue(ad.getItem(2) instanceof Bbs_Juhe_List_N);
		assertTrue(ad.getItem(3) instanceof Bbs_Juhe_List);
		tabs.getChildAt(2).performClick();
		// The tab click moves the pager at once, so no idle is needed before the check.
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void tabStripShowsAnArrowWhereMoreTabsAre() {
		Fragment_Bbs f = new Fragment_Bbs();
		host(f, null);
		RadioGroup tabs = (RadioGroup) f.getView().findViewById(R.id.rg_nav_content);
		// Both the tab count and a measured width are awaited, since the arrows depend on layout.
		PortalTest.await(() -> tabs.getChildCount() == 5 && tabs.getWidth() > 0);
		HorizontalScrollView strip = (HorizontalScrollView) f.getView().findViewById(R.id.mHsv);
		View left = f.getView().findViewById(R.id.iv_nav_left);
		View right = f.getView().findViewById(R.id.iv_nav_right);
		assertTrue(tabs.getWidth() > strip.getWidth()); // four tabs fill the screen: the fifth is off it
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		// Scrolling to the full tab width is clamped at the far end, which hides the right arrow
		// and shows the left one.
		strip.scrollTo(tabs.getWidth(), 0);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
	}

	@Test
	public void allForumsListOpensTheTappedForum() {
		Fragment_Bbs f = new Fragment_Bbs();
		Activity a = host(f, null);
		RadioGroup tabs = (RadioGroup) f.getView().findViewById(R.id.rg_nav_content);
		PortalTest.await(() -> tabs.getChildCount() == 5); // the buttons work once the boards are built
		f.getView().findViewById(R.id.navallforumbt).performClick();
		ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.bbs_fllist);
		// The all-forums list fills from a fetch; the server's forums form two groups.
		PortalTest.await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals(View.VISIBLE, list.getVisibility());
		View child = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
		assertEquals("随手拍", text(child, R.id.listpageChildName));
		View deco = list.getExpandableListAdapter().getChildView(1, 0, false, null, list); // 装修经验: one sub-board
		// The description joins the board's text, its sub-board count and the number of threads
		// the server holds for fid 4.
		assertEquals("装修心得与避坑指南 子版块：1 主题：" + PortalTest.server().store.where("bbs_threads", "fid", "4").size(),
				text(deco, R.id.listpageChildDesc));
		// With group 0 expanded, its header is flat position 0, child 0 is 1 and child 1 is 2.
		list.performItemClick(child, 2, list.getExpandableListAdapter().getChildId(0, 1)); // group 0, child 1
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Bbs_List_Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("3", next.getStringExtra("fid"));
		assertEquals("随手拍", next.getStringExtra("fname"));
	}

	@Test
	public void aggregatedBoardShowsItsNewsAndOpensThreadsByUrl() {
		Fragment f = new Bbs_Juhe_Index();
		Activity a = host(f, "11600");
		ListView l = (ListView) f.getView().findViewById(R.id.lv_newsdata);
		// Waits for the three rows the server has for catid 11600.
		PortalTest.await(() -> rows(l) == 3);
		assertEquals("地铁新线路开通后通勤体验", text(row(l, 1), R.id.newstitle));
		click(l, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Bbs_Content_Activity.class.getName(), next.getComponent().getClassName());
		// The thread is opened by its relative url, passed as the url extra.
		assertEquals("thread-5-1-1.html", next.getStringExtra("url"));
	}

	@Test
	public void allForumsListReadsItsNamesAlsoWhenTheTabsCameFromTheCache() {
		host(new Fragment_Bbs(), null);
		// The first fragment's fetch fills bbsformstr, and the second fragment then reads its tabs
		// from that string.
		PortalTest.await(() -> !MyConstants.Config.bbsformstr.equals("")); // the tabs are kept
		Fragment_Bbs f = new Fragment_Bbs(); // made again: its tabs come from the kept copy
		host(f, null);
		f.getView().findViewById(R.id.navallforumbt).performClick();
		ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.bbs_fllist);
		PortalTest.await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
		// The all-forums list must still find its names when the tabs came from the kept string
		// rather than from a fetch.
		assertEquals("随手拍", text(list.getExpandableListAdapter().getChildView(0, 1, false, null, list), R.id.listpageChildName));
	}

	@Test
	public void aggregatedBoardRefreshedToNoItemsEmptiesItsListAndStopsRefreshing() {
		List<Map<String, Object>> juhe = PortalTest.server().store.table("bbs_juhe");
		// A catid used by no other row here, so the list holds exactly this one item.
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("catid", "11699");
		item.put("kind", "news");
		item.put("id", "thread-1-1-1.html");
		item.put("title", "趵突泉今年的水位怎么样了？");
		item.put("processtime", "2026-12-10");
		item.put("thumb", "");
		item.put("description", "");
		juhe.add(item);
		Fragment f = new Bbs_Juhe_Index();
		host(f, "11699");
		ListView l = (ListView) f.getView().findViewById(R.id.lv_newsdata);
		PortalTest.await(() -> rows(l) == 1);
		// The item is gone from the server but stays in the list until the refresh answers.
		juhe.remove(item); // the board has no items now
		Lists.pull(l);
		// Right after the pull the list reports that it is refreshing; the await then requires the
		// refresh to end even though the answer is empty.
		assertTrue(Lists.refreshing(l));
		PortalTest.await(() -> !Lists.refreshing(l));
		// Measuring and laying out make the list re-read its adapter, so rows(l) reflects the
		// emptied data.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 800); // the list was told its rows are gone
		assertEquals(0, rows(l));
	}

	@Test
	public void forumPagesFailingAfterTheyWereLeftShowNothing() throws Exception {
		// With the network off, every request fails; each fragment is removed before its failure
		// comes back.
		Lists.network(false);
		for (Fragment f : new Fragment[] { new Bbs_Juhe_Index(), new Fragment_Bbs() }) {
			FragmentActivity a = host(f, f instanceof Bbs_Juhe_Index ? "11600" : null);
			a.getSupportFragmentManager().beginTransaction().remove(f).commit();
			a.getSupportFragmentManager().executePendingTransactions();
		}
		// Lets the pending failures arrive; no toast means the failure handlers of removed
		// fragments showed nothing.
		Lists.settle();
		assertNull(ShadowToast.getLatestToast());
	}
}
