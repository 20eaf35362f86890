/*
 * Tests the user-post screens against the portal server: the category list fragment Hd_List, the
 * post page Hd_Content_Activity and the posting form HdFatie. setUp clears the "userinfo"
 * preferences so each test starts signed out, and login writes the uid and username that the
 * screens read to decide between sign-in and the real action. The tests check both the views and
 * the server store's hd_post rows, so votes, comments and new posts are shown to reach the server.
 * The last test links HdFatie's result code 8 to the list through the
 * MyConstants.Config.hdlistrefresh flag.
 */
package com.e23.ajn.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.e23.ajn.MyConstants;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.pc.sixin.Sixin;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PortalServer;

/** User posts: the list, a post's page, writing a post. */
@RunWith(RobolectricTestRunner.class)
public class HdTest {

	private PortalServer s;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		s = PortalTest.server();
		Context app = RuntimeEnvironment.getApplication();
		// The ImageLoader singleton is initialised once for the process, since earlier tests may
		// already have done it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
		prefs = app.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
	}

	private void login() {
		// The signed-in state is just these two preference entries.
		prefs.edit().putString("uid", "102").putString("username", "大明湖畔").commit();
	}

	/**
	 * extras are read as key, value pairs; an odd count fails with an index error on extras[k +
	 * 1].
	 */
	private static Intent intent(Class<?> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return i;
	}

	/** Hd_List of a category, shown as a pager page would show it. */
	private static Hd_List list(FragmentActivity a, String catid, String qianglou) {
		// Arguments are set before the fragment is added, so they are in place when its view is
		// made.
		Hd_List f = new Hd_List();
		Bundle b = new Bundle();
		b.putString("cname", "互动");
		b.putString("catid", catid);
		b.putString("qianglou", qianglou);
		f.setArguments(b);
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		// Sets the page as visible after the view exists, the way a pager marks its current page.
		f.setUserVisibleHint(true);
		return f;
	}

	/** The row view of item i (after the list's header). */
	private static View row(ListView lv, int i) {
		// Adds the header count, so i = 0 is the first post and not the header row.
		int p = lv.getHeaderViewsCount() + i;
		return lv.getAdapter().getView(p, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listPagesNewestFirstOpensPostsAndLinksToChatAndPosting() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Hd_List f = list(a, "11544", "0");
		ListView lv = (ListView) a.findViewById(R.id.hdlistview);
		// More than 10 rows means the first page has arrived and not just header and footer.
		PortalTest.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 10);
		int before = lv.getAdapter().getCount();
		View first = row(lv, 0);
		assertEquals("雨后的千佛山空气特别清新。", text(first, R.id.bbcmessage)); // GBK text
		assertEquals(View.VISIBLE, first.findViewById(R.id.hotimg).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.zantishi).getVisibility()); // the vote hint: ids divisible by 3 only
		assertEquals(View.VISIBLE, row(lv, 2).findViewById(R.id.zantishi).getVisibility()); // 5010

		// load more: the older posts after the last one shown, then the end
		f.onLoadMore();
		// Load more brings exactly two older posts, and the end of the list follows.
		PortalTest.await(() -> lv.getAdapter().getCount() == before + 2);
		assertEquals("今天早上的泉城广场人真多，大家都在晨练。", text(row(lv, 11), R.id.bbcmessage));

		// open a post
		lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Hd_Content_Activity.class.getName(), open.getComponent().getClassName());
		assertEquals("5011", open.getStringExtra("id"));
		assertEquals("11544", open.getStringExtra("catid"));
		assertEquals("泉城老李", open.getStringExtra("postername"));

		// chat with the poster: sign-in first, then the chat
		first.findViewById(R.id.show_sx).performClick();
		Intent signin = shadowOf(a).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), signin.getComponent().getClassName());
		assertEquals("1", signin.getStringExtra("layoutshow"));
		login();
		// The same row view is clicked again; the signed-in state is read at click time, not when
		// the row was made.
		first.findViewById(R.id.show_sx).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(Sixin.class.getName(), chat.getComponent().getClassName());
		assertEquals("102", chat.getStringExtra("uid"));

		// post a new one
		a.findViewById(R.id.fatieimg).performClick();
		Intent fatie = shadowOf(a).getNextStartedActivity();
		assertEquals(HdFatie.class.getName(), fatie.getComponent().getClassName());
		assertEquals("11544", fatie.getStringExtra("catid"));
	}

	@Test
	public void anEmptyCategorySaysSoAndStopsLoading() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		list(a, "99", "0");
		// An empty category ends with this toast, and the refreshing area must be hidden as well.
		PortalTest.await(() -> "该栏目暂无文章".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.refreshing).getVisibility());
	}

	@Test
	public void oneVotePerPostIsCountedByTheServerAndShareSendsAfterThePicture() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		list(a, "11544", "0");
		ListView lv = (ListView) a.findViewById(R.id.hdlistview);
		PortalTest.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 3);
		Map<String, Object> post = s.store.find("hd_post", "id", "5010");
		// The counts are kept as strings in the store, so they are parsed here and compared as
		// strings later.
		int ding = Integer.parseInt(String.valueOf(post.get("ding")));
		int cai = Integer.parseInt(String.valueOf(post.get("cai")));
		View first = row(lv, 2);
		TextView zan = (TextView) first.findViewById(R.id.shzanbutton);
		zan.performClick();
		// The shown count and the stored count must both rise by one, which shows the vote reached
		// the server.
		PortalTest.await(() -> zan.getText().toString().equals(String.valueOf(ding + 1)));
		assertEquals(String.valueOf(ding + 1), post.get("ding"));
		assertEquals(View.GONE, first.findViewById(R.id.zantishi).getVisibility());
		// a second vote, of either kind, is not sent
		first.findViewById(R.id.shcaibutton).performClick();
		zan.performClick();
		// Waits 500 ms so any second vote sent by mistake would have reached the store before the
		// counts are checked.
		long settle = System.currentTimeMillis() + 500;
		PortalTest.await(() -> System.currentTimeMillis() > settle);
		assertEquals(String.valueOf(cai), post.get("cai"));
		assertEquals(String.valueOf(ding + 1), post.get("ding"));

		// share to WeChat: the picture is fetched, then the message goes and the sheet closes
		first.findViewById(R.id.shareimg).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		sheet.findViewById(R.id.weixinlayout).performClick();
		// The sheet closes only after the picture has been fetched and the message sent.
		PortalTest.await(() -> !sheet.isShowing());
	}

	@Test
	public void postPageLoadsFromIdOrAddressTakesAVoteAndAComment() {
		// the shape Pltome starts it with: id and catid only
		Hd_Content_Activity a = Robolectric.buildActivity(Hd_Content_Activity.class,
				intent(Hd_Content_Activity.class, "id", "5012", "catid", "11544", "cname", "", "title", "雨后")).setup().get();
		LinearLayout pls = (LinearLayout) a.findViewById(R.id.hdc_pllayout);
		// Waits for both the author and the single stored comment, since they may arrive at
		// different moments.
		PortalTest.await(() -> text(a.findViewById(android.R.id.content), R.id.hdc_author).equals("大明湖畔") && pls.getChildCount() == 1);
		// The title shown comes from the server, not from the "title" extra passed in the intent.
		assertEquals("雨后的千佛山空气特别", text(a.findViewById(android.R.id.content), R.id.hdc_title));
		assertEquals("雨后的千佛山空气特别清新。", text(a.findViewById(android.R.id.content), R.id.hdc_content));
		assertEquals("确实很清新，周末也去爬山。", text(pls.getChildAt(0), R.id.hdpl_content));

		// a comment needs a signed-in user
		((EditText) a.findViewById(R.id.hdc_plinput)).setText("我也去过，风景很好");
		a.findViewById(R.id.hdc_plsend).performClick();
		// The comment text is kept while the user is sent to sign in, so the same send works after
		// login.
		assertEquals(UserLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		login();
		int plsum = Integer.parseInt(String.valueOf(s.store.find("hd_post", "id", "5012").get("plsum")));
		a.findViewById(R.id.hdc_plsend).performClick();
		// The new comment is placed first, ahead of the stored one, and the count line and the
		// input both update.
		PortalTest.await(() -> pls.getChildCount() == 2);
		assertEquals("我也去过，风景很好", text(pls.getChildAt(0), R.id.hdpl_content));
		assertEquals("大明湖畔", text(pls.getChildAt(0), R.id.hdpl_username));
		assertEquals("评论 " + (plsum + 1), text(a.findViewById(android.R.id.content), R.id.hdc_plsum));
		assertEquals("", ((EditText) a.findViewById(R.id.hdc_plinput)).getText().toString());

		// the shape news lists start it with: the post's address
		Hd_Content_Activity b = Robolectric.buildActivity(Hd_Content_Activity.class, intent(Hd_Content_Activity.class,
				"url", "http://app.portal.example/index.php?m=content&c=index&a=show&catid=13&id=5003", "title", "t", "thumb", "")).setup().get();
		TextView cai = (TextView) b.findViewById(R.id.hdc_cai);
		PortalTest.await(() -> text(b.findViewById(android.R.id.content), R.id.hdc_author).equals("趵突泉边"));
		assertEquals("经十路又堵车了，大家出行注意绕行。", text(b.findViewById(android.R.id.content), R.id.hdc_content));
		int before = Integer.parseInt(cai.getText().toString());
		cai.performClick();
		PortalTest.await(() -> cai.getText().toString().equals(String.valueOf(before + 1)));
		// Stored as a string, like the other counts.
		assertEquals(String.valueOf(before + 1), s.store.find("hd_post", "id", "5003").get("cai"));
		b.findViewById(R.id.hdc_ding).performClick();
		// After one vote on this post, the other vote button gives only the already-voted toast.
		assertEquals("您已经表过态了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newPostSetsResult8AndTheListShowsItWhenTheFlagIsUp() {
		// signed out: sign-in instead
		HdFatie out = Robolectric.buildActivity(HdFatie.class, intent(HdFatie.class, "catid", "11545", "cname", "抢楼")).setup().get();
		// Signed out, the form finishes at once and opens sign-in.
		assertTrue(out.isFinishing());
		assertEquals(UserLogin.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

		login();
		HdFatie a = Robolectric.buildActivity(HdFatie.class, intent(HdFatie.class, "catid", "11545", "cname", "抢楼")).setup().get();
		assertEquals("发帖到：抢楼", text(a.findViewById(android.R.id.content), R.id.fatie_cname));
		((EditText) a.findViewById(R.id.fatie_title)).setText("新帖子");
		a.findViewById(R.id.fatie_send).performClick();
		// A title without content is refused with a toast, and nothing is sent.
		assertEquals("请填写标题和内容", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.fatie_content)).setText("大家好，这是我的第一个帖子");
		a.findViewById(R.id.fatie_send).performClick();
		PortalTest.await(a::isFinishing);
		// Result code 8 is what the host activity watches for to raise the refresh flag.
		assertEquals(8, shadowOf(a).getResultCode());
		Map<String, Object> row = s.store.find("hd_post", "title", "新帖子");
		assertEquals("11545", row.get("catid"));
		assertEquals("大明湖畔", row.get("postername"));

		// the category's list: MainActivity raises the flag on result 8, the list reloads when it comes back
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Hd_List f = list(host, "11545", "1");
		ListView lv = (ListView) host.findViewById(R.id.hdlistview);
		// Waits until the adapter holds more rows than the header and footer, that is, at least
		// one post.
		PortalTest.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		((AbsListView.OnScrollListener) lv).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.GONE, host.findViewById(R.id.fatieimg).getVisibility()); // 抢楼: no posting, even after a scroll
		Map<String, Object> later = new LinkedHashMap<>(s.store.find("hd_post", "id", "5013"));
		// Without its id, the copy is stored as a new post, which the assertion below expects to
		// be shown first.
		later.remove("id");
		later.put("content", "又一帖");
		s.store.insert("hd_post", later);
		// Raises the flag by hand, as the host activity does on result 8.
		MyConstants.Config.hdlistrefresh = true;
		// The pause and resume pair stands for the user coming back to the list; resume sees the
		// flag, reloads and lowers it.
		f.onPause();
		f.onResume();
		PortalTest.await(() -> text(row(lv, 0), R.id.bbcmessage).equals("又一帖"));
		assertFalse(MyConstants.Config.hdlistrefresh);
	}
}
