/*
 * Drives the new-thread and reply screens through their views under Robolectric. Each test then
 * checks what the server's store holds and which toast, finish state and result code the screen
 * ended with. setUp writes uid and username into the "userinfo" preferences, so both screens see a
 * signed-in user, and the stored thread and reply are expected to carry that username as author.
 * Outcomes that need the server are awaited with PortalTest.await. Local validation results are
 * asserted straight after the click, since no request is involved.
 */
package com.e23.ajn.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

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
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.utils.Util;

import server.PortalServer;

/** Posting a new thread (FatieActivity) and replying (Reply_Activity) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ForumPostingTest {

	/**
	 * Server the screens post to; its store is read to check what was saved.
	 */
	private PortalServer server;

	@Before
	public void setUp() {
		server = PortalTest.server();
		// Signs in as uid 1 before every test; commit() writes synchronously, so the values are in
		// place before any activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putString("uid", "1").putString("username", "泉城老李").commit();
	}

	@Test
	public void newThreadIsStoredInItsForumAndClosesThePage() {
		// The fid extra picks the forum the thread goes into; the fid assertion below checks it
		// reaches the stored thread unchanged.
		Activity a = Robolectric.buildActivity(FatieActivity.class, new Intent().putExtra("fid", "4")).setup().get();
		((EditText) a.findViewById(R.id.fatie_subject)).setText("厨房改造求推荐");
		((EditText) a.findViewById(R.id.fatie_message)).setText("十平米厨房，想做U型橱柜");
		a.findViewById(R.id.fatie_send).performClick();
		// The page finishing is the sign of a successful answer; only then is the store read.
		PortalTest.await(a::isFinishing);
		// Looked up by subject, so a size of exactly one shows the click stored no duplicate.
		List<Map<String, Object>> threads = server.store.where("bbs_threads", "subject", "厨房改造求推荐");
		assertEquals(1, threads.size());
		assertEquals("4", threads.get(0).get("fid"));
		assertEquals("泉城老李", threads.get(0).get("author"));
		// The tid is read back from the stored thread to find its post, because the message body
		// is kept in bbs_posts, apart from the subject.
		String tid = String.valueOf(threads.get(0).get("tid"));
		assertEquals("十平米厨房，想做U型橱柜", server.store.where("bbs_posts", "tid", tid).get(0).get("message"));
		assertEquals(a.getString(R.string.fatie_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptySubjectSendsNothing_unknownForumIsRefusedByTheServer() {
		// Row count taken before either attempt and compared at the end, showing neither stored a
		// thread.
		int before = server.store.table("bbs_threads").size();
		Activity a = Robolectric.buildActivity(FatieActivity.class, new Intent().putExtra("fid", "4")).setup().get();
		((EditText) a.findViewById(R.id.fatie_message)).setText("只有内容");
		a.findViewById(R.id.fatie_send).performClick();
		// Asserted at once, with no wait: an empty subject is refused before any request is sent.
		assertEquals(a.getString(R.string.fatie_empty), ShadowToast.getTextOfLatestToast());

		// Forum 999 is not seeded, so this request does go out, and the server's refusal text
		// comes back as the toast awaited below.
		Activity b = Robolectric.buildActivity(FatieActivity.class, new Intent().putExtra("fid", "999")).setup().get();
		((EditText) b.findViewById(R.id.fatie_subject)).setText("标题");
		((EditText) b.findViewById(R.id.fatie_message)).setText("内容");
		b.findViewById(R.id.fatie_send).performClick();
		PortalTest.await(() -> "版块不存在".equals(ShadowToast.getTextOfLatestToast()));
		// Neither page closes on failure, so the user can correct the input and send again.
		assertTrue(!a.isFinishing() && !b.isFinishing());
		assertEquals(before, server.store.table("bbs_threads").size());
	}

	@Test
	public void replyWithASmileyIsStoredAndEndsWithOk() {
		Activity a = Robolectric.buildActivity(Reply_Activity.class, new Intent().putExtra("tid", "6")).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.reply_smileygrid);
		// The smiley grid starts hidden; the smiley button makes it visible.
		assertEquals(View.GONE, grid.getVisibility());
		a.findViewById(R.id.reply_smiley).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		EditText msg = (EditText) a.findViewById(R.id.reply_message);
		msg.setText("水电改了两万");
		// The smiley is inserted at the cursor, so the cursor is moved to the end; the assertion
		// below expects the code after the text.
		msg.setSelection(msg.length());
		// The cell is built from the grid's adapter at position 2, the same position clicked, so
		// the image it shows can be compared with what filterEm turns the code into.
		View cell = grid.getAdapter().getView(2, null, grid);
		grid.performItemClick(cell, 2, 0);
		String code = Util.smileyCode(2);
		assertEquals("水电改了两万" + code, msg.getText().toString());
		// the code turns back into the very image the grid showed
		int shown = shadowOf(((ImageView) cell.findViewById(R.id.gridItem)).getDrawable()).getCreatedFromResId();
		assertEquals("<img src=\"" + shown + "\">", Util.filterEm(code));
		a.findViewById(R.id.reply_send).performClick();
		PortalTest.await(a::isFinishing);
		List<Map<String, Object>> posts = server.store.where("bbs_posts", "tid", "6");
		assertEquals("水电改了两万" + code, posts.get(posts.size() - 1).get("message"));
		assertEquals("泉城老李", posts.get(posts.size() - 1).get("author"));
		// RESULT_OK tells the caller that a reply was posted.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void replyLeftWithoutPostingIsNotOk_emptyReplySendsNothing() {
		int before = server.store.table("bbs_posts").size();
		Activity a = Robolectric.buildActivity(Reply_Activity.class, new Intent().putExtra("tid", "6")).setup().get();
		// An empty reply is refused locally with the too-short toast. Back then closes the page
		// with RESULT_CANCELED, and the unchanged post count shows nothing was sent.
		a.findViewById(R.id.reply_send).performClick();
		assertEquals(a.getString(R.string.common_tooshort_content), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.reply_back).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals(before, server.store.table("bbs_posts").size());
	}
}
