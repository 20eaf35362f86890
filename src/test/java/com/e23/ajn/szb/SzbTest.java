/*
 * Drives the e-newspaper screens in Robolectric against PortalTest's server. setUp prepares the
 * server, an empty FragmentActivity host and the ImageLoader. openPaper attaches F_Szb for one
 * paper code and waits for its edition list. Each test then walks one path: picking and stepping
 * through pages, BmArticelsList, ArticleShow, or a failed load. Each Intent a screen starts is
 * handed to Robolectric.buildActivity to build the next screen, so every hop also checks the
 * extras the next screen reads. The failure tests cut the network through the ConnectivityManager
 * shadow or PortalTest.offline, then check which retry views are shown.
 */
package com.e23.ajn.szb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.fragment.F_Szb;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** E-newspapers: an edition's pages (F_Szb + VerFragment) -> a page's articles (BmArticelsList) -> an article (ArticleShow). */
@RunWith(RobolectricTestRunner.class)
public class SzbTest {

	private FragmentActivity host;
	private F_Szb szb;

	@Before
	public void setUp() {
		// Called before any screen is built, so the portal's answers are set up before the
		// fragment or the activities send a request.
		PortalTest.server();
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The ImageLoader singleton keeps its state across tests in one run, so it is initialised
		// only on the first setUp; the pager's page images go through it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(host));
		}
	}

	/**
	 * Adds F_Szb for cname to the host's content view and returns its pager once the pager has an
	 * adapter, which is the sign that the edition list has arrived.
	 */
	private ViewPager openPaper(String cname) {
		szb = F_Szb.newInstance(cname);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, szb).commit();
		// Runs the commit at once; without this, szb.getView() on the next line would still be
		// null.
		host.getSupportFragmentManager().executePendingTransactions();
		final ViewPager pager = (ViewPager) szb.getView().findViewById(R.id.vp_show);
		PortalTest.await(() -> pager.getAdapter() != null);
		return pager;
	}

	/**
	 * Clicks a view inside the fragment, then idles the main looper so that work the click posted
	 * (dialog, toast, page change) has run before the caller asserts.
	 */
	private void click(int id) {
		szb.getView().findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void editionPageOpensItsArticleList() {
		// In the server's data, "jinrb" has three pages, and index 2 is named "A03.经济".
		ViewPager pager = openPaper("jinrb");
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, szb.getView().findViewById(R.id.rv_jump).getVisibility());
		// the edition picker lists the pages; picking one shows it
		click(R.id.btn_vershow);
		// The picker is the latest dialog shown; its first child is the ListView of page names.
		// Picking item 1 must move the pager to page 1, close the dialog and put that page's name,
		// "A02.城市", on the button.
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView pages = (ListView) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
		assertEquals("A03.经济", pages.getAdapter().getItem(2));
		shadowOf(pages).performItemClick(1);
		assertEquals(1, pager.getCurrentItem());
		assertFalse(picker.isShowing());
		assertEquals("A02.城市", ((Button) szb.getView().findViewById(R.id.btn_vershow)).getText().toString());

		// tapping the shown page image opens that page's article list
		pager.findViewWithTag("http://szb.portal.example/uploadfile/jinrb/1001_A02.jpg").performClick();
		// The page image is found by its tag, its image URL. The tap starts the article list with
		// pid, verorder and baozhi, the extras that BmArticelsList reads.
		Intent list = shadowOf(host).getNextStartedActivity();
		assertEquals(BmArticelsList.class.getName(), list.getComponent().getClassName());
		assertEquals("1001", list.getStringExtra("pid"));
		assertEquals("A02", list.getStringExtra("verorder"));
		assertEquals("jinrb", list.getStringExtra("baozhi"));

		BmArticelsList articles = Robolectric.buildActivity(BmArticelsList.class, list).setup().get();
		final ListView lv = (ListView) articles.findViewById(R.id.content_list_view);
		PortalTest.await(() -> lv.getAdapter() != null);
		// The title joins the paper name and the page name with "-": "济南日报" + "-" + "A02.城市".
		assertEquals("济南日报-A02.城市", ((TextView) articles.findViewById(R.id.title_text)).getText().toString());
		assertEquals(1, lv.getAdapter().getCount());
		// A null convertView makes the adapter build row 0 afresh, so its title is read from the
		// data.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("新建三处口袋公园 市民家门口添绿", ((TextView) row.findViewById(R.id.content_title)).getText().toString());

		lv.performItemClick(row, 0, 0);
		Intent show = shadowOf(articles).getNextStartedActivity();
		assertEquals(ArticleShow.class.getName(), show.getComponent().getClassName());
		// cnamestr carries the list's title on to ArticleShow, and the WebView wanbaointro must
		// load exactly the url extra.
		assertEquals("济南日报-A02.城市", show.getStringExtra("cnamestr"));
		ArticleShow article = Robolectric.buildActivity(ArticleShow.class, show).setup().get();
		assertEquals(show.getStringExtra("url"),
				shadowOf((android.webkit.WebView) article.findViewById(R.id.wanbaointro)).getLastLoadedUrl());
		assertEquals("济南日报-A02.城市", ((TextView) article.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void articleListFailedOfflineLoadsOnTheRetryText() {
		// The active network is saved, then removed so the list screen starts offline and shows
		// reload. It is put back before the tap, so the retry reaches the server and fills the
		// list, and the error layout goes.
		ConnectivityManager cm = (ConnectivityManager) host.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		BmArticelsList articles = Robolectric.buildActivity(BmArticelsList.class, new Intent(host, BmArticelsList.class)
				.putExtra("pid", "1001").putExtra("verorder", "A02").putExtra("vername", "城市").putExtra("baozhi", "jinrb"))
				.setup().get();
		View reload = articles.findViewById(R.id.reload);
		assertEquals(View.VISIBLE, reload.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		reload.performClick();
		final ListView lv = (ListView) articles.findViewById(R.id.content_list_view);
		PortalTest.await(() -> lv.getAdapter() != null);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(View.GONE, articles.findViewById(R.id.err_layout).getVisibility());
	}

	@Test
	public void articlePageThatFailsToLoadKeepsItsRetryShown() {
		// The WebView shadow does not load pages, so the test calls the client's callbacks by
		// hand. An error followed by onPageFinished must leave the error layout shown. A tap
		// reloads, and a second onPageFinished with no error shows the page.
		Intent i = new Intent(host, ArticleShow.class).putExtra("url", "http://szb.portal.example/index.php?m=content&c=index&a=bzshow&id=1")
				.putExtra("cnamestr", "济南日报-A01.要闻");
		ArticleShow article = Robolectric.buildActivity(ArticleShow.class, i).setup().get();
		WebView web = (WebView) article.findViewById(R.id.wanbaointro);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// the WebView reports the failed load, then finishes the page as it always does
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", i.getStringExtra("url"));
		client.onPageFinished(web, i.getStringExtra("url"));
		assertEquals(View.VISIBLE, article.findViewById(R.id.err_layout).getVisibility());
		assertEquals(View.VISIBLE, article.findViewById(R.id.reload).getVisibility());
		assertEquals(View.GONE, article.findViewById(R.id.loading).getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		// tapping it loads again, and this time the page shows
		article.findViewById(R.id.err_layout).performClick();
		client.onPageFinished(web, i.getStringExtra("url"));
		assertEquals(View.GONE, article.findViewById(R.id.err_layout).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void firstAndLastEditionPagesStopTheSteps() {
		// "jnsb" has two pages. Stepping back from 0 or on from 1 keeps the page and shows a
		// toast, while steps inside the range move the pager.
		ViewPager pager = openPaper("jnsb");
		assertEquals(2, pager.getAdapter().getCount());
		click(R.id.btn_prever);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("已经是第一版", ShadowToast.getTextOfLatestToast());
		click(R.id.btn_nextver);
		assertEquals(1, pager.getCurrentItem());
		click(R.id.btn_nextver);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("已经是最后一版", ShadowToast.getTextOfLatestToast());
		click(R.id.btn_prever);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void editionListFailingAfterThePaperWasLeftEndsQuietly() {
		// Inside PortalTest.offline, the edition request fails after the fragment has been
		// removed. The test passes when that late failure still sets tv_reload visible without
		// throwing.
		PortalTest.offline(() -> {
			szb = F_Szb.newInstance("jinrb");
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, szb).commit();
			host.getSupportFragmentManager().executePendingTransactions();
			// Taken before the removal, since the view is not reachable through szb.getView()
			// afterwards.
			View reload = szb.getView().findViewById(R.id.tv_reload);
			// another channel is picked before the answer comes
			host.getSupportFragmentManager().beginTransaction().remove(szb).commit();
			host.getSupportFragmentManager().executePendingTransactions();
			PortalTest.await(() -> reload.getVisibility() == View.VISIBLE);
		});
	}
}
