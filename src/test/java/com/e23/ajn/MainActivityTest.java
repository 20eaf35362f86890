/*
 * Robolectric tests of MainActivity run against the shared PortalServer and compare what the
 * screen shows with rows in server.store. Each test builds a fresh activity through start(). setUp
 * zeroes three MyConstants.Config counters so values from an earlier test don't carry over, and
 * signIn writes the "userinfo" preferences that a later start() reads. The server is static and
 * shared, so tests that edit server.store restore it in finally blocks. Answers from background
 * threads are waited for with PortalTest.await; idle() and settle() only drain the main looper.
 */
package com.e23.ajn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.e23.ajn.bbs.Mobile_Login_Activity;
import com.e23.ajn.fragment.F_Building;
import com.e23.ajn.fragment.F_LeftUrl;
import com.e23.ajn.fragment.F_Mall;
import com.e23.ajn.fragment.F_Szb;
import com.e23.ajn.fragment.Fragment_Bbs;
import com.e23.ajn.fragment.Fragment_Dljy;
import com.e23.ajn.fragment.Fragment_Dljy2;
import com.e23.ajn.fragment.Fragment_Home;
import com.e23.ajn.fragment.Fragment_Pc;
import com.e23.ajn.fragment.Fragment_Square;
import com.e23.ajn.fragment.Fragment_Ssp;
import com.e23.ajn.gwm.GwmList;
import com.e23.ajn.hd.Hd_List;
import com.e23.ajn.news.News_List;
import com.e23.ajn.news.Search;
import com.e23.ajn.pc.AppSet;
import com.e23.ajn.pc.My_Cell;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.pc.UserShow;
import com.e23.ajn.utils.BadgeView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Left drawer entry ids, in the same order as MyConstants.Config.leftnames and leftcids, so
	 * index i names and locates the same channel in the drawer test.
	 */
	private static final int[] LEFT = { R.id.left_newslist, R.id.left_shangcheng, R.id.left_pic, R.id.left_video,
			R.id.left_jinrb, R.id.left_jnsb, R.id.left_dsnb };

	private PortalServer server;
	private Application app;

	@Before
	public void setUp() {
		// PortalTest.server() starts the server only on its first call in the JVM, so changes to
		// its store last across tests unless they are undone.
		server = PortalTest.server();
		app = RuntimeEnvironment.getApplication();
		// These static counters outlive each activity; left nonzero, they would show up in a later
		// test's badge counts.
		MyConstants.Config.myat = MyConstants.Config.mymessage = MyConstants.Config.mypltome = 0;
	}

	private MainActivity start() {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// views exist and its first requests have been sent when it returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void signIn(String uid, String name) {
		// commit() writes synchronously, so the next start() already sees the signed-in user.
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", uid)
				.putString("username", name).commit();
	}

	private static void idle() {
		// Runs only the tasks that are already due on the main looper; it does not move the clock
		// forward, so delayed posts stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the drawers' slide to its end (Robolectric draws no frames, so each frame's scroll step is called here). */
	private static DrawerLayout settle(MainActivity a) {
		DrawerLayout d = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		// 50 steps of 20 ms move the clock forward by one second in total, and each step gets its
		// own scroll step.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			// Without this call the drawer would stay mid-slide, because no frame ever advances
			// its settle animation.
			d.computeScroll();
		}
		return d;
	}

	/** The channel the container shows: the one added and not hidden. */
	private static Fragment shown(MainActivity a) {
		Fragment only = null;
		// a.fragments is read directly. The assertNull fails the test as soon as a second visible
		// channel is found, instead of quietly returning the first one.
		for (Fragment f : a.fragments) {
			if (f.isAdded() && !f.isHidden()) {
				assertNull("two channels shown", only);
				only = f;
			}
		}
		return only;
	}

	private static BadgeView badge(MainActivity a, String field) throws Exception {
		// getDeclaredField finds only fields declared on MainActivity itself; setAccessible lets
		// the test read them even if they are private.
		java.lang.reflect.Field f = MainActivity.class.getDeclaredField(field);
		f.setAccessible(true);
		return (BadgeView) f.get(a);
	}

	@Test
	public void start_homeChannelShowsTheServersCategoriesAndItems() {
		MainActivity a = start();
		// A positive width shows that start() has measured the screen into the static config.
		assertTrue(MyConstants.Config.s_width > 0);
		assertTrue(shown(a) instanceof Fragment_Home);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ajnlogo).getVisibility());
		RadioGroup tabs = (RadioGroup) a.findViewById(R.id.home_rg);
		List<Map<String, Object>> cates = server.store.table("main_cate");
		// The tabs are built from a background fetch, so the test waits until their count equals
		// the server's main_cate rows rather than checking right after start.
		PortalTest.await(() -> tabs.getChildCount() == cates.size());
		for (int i = 0; i < cates.size(); i++) {
			assertEquals(cates.get(i).get("cname"), ((TextView) tabs.getChildAt(i)).getText().toString());
		}
		// The first tab is checked when none has been kept.
		assertEquals(tabs.getChildAt(0).getId(), tabs.getCheckedRadioButtonId());
		// the first tab, a news list of the server's category, shows the server's items
		String first = (String) server.store.where("news_articles", "catid", (String) cates.get(0).get("catid")).get(0).get("title");
		// Start.items reads up to 20 rows of the first list under home_vp; the title of the first
		// seeded article in the first category must appear among them.
		PortalTest.await(() -> String.join(" ", Start.items(a.findViewById(R.id.home_vp), 20)).contains(first));
	}

	@Test
	public void homeTabs_eachKindGetsItsChannel_positionIsKept() {
		MainActivity a = start();
		ViewPager vp = (ViewPager) a.findViewById(R.id.home_vp);
		PortalTest.await(() -> vp.getAdapter() != null);
		FragmentPagerAdapter pa = (FragmentPagerAdapter) vp.getAdapter();
		Class<?>[] kinds = { News_List.class, News_List.class, Hd_List.class, Hd_List.class, GwmList.class,
				Fragment_Bbs.class, Fragment_Ssp.class, Fragment_Dljy.class, Fragment_Dljy2.class, Fragment_Square.class,
				Fragment_Pc.class, F_Building.class };
		// Twelve pages, one per entry of kinds; index i of kinds is the expected class of page i.
		assertEquals(kinds.length, pa.getCount());
		for (int i = 0; i < kinds.length; i++) {
			assertEquals(kinds[i], pa.getItem(i).getClass());
		}
		// Page 3 is the second Hd_List. Its catid and its qianglou argument "1" are what set it
		// apart from page 2.
		assertEquals("11545", pa.getItem(3).getArguments().getString("catid"));
		assertEquals("1", pa.getItem(3).getArguments().getString("qianglou"));
		// every channel comes up when its page is shown
		for (int i = 0; i < kinds.length; i++) {
			// false jumps straight to the page, so idle() can resume it without animation frames.
			vp.setCurrentItem(i, false);
			idle();
			// The check assumes getItem(i) returns the same instance the pager attached, not a new
			// fragment.
			assertTrue(kinds[i].getSimpleName(), pa.getItem(i).isResumed() && pa.getItem(i).getView() != null);
			if (kinds[i] == Hd_List.class) { // 互动 and 抢楼 list the seed's posts of their catids
				List<Map<String, Object>> posts = server.store.where("hd_post", "catid", pa.getItem(i).getArguments().getString("catid"));
				// The last row of the table for that catid is taken as the newest post.
				String newest = (String) posts.get(posts.size() - 1).get("content");
				View page = pa.getItem(i).getView();
				PortalTest.await(() -> String.join(" ", Start.items(page, 20)).contains(newest));
			}
		}
		// The last page (F_Building) shows only placeholder text; trim drops surrounding
		// whitespace from the layout text.
		assertEquals("频道建设中\n敬请期待",
				((TextView) pa.getItem(kinds.length - 1).getView().findViewById(R.id.b_text)).getText().toString().trim());
		vp.setCurrentItem(0, false);
		idle();

		RadioGroup tabs = (RadioGroup) a.findViewById(R.id.home_rg);
		// Tabs and pager are checked in both directions: a tab click moves the pager, and a pager
		// move checks the tab.
		tabs.getChildAt(2).performClick();
		idle();
		assertEquals(2, vp.getCurrentItem());
		vp.setCurrentItem(4);
		idle();
		assertEquals(tabs.getChildAt(4).getId(), tabs.getCheckedRadioButtonId());
		// The default of 0 makes this check prove that 4 was actually written to "appset".
		assertEquals(4, app.getSharedPreferences("appset", Context.MODE_PRIVATE).getInt("homeposition", 0));

		// a new start opens the home channel on the kept tab
		MainActivity b = start();
		ViewPager vp2 = (ViewPager) b.findViewById(R.id.home_vp);
		PortalTest.await(() -> vp2.getAdapter() != null);
		assertEquals(4, vp2.getCurrentItem());
	}

	@Test
	public void leftDrawer_eachEntryShowsItsChannel() {
		MainActivity a = start();
		TextView title = (TextView) a.findViewById(R.id.showtitle);
		Class<?>[] kinds = { Fragment_Home.class, F_Mall.class, F_LeftUrl.class, F_LeftUrl.class, F_Szb.class,
				F_Szb.class, F_Szb.class };
		// The loop runs from last to first, so every click switches away from a non-home channel
		// and the loop ends on home, index 0.
		for (int i = LEFT.length - 1; i >= 0; i--) {
			a.findViewById(LEFT[i]).performClick();
			idle();
			Fragment f = shown(a);
			assertEquals(kinds[i], f.getClass());
			assertTrue(f.isResumed());
			assertEquals(MyConstants.Config.leftnames[i], title.getText().toString());
			// The logo shows only for home; every other channel shows its name in the title
			// instead.
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, a.findViewById(R.id.ajnlogo).getVisibility());
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, title.getVisibility());
		}
		// the pictures channel lists the server's items of its category
		a.findViewById(R.id.left_pic).performClick();
		idle();
		Fragment pic = shown(a);
		// The pictures channel receives leftcids[2] as its catid argument.
		assertEquals(MyConstants.Config.leftcids[2], pic.getArguments().getString("catid"));
		String first = (String) server.store.where("news_articles", "catid", MyConstants.Config.leftcids[2]).get(0).get("title");
		PortalTest.await(() -> String.join(" ", Start.items(pic.getView(), 20)).contains(first));
	}

	@Test
	public void rightDrawer_signedOutOffersSignIn_signedInOpensTheUsersPages() {
		MainActivity a = start();
		// Signed out (no uid in "userinfo"), the sign-in header is visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.logintop).getVisibility());
		a.findViewById(R.id.qqzhanghao).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), i.getComponent().getClassName());
		assertEquals("qq", i.getStringExtra("act"));
		assertEquals("0", i.getStringExtra("layoutshow"));
		a.findViewById(R.id.shoujihao).performClick();
		assertEquals(Mobile_Login_Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.mycoll).performClick();
		// Signed out, the collection entry starts nothing and only shows a toast.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.newsserch).performClick();
		assertEquals(Search.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.appset).performClick();
		assertEquals(AppSet.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		signIn("1", "泉城小李");
		// The sign-in state is read when the activity is built, so a new start is needed after
		// signIn.
		a = start();
		assertEquals(View.GONE, a.findViewById(R.id.logintop).getVisibility());
		assertEquals("泉城小李", ((TextView) a.findViewById(R.id.username)).getText().toString());
		a.findViewById(R.id.pccenter).performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(UserShow.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("uid"));
		a.findViewById(R.id.mycoll).performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(My_Cell.class.getName(), i.getComponent().getClassName());
		assertEquals("泉城小李", i.getStringExtra("uname"));
		// a paid order brings the user's page up
		a.sendBroadcast(new Intent("PAYSUCCED"));
		idle();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(UserShow.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void unreadBadges_followTheServiceBroadcast() throws Exception {
		// Signed out, starting the activity starts no service.
		assertNull(shadowOf(start()).getNextStartedService());
		signIn("1", "泉城小李");
		MainActivity a = start();
		Intent service = shadowOf(a).getNextStartedService();
		assertEquals(GetDataService.class.getName(), service.getComponent().getClassName());
		BadgeView bbadge = badge(a, "bbadge");
		BadgeView sbadge = badge(a, "sbadge");
		// Robolectric only records a started service's intent, so the test creates the service and
		// runs startCommand itself.
		Robolectric.buildService(GetDataService.class, service).create().startCommand(0, 1);
		PortalTest.await(() -> bbadge.getVisibility() == View.VISIBLE);
		// mentions, private messages and comments to the user not yet read
		List<Map<String, Object>> unread = new java.util.ArrayList<>();
		// The expected count is the total of unread rows for uid "1" across the three tables. For
		// instance, 2 mentions, 1 message and 1 comment would give the text "4" on both badges.
		for (String table : new String[] { "main_atme", "messages", "pltome" }) {
			for (Map<String, Object> r : server.store.where(table, "touid", "1")) {
				if ("0".equals(r.get("readed"))) {
					unread.add(r);
				}
			}
		}
		assertTrue(unread.size() > 0);
		assertEquals(unread.size() + "", bbadge.getText().toString());
		assertEquals(unread.size() + "", sbadge.getText().toString());

		// all read on the server: the next fetch hides both badges
		for (Map<String, Object> r : unread) {
			// The shared store rows are changed in place; the finally block puts them back so
			// later tests see the seed unchanged.
			r.put("readed", "1");
		}
		try {
			Robolectric.buildService(GetDataService.class, service).create().startCommand(0, 1);
			PortalTest.await(() -> bbadge.getVisibility() == View.GONE && sbadge.getVisibility() == View.GONE);
		} finally {
			for (Map<String, Object> r : unread) {
				r.put("readed", "0");
			}
		}
	}

	@Test
	public void versionCheck_offersTheUpdateOnlyWhenTheServersVersionIsNewer() {
		Map<String, Object> apk = server.store.table("apk").get(0);
		// This is a precondition on the seed. String.valueOf lets vercode be stored either as a
		// string or as a number.
		assertTrue(Integer.parseInt(String.valueOf(apk.get("vercode"))) > MyConstants.Config.versionCode);
		MainActivity a = start();
		PortalTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.update), shadowOf(d).getMessage().toString());

		// Clears the recorded dialog, so a null result after the second start means that start
		// showed none.
		ShadowAlertDialog.reset();
		Object code = apk.get("vercode");
		// Equal versions must not offer an update; only a newer server version does.
		apk.put("vercode", String.valueOf(MyConstants.Config.versionCode));
		try {
			MainActivity b = start();
			// Waiting for the home list to fill gives the start's background requests time to be
			// answered before the absence of a dialog is checked.
			PortalTest.await(() -> Start.items(b.findViewById(R.id.home_vp), 1).size() > 0);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			apk.put("vercode", code);
		}
	}

	@Test
	public void homeChannel_noCategoriesShowsFailure_tapRetries() {
		List<Map<String, Object>> cates = server.store.table("main_cate");
		// The copy is taken first because clear() empties the very list the server answers from.
		List<Map<String, Object>> kept = new java.util.ArrayList<>(cates);
		cates.clear();
		try {
			MainActivity a = start();
			TextView loading = (TextView) a.findViewById(R.id.home_loading);
			// With no categories, the loading view switches to the failure text.
			PortalTest.await(() -> loading.getText().toString().equals(a.getString(R.string.loading_failed)));
			assertEquals(0, ((RadioGroup) a.findViewById(R.id.home_rg)).getChildCount());
			cates.addAll(kept);
			// Tapping the failure view fetches again, this time with the categories back in place.
			loading.performClick();
			PortalTest.await(() -> ((RadioGroup) a.findViewById(R.id.home_rg)).getChildCount() == kept.size());
			assertEquals(View.GONE, loading.getVisibility());
		} finally {
			// The success path has already restored the rows; adding them again would duplicate
			// the categories.
			if (cates.isEmpty()) {
				cates.addAll(kept);
			}
		}
	}

	@Test
	public void guides_showOnFirstStartAndFirstRightDrawer_tapHides_keys() throws Exception {
		// The guide image is read by reflection from the iv field, and a new ImageView is put
		// there for each guide.
		java.lang.reflect.Field iv = MainActivity.class.getDeclaredField("iv");
		iv.setAccessible(true);
		MainActivity a = start();
		android.widget.ImageView guide = (android.widget.ImageView) iv.get(a);
		assertEquals(View.VISIBLE, guide.getVisibility());
		assertTrue(guide.getDrawable().getIntrinsicWidth() > 0);
		// A single ACTION_DOWN anywhere on the guide is enough to hide it.
		guide.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.GONE, guide.getVisibility());
		a.findViewById(R.id.Rightbtn).performClick();
		DrawerLayout drawer = settle(a);
		assertTrue(drawer.isDrawerOpen(a.findViewById(R.id.right_drawer)));
		android.widget.ImageView second = (android.widget.ImageView) iv.get(a);
		// Opening the right drawer the first time puts a second guide in iv, a different view from
		// the first.
		assertTrue(second != guide && second.getVisibility() == View.VISIBLE);

		// later starts show no guide; MENU opens the left drawer (closing the right one), BACK asks once more
		MainActivity b = start();
		// On a later start iv stays null, both at start and after the right drawer opens.
		assertNull(iv.get(b));
		b.findViewById(R.id.Rightbtn).performClick();
		settle(b);
		assertNull(iv.get(b));
		// onKeyDown is called directly, the way the activity would receive the key.
		b.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		drawer = settle(b);
		assertTrue(drawer.isDrawerOpen(b.findViewById(R.id.left_drawer)));
		assertFalse(drawer.isDrawerOpen(b.findViewById(R.id.right_drawer)));
		b.findViewById(R.id.left_video).performClick();
		settle(b);
		assertFalse(drawer.isDrawerOpen(b.findViewById(R.id.left_drawer)));
		// The first BACK returns false and only shows the prompt toast; the activity does not
		// finish.
		assertFalse(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(b.getString(R.string.tishuicakeshui), ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
	}
}
