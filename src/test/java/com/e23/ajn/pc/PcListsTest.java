/*
 * Drives the personal-centre list screens under Robolectric against the PortalServer from
 * PortalTest, and reads its store to check what the screens mark and send. setUp signs user 1 in
 * through the "userinfo" preferences and sets up the image loader that the list rows need. Each
 * test starts a screen with a "uid" extra and waits with PortalTest.await until the adapter holds
 * the expected rows. It then taps rows or the load-more footer and checks either the next started
 * intent or the server's rows. The helpers rows, tap, row and footer leave out header and footer
 * views, so tests can count in data-row indexes. seed and offline build the paging and
 * failed-network cases.
 */
package com.e23.ajn.pc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashMap;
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
import android.widget.TextView;
import android.widget.ListView;

import com.e23.ajn.MyConstants;
import com.e23.ajn.PortalTest;
import com.e23.ajn.R;
import com.e23.ajn.bbs.Bbs_Content_Activity;
import com.e23.ajn.news.News_Content_Activity;
import com.e23.ajn.news.Outurl_Activity;
import com.e23.ajn.pc.sixin.MySixin;
import com.e23.ajn.pc.sixin.Sixin;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import server.PortalServer;

/** The personal centre's lists: comments to me, private messages and a chat, threads, replies, favourites, forum messages. */
@RunWith(RobolectricTestRunner.class)
public class PcListsTest {

	/**
	 * Assigned again in every setUp; the tests read and change the tables of its store directly.
	 */
	private PortalServer server;

	@Before
	public void setUp() {
		server = PortalTest.server();
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the signed-in uid is stored before any activity is
		// built.
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", "1").commit();
		// The ImageLoader singleton lives for the whole process, so it is configured only the
		// first time a test needs it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
	}

