/*
 * Tests the snapshot list (Fragment_Ssp) and publishing (PublishedActivity) under Robolectric
 * against the PortalServer. Publishing checks the form's rules, picks photos through a fake media
 * provider, and checks the stored post and its uploaded files. The list tests check newest-first
 * order, voting, the sign-in gate, the stored copy, refresh, paging and a failed first load. Each
 * list tap that opens a thread is followed through Bbs_Content_Activity to the page its web view
 * loads. Tests that change the server's ssp_post table in place restore it in finally, because the
 * PortalServer is shared.
 */
package com.e23.ajn.ssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.bbs.Bbs_Content_Activity;
import com.e23.ajn.bbs.Login_Activity;
import com.e23.ajn.fragment.Fragment_Ssp;
import com.e23.ajn.fragment.SquareDljyFragmentsTest;
import com.e23.ajn.utils.MyDataBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import server.PortalServer;

/** Snapshots: the list with its votes, and publishing one with photos picked from the albums; each opens as a forum thread. */
@RunWith(RobolectricTestRunner.class)
public class SspTest {

	/**
	 * Writes a small file whose bytes are "jpeg " plus its name. It is not a real image, but an
	 * uploaded copy can be matched to its source by content.
	 */
	private static String photo(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(("jpeg " + name).getBytes("UTF-8"));
		}
		return f.getAbsolutePath();
	}

	/** Opens the thread page that the intent starts and returns the page its web view loads. */
	private static String threadPage(Intent thread) throws Exception {
		Activity t = Robolectric.buildActivity(Bbs_Content_Activity.class, thread).setup().get();
		WebView web = (WebView) t.findViewById(R.id.id_webview);
		// The thread page loads its address asynchronously, so this waits until the web view has
		// loaded one.
		PortalTest.await(() -> shadowOf(web).getLastLoadedUrl() != null);
		return PortalTest.get(shadowOf(web).getLastLoadedUrl());
	}

	private static FragmentActivity list() {
		return list(new Fragment_Ssp());
	}

	private static FragmentActivity list(Fragment_Ssp f) {
		Context app = RuntimeEnvironment.getApplication();
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
		// A plain FragmentActivity hosts the fragment. executePendingTransactions runs the commit
		// at once, so the fragment's views exist when this returns.
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		return a;
	}

	/** The snapshot rows the list shows (its pull header and load-more footer left out). */
	private static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void publishedSnapshotOpensFromTheListAsAThreadWithItsPhotos() throws Exception {
		PortalServer s = PortalTest.server();
		Context app = RuntimeEnvironment.getApplication();
		// Signs in uid 101 so that publishing is allowed and the post carries this username.
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", "101").putString("username", "泉城老李").commit();
		// the device's photos: a media store answering with two albums
		final MatrixCursor cur = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME });
		cur.addRow(new Object[] { "1", photo("a.jpg"), "Camera" });
		cur.addRow(new Object[] { "2", photo("b.jpg"), "Screenshots" });
		cur.addRow(new Object[] { "3", photo("c.jpg"), "Camera" });
		// Registered under the "media" authority, so media-store queries reach this provider. It
		// returns the same cursor whatever URI, projection or selection is asked for.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return cur;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});

		PublishedActivity a = Robolectric.buildActivity(PublishedActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.ssp_grid);
		a.findViewById(R.id.ssp_send).performClick();
		// The title is checked first; the photo check below only runs once the title and text are
		// filled in.
		assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.ssp_title)).setText("泉水人家");
		((EditText) a.findViewById(R.id.ssp_content)).setText("曲水亭街的早晨");
		a.findViewById(R.id.ssp_send).performClick();
		assertEquals("请至少选择一张图片", ShadowToast.getTextOfLatestToast());

		// the "add" cell: albums, then the album's photos to tick
		grid.performItemClick(null, 0, 0);
		AlertDialog albums = ShadowAlertDialog.getLatestAlertDialog();
		// Albums are labelled with their photo count; Camera has a.jpg and c.jpg, which gives 2.
		assertEquals("Camera（2）", albums.getListView().getAdapter().getItem(0));
		albums.getListView().performItemClick(null, 0, 0);
		AlertDialog photos = ShadowAlertDialog.getLatestAlertDialog();
		GridView albumgrid = (GridView) shadowOf(photos).getView();
		assertEquals(2, albumgrid.getAdapter().getCount());
		albumgrid.performItemClick(null, 0, 0);
		// Ticks both Camera photos, a.jpg and then c.jpg.
		albumgrid.performItemClick(null, 1, 1);
		photos.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so that the grid's refresh, posted after the dialog closes, takes
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, grid.getAdapter().getCount()); // two photos and the add cell

		int before = s.store.table("ssp_post").size();
		a.findViewById(R.id.ssp_send).performClick();
		PortalTest.await(a::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> row = s.store.find("ssp_post", "title", "泉水人家");
		assertEquals(before + 1, s.store.table("ssp_post").size());
		assertEquals("泉城老李", row.get("username"));
		// picsum counts the uploaded photos, and a new post starts with no votes.
		assertEquals("2", row.get("picsum"));
		assertEquals("0", row.get("ding"));
		assertTrue(String.valueOf(row.get("id")).matches("http://bbs\\.e23\\.cn/thread-\\d+-1-1\\.html"));
		// Uploads are named by the post's newsid and a 1-based order, so _2 holds the second photo
		// ticked, c.jpg.
		assertEquals("jpeg c.jpg", new String(s.store.getFile("ssp/" + row.get("newsid") + "_2.jpg"), "UTF-8"));

		// newest first in the list; its picture opens the forum thread with the title, text and both photos
		FragmentActivity l = list();
		ListView lv = (ListView) l.findViewById(R.id.ssplistview);
		// A count above 3 means data rows have arrived besides the list's header and footer views.
		PortalTest.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 3);
		View newest = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertEquals("泉水人家", ((TextView) newest.findViewById(R.id.sspitemtxt)).getText().toString());
		newest.findViewById(R.id.sspitemimg).performClick();
		String page = threadPage(shadowOf(l).getNextStartedActivity());
		assertTrue(page.contains("泉水人家") && page.contains("曲水亭街的早晨"));
		for (int i = 1; i <= 2; i++) {
			// Each photo appears as an attach image pointing at its uploaded file, _1 and _2.
			assertTrue(page.contains("<img class=\"attach\" src=\"http://cms.portal.example/uploadfile/ssp/" + row.get("newsid") + "_" + i + ".jpg\">"));
		}
	}

	@Test
	public void listShowsNewestFirstCountsVotesAndOpensThreadsAndPublishing() throws Exception {
		PortalServer s = PortalTest.server();
		Context app = RuntimeEnvironment.getApplication();
		// Clears the stored user so that the publishing link first asks for sign-in.
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().clear().commit();
		FragmentActivity a = list();
		ListView lv = (ListView) a.findViewById(R.id.ssplistview);
		PortalTest.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 3);
		// n is the size of the whole table, so this relies on every snapshot being on the first
		// page.
		int n = s.store.table("ssp_post").size();
		// newest first: the seed's oldest snapshot is the last row
		View oldest = lv.getAdapter().getView(lv.getHeaderViewsCount() + n - 1, null, lv);
		assertEquals("雪后的大明湖", ((TextView) oldest.findViewById(R.id.sspitemtxt)).getText().toString());
		Map<String, Object> row = s.store.find("ssp_post", "newsid", "1");
		int ding = Integer.parseInt(String.valueOf(row.get("ding")));
		TextView dingView = (TextView) oldest.findViewById(R.id.sspding);
		assertEquals(String.valueOf(ding), dingView.getText().toString());
		dingView.performClick();
		// The vote count rises on screen at once; the server row is updated afterwards, so it is
		// awaited.
		assertEquals(String.valueOf(ding + 1), dingView.getText().toString());
		// row is the live map held by the store, so the wait sees the server's update.
		PortalTest.await(() -> String.valueOf(ding + 1).equals(row.get("ding")));

		oldest.findViewById(R.id.sspitemimg).performClick();
		Intent thread = shadowOf(a).getNextStartedActivity();
		assertEquals(Bbs_Content_Activity.class.getName(), thread.getComponent().getClassName());
		assertEquals("http://bbs.e23.cn/thread-80001-1-1.html", thread.getStringExtra("url"));
		String page = threadPage(thread);
		assertTrue(page.contains("雪后的大明湖") && page.contains("今早拍的") && page.contains("/uploadfile/ssp/seed_1.jpg"));

		// publishing: sign-in first when signed out
		a.findViewById(R.id.sspfadaointxt).performClick();
		Intent signin = shadowOf(a).getNextStartedActivity();
		assertEquals(Login_Activity.class.getName(), signin.getComponent().getClassName());
		// The sign-in screen is told, through "action" "ssp", which feature asked for it.
		assertEquals("ssp", signin.getStringExtra("action"));
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", "101").putString("username", "泉城老李").commit();
		a.findViewById(R.id.sspfadaointxt).performClick();
		assertEquals(PublishedActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storedCopyShowsOnceAlsoWhenTheTabComesBack() {
		PortalTest.server();
		// Stores a one-row copy of the list with the current time in seconds, so the copy counts
		// as fresh.
		new MyDataBase(RuntimeEnvironment.getApplication()).addMethod("11543", "[{\"id\":\"http://bbs.e23.cn/thread-80009-1-1.html\","
				+ "\"title\":\"上次的随手拍\",\"imgurl\":\"\",\"ding\":\"1\",\"cai\":\"0\",\"newsid\":\"9\"}]",
				String.valueOf(System.currentTimeMillis() / 1000));
		Fragment_Ssp f = new Fragment_Ssp();
		FragmentActivity a = list(f);
		// under two minutes old: the stored copy is what the list shows
		assertEquals(1, rows((ListView) a.findViewById(R.id.ssplistview)));
		// The loading view stays hidden because the list is filled from the stored copy.
		assertEquals(View.GONE, a.findViewById(R.id.ssp_refreshing).getVisibility());
		// the tab left and come back to: the view is made again
		SquareDljyFragmentsTest.remake(a, f);
		assertEquals(1, rows((ListView) f.getView().findViewById(R.id.ssplistview)));
		assertEquals(View.GONE, f.getView().findViewById(R.id.ssp_refreshing).getVisibility());
	}

	@Test
	public void refreshAnsweredWithNoSnapshotsEmptiesTheList() {
		PortalServer s = PortalTest.server();
		Fragment_Ssp f = new Fragment_Ssp();
		ListView lv = (ListView) list(f).findViewById(R.id.ssplistview);
		PortalTest.await(() -> rows(lv) > 0);
		// table() returns the live list, so clearing it makes the server answer the refresh with
		// no snapshots. finally puts the rows back for the other tests.
		List<Map<String, Object>> posts = s.store.table("ssp_post");
		List<Map<String, Object>> kept = new ArrayList<>(posts);
		posts.clear();
		try {
			// Called directly, as the list's refresh listener would call it.
			f.onRefresh();
			PortalTest.await(() -> rows(lv) == 0);
		} finally {
			posts.addAll(kept);
		}
	}

	@Test
	public void loadMoreFailedOnTheNetworkAsksTheSamePageAgain() {
		PortalServer s = PortalTest.server();
		// eleven more snapshots: the list has a second page (ten a page)
		List<Map<String, Object>> posts = s.store.table("ssp_post");
		List<Map<String, Object>> added = new ArrayList<>();
		for (int i = 0; i < 11; i++) {
			// Copies of the first row with fresh newsids push the total past one page of ten.
			Map<String, Object> p = new LinkedHashMap<>(posts.get(0));
			p.put("newsid", String.valueOf(900 + i));
			added.add(p);
		}
		posts.addAll(added);
		try {
			Fragment_Ssp f = new Fragment_Ssp();
			FragmentActivity a = list(f);
			ListView lv = (ListView) a.findViewById(R.id.ssplistview);
			PortalTest.await(() -> rows(lv) == 10);
			TextView footer = (TextView) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)
					.findViewById(R.id.xlistview_footer_hint_textview);
			PortalTest.offline(() -> {
				f.onLoadMore();
				// With the network down the load-more fails and the footer hint shows loadmorecuo.
				PortalTest.await(() -> a.getString(R.string.loadmorecuo).equals(footer.getText().toString()));
			});
			f.onLoadMore();
			// Reaching every row proves that the retry asked for the second page again and did not
			// skip past it.
			PortalTest.await(() -> rows(lv) == posts.size());
		} finally {
			// Removes the added copies so that other tests see the table's original rows.
			posts.removeAll(added);
		}
	}

	@Test
	public void firstLoadFailingAfterTheTabWasLeftEndsQuietly() {
		PortalTest.server();
		PortalTest.offline(() -> {
			Fragment_Ssp f = new Fragment_Ssp();
			FragmentActivity a = list(f);
			View loading = a.findViewById(R.id.ssp_refreshing);
			// The fragment is removed while its first load is failing offline. The failed load
			// must still hide the loading view, and nothing may throw once the fragment is gone.
			a.getSupportFragmentManager().beginTransaction().remove(f).commit();
			a.getSupportFragmentManager().executePendingTransactions();
			PortalTest.await(() -> loading.getVisibility() == View.GONE);
		});
	}
}
