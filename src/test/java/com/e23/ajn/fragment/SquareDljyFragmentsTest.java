/*
 * Drives three fragments and the activities they start through Robolectric against the local
 * portal server: a channel list, the square web page with its viewers and text-size dialog, and a
 * news channel with a cached list, an image slider and paged loading. Each test hosts its fragment
 * in a bare FragmentActivity via host, waits with PortalTest.await for replies that arrive off the
 * main thread, then reads views and the intents the fragment started. remake rebuilds a fragment's
 * view the way leaving and returning to a tab does. Tests that add rows to the server store take
 * them out again before returning.
 */
package com.e23.ajn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.e23.ajn.MyConstants;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.dljy.Chapter_Activity;
import com.e23.ajn.news.News_Content_Activity;
import com.e23.ajn.square.OneShowActivity;
import com.e23.ajn.square.ThreeShowActivity;
import com.e23.ajn.square.TwoShowActivity;
import com.e23.ajn.utils.MyDataBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PortalServer;

/** The question bank's channel list, its news channel, and the square. */
@RunWith(RobolectricTestRunner.class)
public class SquareDljyFragmentsTest {

	/**
	 * Adds the fragment to the activity's content view; executePendingTransactions runs the commit
	 * at once, so the fragment's view exists before the caller's findViewById.
	 */
	static FragmentActivity host(Fragment f) {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		return a;
	}

	/** The tab left and come back to: the fragment's view is made again. */
	public static void remake(FragmentActivity a, Fragment f) {
		// Detach tears the view down and attach builds it again on the same fragment instance.
		// Running each commit at once makes sure the old view is gone before the new one is made.
		a.getSupportFragmentManager().beginTransaction().detach(f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		a.getSupportFragmentManager().beginTransaction().attach(f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void channelListOpensAChannelsChapters() {
		PortalTest.server();
		FragmentActivity a = host(new Fragment_Dljy2());
		ListView list = (ListView) a.findViewById(R.id.newslist);
		// The count must exceed 2 because header and footer rows alone already give the adapter
		// rows before any channel has arrived.
		PortalTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// the XListView's header row comes first; GBK text arrives intact
		int row = list.getHeaderViewsCount() + 1;
		assertEquals("法律法规常识", ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.chanleltext)).getText().toString());
		// The click goes through the adapter position that includes the header, the same position
		// the row was read from.
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Chapter_Activity.class.getName(), started.getComponent().getClassName());
		assertEquals("2", started.getStringExtra("channelid"));
		assertEquals("法律法规常识", started.getStringExtra("channelname"));
	}

	@Test
	public void channelListMadeAgainShowsEachChannelOnce() {
		PortalTest.server();
		Fragment_Dljy2 f = new Fragment_Dljy2();
		FragmentActivity a = host(f);
		ListView list = (ListView) a.findViewById(R.id.newslist);
		PortalTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// The row count after the first load, header and footer included; the rebuilt view must
		// show exactly this many.
		int rows = list.getAdapter().getCount();
		remake(a, f);
		// Read through f.getView(), because the rebuilt list is a new view object and the old
		// reference would still report the first adapter.
		ListView again = (ListView) f.getView().findViewById(R.id.newslist);
		PortalTest.await(() -> again.getAdapter() != null);
		// If the rebuilt view appended a fresh load to rows kept from the first one, the count
		// here would be larger than rows.
		assertEquals(rows, again.getAdapter().getCount());
	}

	@Test
	public void channelListFailingAfterTheTabWasLeftEndsQuietly() {
		PortalTest.server();
		PortalTest.offline(() -> {
			Fragment_Dljy2 f = new Fragment_Dljy2();
			FragmentActivity a = host(f);
			// The spinner is looked up before removal; once the fragment is removed, the activity
			// can no longer find it by id.
			View spinner = a.findViewById(R.id.refreshing);
			a.getSupportFragmentManager().beginTransaction().remove(f).commit();
			a.getSupportFragmentManager().executePendingTransactions();
			// The load fails only after the fragment has left; the test passes when the failure
			// handler hides the spinner without touching anything the removal took away.
			PortalTest.await(() -> spinner.getVisibility() == View.GONE);
		});
	}

