/*
 * Tests for TujiPl, the comment list of an article. open() builds the activity for a category and
 * article id, and the tests then wait for the list's first load. Sending a comment reads the
 * signed-in user from the "userinfo" preferences when the send button is clicked. The server
 * stores the comment, increases the article's plsum, and the activity raises the static
 * MyConstants.Config.returnpl and returnplsum fields, which NewsTestSupport.start() resets.
 */
package com.e23.ajn.news;

import static com.e23.ajn.PortalTest.await;
import static com.e23.ajn.news.NewsTestSupport.next;
import static com.e23.ajn.news.NewsTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.pc.UserLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PortalServer;

/** An article's comments: the list, newest first, and writing one. */
@RunWith(RobolectricTestRunner.class)
public class TujiPlTest {

	private PortalServer server;
	private TujiPl a;
	private ListView list;

	@Before
	public void setUp() {
		server = NewsTestSupport.start();
	}

	/**
	 * The activity loads its comments as soon as it is set up, so each test chooses the article
	 * before anything else happens.
	 */
	private void open(String catid, String newsid) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TujiPl.class).putExtra("newsid", newsid)
				.putExtra("catid", catid).putExtra("title", "标题").putExtra("thumb", "");
		a = Robolectric.buildActivity(TujiPl.class, i).setup().get();
		list = (ListView) a.findViewById(R.id.pl_list);
	}

	private String firstContent() {
		View v = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		return ((TextView) v.findViewById(R.id.pl_content)).getText().toString();
	}

	@Test
	public void signedInUserWritesACommentThatComesFirstAndIsCounted() {
		open("200", "8");
		// The visible empty view shows that the load for article 8 has finished with no comments,
		// before a new one is sent.
		await(() -> a.findViewById(R.id.pl_empty).getVisibility() == View.VISIBLE);
		// The sign-in is written after the activity is created, which works because the send
		// button reads these preferences when it is clicked.
		a.getSharedPreferences("userinfo", 0).edit().putString("uid", "8").putString("username", "泉友").commit();
		((EditText) a.findViewById(R.id.pl_et)).setText("夜航值得一坐");
		a.findViewById(R.id.pl_send).performClick();
		await(() -> rows(list) == 1);
		assertEquals("夜航值得一坐", firstContent());
		// The comment's id follows the pattern content_<catid>-<newsid>-<n>, so the first comment
		// on 200/8 is content_200-8-1.
		assertEquals("泉友", server.store.find("news_comments", "commentid", "content_200-8-1").get("username"));
		assertEquals("1", server.store.find("news_articles", "id", "8").get("plsum"));
		assertTrue(MyConstants.Config.returnpl);
		assertEquals(1, MyConstants.Config.returnplsum);
		// These statics live for the whole process, so they are reset here to stop the count
		// leaking into later tests.
		MyConstants.Config.returnpl = false;
		MyConstants.Config.returnplsum = 0;
		assertEquals("", ((EditText) a.findViewById(R.id.pl_et)).getText().toString());
	}

	@Test
	public void signedOutUserIsSentToSignIn_emptyTextIsNotSent() {
		open("11700", "16");
		((EditText) a.findViewById(R.id.pl_et)).setText("路过");
		a.findViewById(R.id.pl_send).performClick();
		// Without a stored uid, a send opens UserLogin instead of posting.
		assertEquals(UserLogin.class.getName(), next(a).getComponent().getClassName());
		a.getSharedPreferences("userinfo", 0).edit().putString("uid", "8").commit();
		((EditText) a.findViewById(R.id.pl_et)).setText("  ");
		a.findViewById(R.id.pl_send).performClick();
		// Runs any posted main-thread work, so a send that was wrongly started would already show
		// up in the store below.
		shadowOf(Looper.getMainLooper()).idle();
		// Text made only of spaces is treated as empty, so no comment is stored and the counter
		// stays at 0.
		assertEquals(0, server.store.where("news_comments", "commentid", "content_11700-16-1").size());
		assertEquals(0, MyConstants.Config.returnplsum);
	}

	@Test
	public void existingCommentsListNewestFirst() {
		open("12", "1");
		await(() -> rows(list) == 2);
		// Article 12/1 has two seeded comments, and the newer one must be in row 0.
		assertEquals("好多年没见这么旺的泉水了。", firstContent());
	}
}
