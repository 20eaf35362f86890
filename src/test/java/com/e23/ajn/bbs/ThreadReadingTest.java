/*
 * Drives Bbs_Content_Activity through Robolectric against the PortalServer test server. It checks
 * how the page counter and the WebView's loaded URL change as pages are turned, jumped to or
 * extended by a reply. setUp writes a signed-in user into the "userinfo" preferences, and open
 * then builds the activity from intent extras alone. The share tests switch the network off with
 * Lists.network, and tearDown switches it back on so a failing test cannot leave later tests
 * offline.
 */
package com.e23.ajn.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;

import server.PortalServer;

/** Reading a thread (Bbs_Content_Activity): pages, page jump, replying, text size, share credits. */
@RunWith(RobolectricTestRunner.class)
public class ThreadReadingTest {

	private PortalServer server;

	@Before
	public void setUp() {
		// Kept in a field so the credit test can query the server's store after the activity has
		// posted to it.
		server = PortalTest.server();
		login("1", "泉城老李");
	}

	@After
	public void tearDown() throws Exception {
		Lists.network(true);
	}

	/**
	 * Uses commit rather than apply, so the values are written before the activity built next
	 * reads them; empty strings are how the signed-out test signs out.
	 */
	private static void login(String uid, String name) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putString("uid", uid).putString("username", name).commit();
	}

	/**
	 * "replies" counts posts after the first, and the tests rely on replies + 1 posts at eight a
	 * page: "9" gives 10 posts and two pages, "7" gives 8 posts and one page.
	 */
	private static Activity open(String tid, String replies) {
		Intent i = new Intent().putExtra("tid", tid).putExtra("replies", replies).putExtra("title", "趵突泉")
				.putExtra("thumb", "");
		return Robolectric.buildActivity(Bbs_Content_Activity.class, i).setup().get();
	}

	private static String page(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_page_num_post_detail)).getText().toString();
	}

	private static String url(Activity a) {
		// The most recent URL handed to the WebView, as recorded by its Robolectric shadow; each
		// page turn is checked through it.
		return shadowOf((WebView) a.findViewById(R.id.id_webview)).getLastLoadedUrl();
	}

	@Test
	public void pagesCountFromRepliesAndTurnWithTheButtons() throws Exception {
		// 9 replies give 10 posts, and ceil(10 / 8) = 2, so the counter starts at 1/2 and the URL
		// names page 1.
		Activity a = open("1", "9"); // 10 posts, 8 a page
		assertEquals("1/2", page(a));
		assertEquals("http://bbs.e23.cn/thread-1-1-1.html?wap=1", url(a));
		a.findViewById(R.id.iv_right_post_detail).performClick();
		assertEquals("2/2", page(a));
		assertEquals("http://bbs.e23.cn/thread-1-2-1.html?wap=1", url(a));
		a.findViewById(R.id.iv_right_post_detail).performClick(); // no page 3
		assertEquals("2/2", page(a));
		a.findViewById(R.id.iv_left_post_detail).performClick();
		// Going back a page appends "#end" to the URL, where a forward turn appends nothing.
		assertEquals("http://bbs.e23.cn/thread-1-1-1.html?wap=1#end", url(a));
		Activity two = open("2", "7");
		assertEquals("1/1", page(two)); // 8 posts fill exactly one page
		String html = PortalTest.get(url(two)); // the stored "&amp;" reads "&", as in the lists
		assertTrue(html.contains(">大明湖晨练的朋友们&amp;早上好</h3>"));
	}

	@Test
	public void threadOpenedByUrlTakesTidFromItAndRepliesFromTheServer() {
		// Only a "url" extra is given, with no tid or replies, so the tid has to come from the URL
		// and the reply count from the server; that is why the counter is awaited rather than read
		// at once.
		Activity a = Robolectric.buildActivity(Bbs_Content_Activity.class,
				new Intent().putExtra("url", "thread-1-1-1.html").putExtra("title", "趵突泉")).setup().get();
		PortalTest.await(() -> page(a).equals("1/2"));
		assertEquals("http://bbs.e23.cn/thread-1-1-1.html?wap=1", url(a));
	}

	@Test
	public void pageJumpLoadsAPageInRangeAndRefusesOthers() {
		Activity a = open("1", "9");
		a.findViewById(R.id.tv_page_num_post_detail).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof Bbs_Content_PageChange_Dialog);
		Bbs_Content_PageChange_Dialog pd = (Bbs_Content_PageChange_Dialog) d;
		assertEquals(a.getString(R.string.main_curr_index_tv) + "1/2",
				((TextView) pd.getCustomView().findViewById(R.id.main_tv_curr_index)).getText().toString());
		EditText et = (EditText) pd.getCustomView().findViewById(R.id.et_index_dialog);
		// 3 is past the last of two pages, so it is refused with a toast and the counter stays at
		// 1/2.
		et.setText("3");
		pd.getCustomView().findViewById(R.id.btn_confirm_dialog).performClick();
		assertEquals(a.getString(R.string.bbs_content_input_tvp), ShadowToast.getTextOfLatestToast());
		assertEquals("1/2", page(a));
		// 0 is below page 1 and is refused as well; only the counter is checked here, not a toast.
		et.setText("0");
		pd.getCustomView().findViewById(R.id.btn_confirm_dialog).performClick();
		assertEquals("1/2", page(a));
		et.setText("2");
		pd.getCustomView().findViewById(R.id.btn_confirm_dialog).performClick();
		assertEquals("2/2", page(a));
		assertEquals("http://bbs.e23.cn/thread-1-2-1.html?wap=1", url(a));
	}

	@Test
	public void replyWhenSignedInCountsOnlyAPostedReply() {
		Activity a = open("4", "7"); // 8 posts: one page
		a.findViewById(R.id.iv_reply_post_detail).performClick();
		// The reply screen is started for a result, so its intent is taken from the for-result
		// queue and later answered with receiveResult.
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Reply_Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("4", next.getStringExtra("tid"));
		shadowOf(a).receiveResult(next, Activity.RESULT_CANCELED, null); // left without posting
		assertEquals("1/1", page(a));
		// RESULT_OK counts one more post: 8 posts become 9, ceil(9 / 8) = 2, so the activity moves
		// to the new last page and anchors its URL at "#postend".
		shadowOf(a).receiveResult(next, Activity.RESULT_OK, new Intent());
		assertEquals("2/2", page(a)); // the 9th post opens page 2
		assertEquals("http://bbs.e23.cn/thread-4-2-1.html?wap=1#postend", url(a));
	}

	@Test
	public void replyWhenSignedOutAsksToSignInFirst() {
		login("", "");
		Activity a = open("4", "1");
		a.findViewById(R.id.iv_reply_post_detail).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Login_Activity.class.getName(), next.getComponent().getClassName());
		// A signed-out reply goes to Login_Activity with the action "huitie" and the tid, and not
		// to Reply_Activity.
		assertEquals("huitie", next.getStringExtra("action"));
		assertEquals("4", next.getStringExtra("tid"));
	}

	@Test
	public void textSizeChoiceIsSavedAndApplied() {
		Activity a = open("1", "9");
		a.findViewById(R.id.iv_tsset_post_detail).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.Large).performClick();
		// The choice is stored as soon as it is tapped, before confirming; confirming then maps
		// "Large" to TextSize.LARGEST and dismisses the dialog.
		assertEquals("Large", a.getSharedPreferences("appset", Context.MODE_PRIVATE).getString("textsize", ""));
		d.findViewById(R.id.tsconfirm).performClick();
		assertEquals(android.webkit.WebSettings.TextSize.LARGEST,
				((WebView) a.findViewById(R.id.id_webview)).getSettings().getTextSize());
		assertFalse(d.isShowing());
	}

	@Test
	public void wechatShareDownloadsTheThumbnailAgainAfterAFailedDownload() throws Exception {
		Activity a = open("1", "9");
		// With the network off, the first thumbnail download fails and shows a toast. Sharing
		// again with the network back on has to download once more, and the progress dialog
		// closing shows that the second download finished.
		Lists.network(false);
		a.findViewById(R.id.iv_share_post_detail).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.weixinlayout).performClick();
		PortalTest.await(() -> a.getString(R.string.common_dlpic_failed_message).equals(ShadowToast.getTextOfLatestToast()));
		Lists.network(true);
		a.findViewById(R.id.iv_share_post_detail).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.weixinlayout).performClick();
		Dialog pd = ShadowDialog.getLatestDialog();
		PortalTest.await(() -> !pd.isShowing()); // downloaded again, then handed to WeChat
	}

	@Test
	public void tencentWeiboShareIsCreditedAsTencentWeibo() throws Exception {
		Activity a = open("1", "9");
		// The expiry is set one hour (3600000 ms) after now, so the share path finds a current
		// token and tries to post instead of asking to sign in.
		a.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("openid", "OPENID1")
				.putString("access_token", "TOKEN1")
				.putString("expires_in", String.valueOf(System.currentTimeMillis() + 3600000)).commit();
		a.findViewById(R.id.iv_share_post_detail).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.txweibolayout).performClick();
		// the stand-in Tencent Weibo can't be reached: the share itself fails
		PortalTest.await(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		// when Tencent Weibo reports the post as sent, the share credit names Tencent Weibo
		Class<?> c = Class.forName(Bbs_Content_Activity.class.getName() + "$TQQApiListener");
		// The listener is a non-public inner class, reached by reflection; its constructor takes
		// the outer activity and a Context, and calling onComplete(null) acts as a successful
		// post.
		Constructor<?> k = c.getDeclaredConstructor(Bbs_Content_Activity.class, Context.class);
		k.setAccessible(true);
		((com.tencent.tauth.IUiListener) k.newInstance(a, a)).onComplete(null);
		// The credit is posted to the server off the main thread, so the test waits for a
		// bbs_jifen row for uid "1" before reading its action name.
		PortalTest.await(() -> !server.store.where("bbs_jifen", "uid", "1").isEmpty());
		Map<String, Object> credit = server.store.where("bbs_jifen", "uid", "1").get(0);
		assertEquals("qqweibo", credit.get("action"));
		PortalTest.await(() -> a.getString(R.string.addweiwangjinbi_tv1).equals(ShadowToast.getTextOfLatestToast()));
	}
}