	@Test
	public void squarePageOpensItsViewersThroughTheDemoObjectAndKeepsTheTextSize() throws Exception {
		PortalTest.server();
		// Clearing the "appset" preferences starts the test with no stored text size, so the Large
		// choice below is the only one present.
		RuntimeEnvironment.getApplication().getSharedPreferences("appset", Context.MODE_PRIVATE).edit().clear().commit();
		FragmentActivity a = host(new Fragment_Square());
		WebView web = (WebView) a.findViewById(R.id.webview);
		assertEquals("http://portal.example/?ios=1", shadowOf(web).getLastLoadedUrl());

		// the page as the server sends it: its links call demo.oneshow / threeshow
		String html;
		// The page is fetched from the server directly so the arguments handed to the viewers are
		// the ones the real links carry, not values written into the test.
		try (InputStream in = new URL("http://portal.example/?ios=1").openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Each group captures one single-quoted argument; threeshow takes two, so it has two
		// groups.
		Matcher one = Pattern.compile("demo\\.oneshow\\('([^']*)'\\)").matcher(html);
		Matcher three = Pattern.compile("demo\\.threeshow\\('([^']*)','([^']*)'\\)").matcher(html);
		assertTrue(one.find() && three.find());
		// The object the fragment registered on the WebView under "demo"; reflection calls its
		// methods by name without depending on the object's class.
		Object demo = shadowOf(web).getJavascriptInterface("demo");
		demo.getClass().getMethod("oneshow", String.class).invoke(demo, one.group(1));
		// Each call to getNextStartedActivity takes the next intent in turn, so i1 belongs to
		// oneshow and i3 to threeshow.
		Intent i1 = shadowOf(a).getNextStartedActivity();
		assertEquals(OneShowActivity.class.getName(), i1.getComponent().getClassName());
		demo.getClass().getMethod("threeshow", String.class, String.class).invoke(demo, three.group(1), three.group(2));
		Intent i3 = shadowOf(a).getNextStartedActivity();
		assertEquals(ThreeShowActivity.class.getName(), i3.getComponent().getClassName());
		assertEquals("身边好人", i3.getStringExtra("name"));

		// the viewer shows the name and loads the address of "name@@url"
		OneShowActivity v = Robolectric.buildActivity(OneShowActivity.class, i1).setup().get();
		assertEquals("便民服务", ((TextView) v.findViewById(R.id.navname)).getText().toString());
		String url = shadowOf((WebView) v.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("http://portal.example/square/item?id=1", url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("水电气缴费"));
		}

		// text size: the choice is kept at once and applied on confirm
		a.findViewById(R.id.changetextsize).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((RadioButton) d.findViewById(R.id.Large)).setChecked(true);
		// The preference is already written here, before the confirm button is pressed.
		assertEquals("Large", a.getSharedPreferences("appset", 0).getString("textsize", ""));
		d.findViewById(R.id.tsconfirm).performClick();
		// Confirming applies the stored Large choice to the page's WebView as a text zoom of 200.
		assertEquals(200, web.getSettings().getTextZoom());
	}

	@Test
	public void squareOpenedOfflineKeepsTheTextSizeForTheRetriedPage() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("appset", Context.MODE_PRIVATE).edit().clear().commit();
		// With no active network the fragment takes its offline path and shows the refreshing area
		// instead of loading the page.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		FragmentActivity a = host(new Fragment_Square());
		assertEquals(View.VISIBLE, a.findViewById(R.id.refreshing).getVisibility());
		a.findViewById(R.id.changetextsize).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((RadioButton) d.findViewById(R.id.Large)).setChecked(true);
		d.findViewById(R.id.tsconfirm).performClick();
		// The dialog must close on confirm even though no page has been loaded yet.
		assertFalse(d.isShowing());
		a.findViewById(R.id.refreshtxt).performClick();
		// The retry loads the page, and the text size confirmed while offline must already be on
		// the WebView's settings.
		assertEquals(200, ((WebView) a.findViewById(R.id.webview)).getSettings().getTextZoom());
	}