	private static int rows(ListView lv) {
		// The adapter's count includes the list's header and footer views. With one header, three
		// data rows and one footer it is 5, which gives 3. A null adapter counts as 0, so await
		// polls can start before the first load.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Taps data row i as a user would, through the list's click listener. */
	private static void tap(ListView lv, int i) {
		// Shifts the data index past the header views. performItemClick calls the list's
		// OnItemClickListener with a null view.
		int pos = i + lv.getHeaderViewsCount();
		lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
	}

	private int unread(String table, String owner, String uid) {
		int n = 0;
		// Counts the table's rows whose owner column equals uid and whose "readed" is "0"; any
		// other value counts as read.
		for (Map<String, Object> r : server.store.where(table, owner, uid)) {
			n += "0".equals(r.get("readed")) ? 1 : 0;
		}
		return n;
	}

	private static <T extends Activity> T start(Class<T> c, String uid) {
		// setup() runs create, start and resume, so the screen has begun its first load when it is
		// returned. The "uid" extra chooses whose list it shows.
		return Robolectric.buildActivity(c, new Intent().putExtra("uid", uid)).setup().get();
	}

	@Test
	public void commentsToMeAreMarkedReadAndLowerTheUnreadCount() {
		// Config.mypltome is a static counter. Setting it from the store's real unread count lets
		// the test watch the screen bring it down to 0.
		MyConstants.Config.mypltome = unread("pltome", "touid", "1");
		Pltome a = start(Pltome.class, "1");
		ListView lv = (ListView) a.findViewById(R.id.post_content);
		PortalTest.await(() -> rows(lv) == 3);
		PortalTest.await(() -> MyConstants.Config.mypltome == 0);
		assertEquals(0, unread("pltome", "touid", "1"));
		// User 2's unread comment stays unread, which shows that marking touches only the
		// signed-in user's rows.
		assertEquals(1, unread("pltome", "touid", "2"));

		// newest first: row 1 is the comment on news 102 of category 12
		lv.getAdapter().getView(1 + lv.getHeaderViewsCount(), null, lv).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(News_Content_Activity.class.getName(), open.getComponent().getClassName());
		assertEquals("102", open.getStringExtra("newsid"));
		assertEquals("12", open.getStringExtra("catid"));
	}

	@Test
	public void commentsToMeLoadTheMissedPageAfterAFailedLoadMore() throws Exception {
		// 23 rows give a first page of 20 and a second page of 3.
		seed("pltome", "9050", 23);
		Pltome a = start(Pltome.class, "9050");
		ListView lv = (ListView) a.findViewById(R.id.post_content);
		PortalTest.await(() -> rows(lv) == 20);
		View footer = footer(lv);
		// With the network down, a footer click fails and the screen shows the networkerr toast;
		// offline waits for that toast before the network comes back.
		offline(footer::performClick, a.getString(R.string.networkerr));
		// The retry must ask for the same second page. If the failed request had moved the page
		// counter on, the next request would skip rows 21 to 23 and the count would never reach
		// 23.
		footer.performClick();
		PortalTest.await(() -> rows(lv) == 23);
	}

	@Test
	public void inboxMarksReadAndOpensAChatWhereAMessageIsSent() {
		MyConstants.Config.mymessage = unread("messages", "touid", "1");
		MySixin inbox = start(MySixin.class, "1");
		ListView lv = (ListView) inbox.findViewById(R.id.list_view);
		// Counts every message sent to user 1, read or not, because the inbox shows both.
		int mine = server.store.where("messages", "touid", "1").size();
		PortalTest.await(() -> rows(lv) == mine);
		PortalTest.await(() -> MyConstants.Config.mymessage == 0);
		assertEquals(0, unread("messages", "touid", "1"));

		tap(lv, 0); // newest: from 趵突泉边 (uid 3)
		Intent open = shadowOf(inbox).getNextStartedActivity();
		assertEquals(Sixin.class.getName(), open.getComponent().getClassName());
		assertEquals("3", open.getStringExtra("uid"));

		Sixin chat = Robolectric.buildActivity(Sixin.class, open).setup().get();
		ListView talk = (ListView) chat.findViewById(R.id.sixin_list);
		// The chat opens showing the one message already exchanged with uid 3.
		PortalTest.await(() -> talk.getCount() == 1);
		chat.findViewById(R.id.sixin_send).performClick();
		// A send with an empty box only shows this toast; nothing reaches the server and the chat
		// still holds one message.
		assertEquals(chat.getString(R.string.pc_sixin_empty), ShadowToast.getTextOfLatestToast());
		((EditText) chat.findViewById(R.id.sixin_content)).setText("在泉城路北边");
		chat.findViewById(R.id.sixin_send).performClick();
		PortalTest.await(() -> talk.getCount() == 2);
		List<Map<String, Object>> all = server.store.table("messages");
		// The store appends rows, so the message just sent is the last row of the table.
		Map<String, Object> sent = all.get(all.size() - 1);
		assertEquals("1", sent.get("fromuid"));
		assertEquals("3", sent.get("touid"));
		assertEquals("在泉城路北边", sent.get("content"));
		// After a successful send the input box is cleared.
		assertEquals("", ((EditText) chat.findViewById(R.id.sixin_content)).getText().toString());
	}

	@Test
	public void threadsAndRepliesOfAUserOpenTheThread() {
		My_Threads t = start(My_Threads.class, "1");
		ListView lv = (ListView) t.findViewById(R.id.list_view);
		// User 1 has two threads, and the newest, row 0, is thread 61.
		PortalTest.await(() -> rows(lv) == 2);
		tap(lv, 0);
		Intent open = shadowOf(t).getNextStartedActivity();
		assertEquals(Bbs_Content_Activity.class.getName(), open.getComponent().getClassName());
		assertEquals("61", open.getStringExtra("tid"));

		My_Posts p = start(My_Posts.class, "1");
		ListView plv = (ListView) p.findViewById(R.id.list_view);
		// The replies screen loads the single reply of user 1.
		PortalTest.await(() -> rows(plv) == 1);

	}

	@Test
	public void favouritesOpenTheArticleOrThePage() {
		// This screen is started with a "uname" extra as well as the "uid".
		My_Cell c = Robolectric.buildActivity(My_Cell.class, new Intent().putExtra("uid", "1").putExtra("uname", "泉城小李")).setup().get();
		ListView lv = (ListView) c.findViewById(R.id.list_view);
		int mine = server.store.where("favorites", "uid", "1").size();
		PortalTest.await(() -> rows(lv) == mine);
		// Rows are found by title rather than by a fixed index, so the test does not depend on the
		// order in which the server returns favourites.
		tap(lv, row(lv, "泉城广场周末将举办市民文化节"));
		Intent news = shadowOf(c).getNextStartedActivity();
		assertEquals(News_Content_Activity.class.getName(), news.getComponent().getClassName());
		assertEquals("101", news.getStringExtra("newsid"));
		// A favourite that holds a page address opens Outurl_Activity with that address in the
		// "url" extra, not the news page.
		tap(lv, row(lv, "冬季惠民游园活动报名"));
		Intent page = shadowOf(c).getNextStartedActivity();
		assertEquals(Outurl_Activity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://portal.example/huodong/2026.html", page.getStringExtra("url"));
	}

	/** The data row showing that title. */
	private static int row(ListView lv, String title) {
		for (int i = 0; i < rows(lv); i++) {
			// Items are matched on their String.valueOf form, whatever type the adapter returns.
			if (String.valueOf(lv.getAdapter().getItem(i + lv.getHeaderViewsCount())).contains(title)) {
				return i;
			}
		}
		// Fails the test and names the missing title.
		throw new AssertionError("no row " + title);
	}

	@Test
	public void forumMessagesOfAUserPageToTheEnd() {
		My_Pm pm = start(My_Pm.class, "1");
		ListView pmlv = (ListView) pm.findViewById(R.id.list_view);
		PortalTest.await(() -> rows(pmlv) == 2);
		// The last adapter position is the load-more footer view.
		View footer = pmlv.getAdapter().getView(pmlv.getAdapter().getCount() - 1, null, pmlv);
		TextView hint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		assertEquals("加载更多", hint.getText().toString()); // idle: a load-more prompt
		// a load-more past the last page says so
		footer.performClick();
		// User 1's two messages fit on one page, so asking for more gives the loadmorequanbudao
		// text in the same footer hint view.
		PortalTest.await(() -> hint.getText().toString().equals(pm.getString(R.string.loadmorequanbudao)));
	}

	@Test
	public void forumMessagesLoadTheMissedPageAfterAFailedLoadMore() throws Exception {
		// 12 rows give a first page of 10 and a second page of 2.
		seed("pms", "9055", 12);
		My_Pm pm = start(My_Pm.class, "9055");
		ListView lv = (ListView) pm.findViewById(R.id.list_view);
		PortalTest.await(() -> rows(lv) == 10);
		View footer = footer(lv);
		offline(footer::performClick, pm.getString(R.string.Network_Error));
		footer.performClick();
		PortalTest.await(() -> rows(lv) == 12);
	}

	private static View footer(ListView lv) {
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	/** n read rows of a list table (pltome: comments, pms: forum messages) for the user touid. */
	private void seed(String table, String touid, int n) {
		// Each row carries the columns that both the comments screen and the forum-messages screen
		// read, so one seed serves both tables. "readed" is "1", so seeded rows leave the unread
		// counters alone.
		for (int i = 1; i <= n; i++) {
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("touid", touid);
			r.put("readed", "1");
			r.put("username", "网友" + i);
			r.put("content", "评论" + i);
			r.put("title", "泉城新闻" + i);
			r.put("creat_at", "2026-12-10 09:20");
			r.put("replysum", "0");
			r.put("zan", "0");
			r.put("thumb", "");
			r.put("commentid", "content_12-101-1");
			r.put("newstype", "news");
			r.put("msgfrom", "网友" + i);
			r.put("datetime", "2026-12-10 09:20");
			r.put("subject", "消息" + i);
			server.store.insert(table, r);
		}
	}

	/** Does what with the network down (PortalTest.offline) until the app's toast says so. */
	private static void offline(Runnable what, String toast) {
		// The await runs inside the offline block, so the failure toast has appeared before the
		// network comes back.
		PortalTest.offline(() -> {
			what.run();
			PortalTest.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		});
	}
}