	@Test
	public void squareViewersLeaveKeysOtherThanBackToTheSystem() {
		for (Class<? extends Activity> c : Arrays.asList(OneShowActivity.class, TwoShowActivity.class, ThreeShowActivity.class)) {
			// Each viewer gets the "str" extra in its "name@@url" form together with a "name"
			// extra.
			Intent i = new Intent().putExtra("str", "便民服务@@http://portal.example/square/item?id=1").putExtra("name", "便民服务");
			Activity v = Robolectric.buildActivity(c, i).setup().get();
			// onKeyDown returning false hands the key back to the system, and the activity keeps
			// running.
			assertFalse(v.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
			assertFalse(v.isFinishing());
			// Back is consumed (true) and finishes the viewer.
			assertTrue(v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertTrue(v.isFinishing());
		}
	}

	@Test
	public void newsChannelShowsItsCacheThenTheServersListAndOpensArticles() {
		PortalServer s = PortalTest.server();
		// A copy of the channel's first slider row with a new title gives the slider a second
		// page; the LinkedHashMap copy keeps the stored row unchanged.
		Map<String, Object> second = new LinkedHashMap<>(s.store.where("news_thumbs", "listid", "11700").get(0));
		second.put("title", "第二张");
		s.store.insert("news_thumbs", second);
		Context app = RuntimeEnvironment.getApplication();
		// ImageLoader is a process-wide singleton, so it is initialised only if an earlier test
		// has not already done so.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
		MyConstants.Config.s_width = 480;
		// Stores a cached reply for channel 11700 with thumb, news and actimg sections; the
		// fragment shows it before the server answers.
		new MyDataBase(app).addMethod("11700", "[{\"thumb\":[{\"id\":\"9\",\"title\":\"缓存\",\"imgurl\":\"\",\"videourl\":\"\",\"wytime\":\"\",\"newsclass\":\"\"}]},"
				+ "{\"news\":[{\"id\":\"9\",\"title\":\"上次看过的新闻\",\"processtime\":\"\",\"thumb\":\"\","
				+ "\"description\":\"\",\"url\":\"http://news.example/dljy/9.html\",\"newstype\":\"1\",\"videourl\":\"\",\"wytime\":\"\",\"newsclass\":\"\",\"writer\":\"\"}]},"
				+ "{\"actimg\":[]}]", "1");
		FragmentActivity a = host(new Fragment_Dljy());
		ListView lv = (ListView) a.findViewById(R.id.lv_data);
		// before any answer: the stored copy
		int first = lv.getHeaderViewsCount();
		assertEquals("上次看过的新闻", ((TextView) lv.getAdapter().getView(first, null, lv).findViewById(R.id.fpc_li_title)).getText().toString());
		// The wait ends once the first row after the header shows the server's newest title in
		// place of the cached one.
		PortalTest.await(() -> "廉洁文化进校园".equals(((TextView) lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv)
				.findViewById(R.id.fpc_li_title)).getText().toString()));
		// the slider: the dot of the page shown is lit, and the first page can be shown again
		View header = lv.getAdapter().getView(lv.getHeaderViewsCount() - 1, null, lv);
		ViewPager slider = (ViewPager) header.findViewById(R.id.imglistpager);
		ViewGroup dots = (ViewGroup) header.findViewById(R.id.fph_dotview);
		// Two pages: the server's own slider row plus the copy inserted above.
		assertEquals(2, slider.getAdapter().getCount());
		slider.setCurrentItem(1);
		assertEquals(R.drawable.banner_dian_focus, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		// Going back to page 0 must move the focus dot back: dot 0 lit and dot 1 unlit.
		slider.setCurrentItem(0);
		assertEquals(0, slider.getCurrentItem());
		assertEquals(R.drawable.banner_dian_focus, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.banner_dian_blur, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		// Removes the inserted copy so later tests see the store as it was.
		s.store.table("news_thumbs").remove(second);

		first = lv.getHeaderViewsCount();
		lv.performItemClick(null, first, lv.getAdapter().getItemId(first));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(News_Content_Activity.class.getName(), open.getComponent().getClassName());
		// The first row's article has id 15 and is opened with its channel 11700 as catid.
		assertEquals("15", open.getStringExtra("newsid"));
		assertEquals("11700", open.getStringExtra("catid"));
	}

	@Test
	public void newsChannelLoadMoreFailureAsksTheSamePageAgainAndIsQuietOnceLeft() {
		PortalServer s = PortalTest.server();
		// twenty more news: the channel has a second page (twenty a page)
		List<Map<String, Object>> news = s.store.table("news_articles");
		List<Map<String, Object>> added = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			Map<String, Object> n = new LinkedHashMap<>(s.store.where("news_articles", "catid", "11700").get(0));
			// A distinct id for each copy, from 90000 to 90019, so the twenty rows do not share
			// the original's id.
			n.put("id", String.valueOf(90000 + i));
			added.add(n);
		}
		news.addAll(added);
		try {
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
			}
			Fragment_Dljy f = new Fragment_Dljy();
			FragmentActivity a = host(f);
			ListView lv = (ListView) a.findViewById(R.id.lv_data);
			int all = s.store.where("news_articles", "catid", "11700").size();
			PortalTest.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 20);
			// The count after the first page, header and footer included.
			int firstPage = lv.getAdapter().getCount();
			PortalTest.offline(() -> {
				// A load-more while offline must only show the network toast and not advance the
				// page.
				f.onLoadMore();
				PortalTest.await(() -> a.getString(R.string.qsfykjwl).equals(ShadowToast.getTextOfLatestToast()));
			});
			f.onLoadMore();
			// Had the failed call moved on a page, this call would ask for the page after the
			// second. Example: with 5 original rows, all is 25 and the second page adds 25 minus
			// 20, that is 5 rows.
			PortalTest.await(() -> lv.getAdapter().getCount() == firstPage + all - 20);
			// a load-more failing after the channel was left just stops the footer
			PortalTest.offline(() -> {
				View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
				// Clicking the footer starts a load-more by hand, which shows its progress
				// spinner.
				footer.performClick();
				View spinner = footer.findViewById(R.id.xlistview_footer_progressbar);
				assertEquals(View.VISIBLE, spinner.getVisibility());
				a.getSupportFragmentManager().beginTransaction().remove(f).commit();
				a.getSupportFragmentManager().executePendingTransactions();
				// The load-more fails after the fragment has been removed; the test passes when
				// the footer's spinner is still hidden.
				PortalTest.await(() -> spinner.getVisibility() == View.GONE);
			});
		} finally {
			// Runs even when an assertion fails, so the twenty added rows never stay in the table.
			news.removeAll(added);
		}
	}
}
