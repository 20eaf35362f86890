/*
 * Exercises the question bank screens against the test server: the chapter list, a chapter's
 * question pager and the favourites and wrong-answer lists. All per-user state lives in the
 * "userinfo" preferences, under the keys "faverids", "errorids" and "chapposs" followed by the
 * channel id. Most tests clear those preferences first, so favourites, wrong answers or saved
 * positions from another test cannot leak in. Loading is asynchronous, so each test awaits an
 * adapter, a page or an overlay before reading it. The page helper finds a pager page's fragment
 * by its tag, so answers on a given page can be ticked and read.
 */
package com.e23.ajn.dljy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.e23.ajn.PortalTest;
import com.e23.ajn.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The question bank: a channel's chapters, answering a chapter's questions, the favourites and the wrong-answer book. */
@RunWith(RobolectricTestRunner.class)
public class DljyTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Makes sure the test server is running; its return value is not needed here.
		PortalTest.server();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	/**
	 * Extras come as alternating key, value pairs, so ("act", "err", "channelid", "1") puts two
	 * string extras on an explicit intent.
	 */
	private static Intent intent(Class<?> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return i;
	}

	/** The root view of the pager's page pos (FragmentPagerAdapter tags its fragments by pager id and position). */
	private static View page(FragmentActivity a, ViewPager vp, int pos) {
		// A fragment exists only once the pager has instantiated that position, which is why
		// callers wait on the pager before reading a page.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + vp.getId() + ":" + pos);
		return f.getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void chaptersShowGroupedAndOpenTheQuestionsOrTheReviewLists() throws Exception {
		Chapter_Activity a = Robolectric.buildActivity(Chapter_Activity.class,
				intent(Chapter_Activity.class, "channelid", "1", "channelname", "党风廉政知识")).setup().get();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.list);
		// The adapter is set only after the chapter list has arrived from the server.
		PortalTest.await(() -> list.getExpandableListAdapter() != null);
		assertEquals("党风廉政知识", text(a.getWindow().getDecorView(), R.id.categaryname));
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertTrue(list.isGroupExpanded(1));
		TextView child = (TextView) list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.child_name);
		assertEquals("第二章 纪律处分条例", child.getText().toString());

		// flat rows: group 0, its chapters 1 and 2
		list.performItemClick(null, 2, 0);
		// The tapped chapter starts Question_Activity with its id and name, plus the channel id
		// passed through from this screen.
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Question_Activity.class.getName(), started.getComponent().getClassName());
		assertEquals("2", started.getStringExtra("chapterid"));
		assertEquals("第二章 纪律处分条例", started.getStringExtra("chaptername"));
		assertEquals("1", started.getStringExtra("channelid"));

		// the title menu: 0 favourites, 1 wrong answers
		a.findViewById(R.id.menu).performClick();
		// titlePopup is a private field, read by reflection to reach the popup's list.
		Field f = Chapter_Activity.class.getDeclaredField("titlePopup");
		f.setAccessible(true);
		TitlePopup popup = (TitlePopup) f.get(a);
		assertTrue(popup.isShowing());
		((ListView) popup.getContentView().findViewById(R.id.title_list)).performItemClick(null, 1, 1);
		started = shadowOf(a).getNextStartedActivity();
		assertEquals(MyQuestion_Activity.class.getName(), started.getComponent().getClassName());
		// Row 1 of the menu opens the review screen with act "err", alongside the channel id.
		assertEquals("err", started.getStringExtra("act"));
		assertEquals("1", started.getStringExtra("channelid"));
	}

	@Test
	public void answeringJudgesEachKindKeepsEveryWrongAnswerAndFavouritesTheFirstQuestion() {
		// Cleared so that no resume dialog appears and no favourites or wrong answers exist yet.
		prefs.edit().clear().commit();
		Question_Activity a = Robolectric.buildActivity(Question_Activity.class, intent(Question_Activity.class,
				"channelid", "1", "channelname", "党风廉政知识", "chapterid", "1", "chaptername", "第一章 廉政准则")).setup().get();
		ViewPager vp = (ViewPager) a.findViewById(R.id.viewpager);
		PortalTest.await(() -> vp.getAdapter() != null && vp.getChildCount() > 0);
		assertEquals("1/5", text(vp.getRootView(), R.id.progress));

		// page 0, single choice (A): B is wrong and shows the answer
		View p0 = page(a, vp, 0);
		assertEquals("党员领导干部应当带头践行的是？", text(p0, R.id.qtitle));
		((RadioButton) p0.findViewById(R.id.ab)).setChecked(true);
		assertEquals("错误！", text(p0, R.id.result));
		assertEquals(View.VISIBLE, p0.findViewById(R.id.ca).getVisibility());
		assertEquals("正确答案：A", text(p0, R.id.ca));

		// the favourite button works on the first question
		TextView faverate = (TextView) a.findViewById(R.id.faverate);
		// Favouriting writes the current question's id as a one-entry JSON list under "faverids1",
		// and the button switches to the cancel label.
		faverate.performClick();
		assertEquals("取消收藏", faverate.getText().toString());
		assertEquals("[{\"id\":\"1\"}]", prefs.getString("faverids1", ""));

		// page 1, multiple choice (AD): ticked in any order, joined A to D
		a.findViewById(R.id.next).performClick();
		PortalTest.await(() -> vp.getCurrentItem() == 1);
		assertEquals("2/5", text(vp.getRootView(), R.id.progress));
		// The label follows the current page, so on question 2, which is not a favourite, it reads
		// "收藏此题" again.
		assertEquals("收藏此题", faverate.getText().toString());
		View p1 = page(a, vp, 1);
		((CheckBox) p1.findViewById(R.id.ad)).setChecked(true);
		p1.findViewById(R.id.confim).performClick();
		assertEquals("错误！", text(p1, R.id.result));
		((CheckBox) p1.findViewById(R.id.aa)).setChecked(true);
		p1.findViewById(R.id.confim).performClick();
		assertEquals("正确！", text(p1, R.id.result));

		// page 2, true/false (B)
		a.findViewById(R.id.next).performClick();
		PortalTest.await(() -> vp.getCurrentItem() == 2 && page(a, vp, 2) != null);
		View p2 = page(a, vp, 2);
		((RadioButton) p2.findViewById(R.id.aa)).setChecked(true);
		assertEquals("错误！", text(p2, R.id.result));

		// pages built side by side each keep the other pages' wrong answers
		assertEquals(Arrays.asList("1", "2", "3"), ids(prefs.getString("errorids1", "")));
		// the position is kept for resuming
		assertEquals("[{\"chapid\":\"1\",\"pos\":\"2\"}]", prefs.getString("chapposs1", ""));
	}

	@Test
	public void reopeningAChapterOffersToResumeAndTheAnswerButtonRevealsIt() {
		// A saved position of 3 for chapter 1 makes the activity offer to resume, and the message
		// shows 3 + 1 = question 4.
		prefs.edit().clear().putString("chapposs1", "[{\"chapid\":\"1\",\"pos\":\"3\"}]").commit();
		Question_Activity a = Robolectric.buildActivity(Question_Activity.class, intent(Question_Activity.class,
				"channelid", "1", "channelname", "x", "chapterid", "1", "chaptername", "y")).setup().get();
		ViewPager vp = (ViewPager) a.findViewById(R.id.viewpager);
		PortalTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您上次答到了第4题，是否继续？", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting moves the pager to item 3, so the progress reads 4/5.
		PortalTest.await(() -> vp.getCurrentItem() == 3 && page(a, vp, 3) != null);
		assertEquals("4/5", text(vp.getRootView(), R.id.progress));
		View p3 = page(a, vp, 3);
		assertEquals(View.GONE, p3.findViewById(R.id.ca).getVisibility());
		// The answer button reveals the current page's correct answer without judging anything.
		a.findViewById(R.id.answer).performClick();
		assertEquals(View.VISIBLE, p3.findViewById(R.id.ca).getVisibility());
		assertEquals("正确答案：C", text(p3, R.id.ca));
	}

	@Test
	public void reviewListsLoadTheChannelsQuestionsAndARightAnswerLeavesTheWrongAnswerBook() {
		// channel 2's questions, asked for with channel 2
		prefs.edit().clear().putString("faverids2", "[{\"id\":\"10\"},{\"id\":\"9\"}]")
				.putString("errorids2", "[{\"id\":\"11\"},{\"id\":\"9\"}]").commit();
		MyQuestion_Activity fav = Robolectric.buildActivity(MyQuestion_Activity.class, intent(MyQuestion_Activity.class,
				"act", "fav", "channelid", "2", "channelname", "法律法规常识")).setup().get();
		ViewPager fvp = (ViewPager) fav.findViewById(R.id.vp);
		PortalTest.await(() -> fvp.getAdapter() != null && fvp.getChildCount() > 0);
		assertEquals("收藏夹", text(fvp.getRootView(), R.id.question_position));
		// Two favourites give "1/2", the first page is question 10, and the button starts on the
		// cancel label because every question in this list is a favourite.
		assertEquals("1/2", text(fvp.getRootView(), R.id.progress));
		assertEquals("全国人民代表大会是最高国家权力机关。", text(page(fav, fvp, 0), R.id.qtitle));
		assertEquals("取消收藏", text(fvp.getRootView(), R.id.faverate));
		// Un-favouriting question 10 removes only its entry and leaves 9.
		fav.findViewById(R.id.faverate).performClick();
		assertEquals("[{\"id\":\"9\"}]", prefs.getString("faverids2", ""));

		MyQuestion_Activity err = Robolectric.buildActivity(MyQuestion_Activity.class, intent(MyQuestion_Activity.class,
				"act", "err", "channelid", "2", "channelname", "法律法规常识")).setup().get();
		ViewPager evp = (ViewPager) err.findViewById(R.id.vp);
		// More than one child is awaited so that both pages exist before either is answered.
		PortalTest.await(() -> evp.getAdapter() != null && evp.getChildCount() > 1);
		View q11 = page(err, evp, 0);
		View q9 = page(err, evp, 1);
		assertEquals("完全民事行为能力人的年龄为：", text(q11, R.id.qtitle));
		((RadioButton) q11.findViewById(R.id.ac)).setChecked(true);
		assertEquals("正确！", text(q11, R.id.result));
		((RadioButton) q9.findViewById(R.id.aa)).setChecked(true);
		// both right answers leave the book, though both pages were built before either answer
		assertEquals("[]", prefs.getString("errorids2", ""));
	}

	@Test
	public void emptyListsLeaveTheFavouriteAndAnswerButtonsIdle() {
		// Cleared so the favourites list is empty; tapping favourite and answer must then do
		// nothing, and no "faverids2" key may be created.
		prefs.edit().clear().commit();
		MyQuestion_Activity fav = Robolectric.buildActivity(MyQuestion_Activity.class, intent(MyQuestion_Activity.class,
				"act", "fav", "channelid", "2", "channelname", "法律法规常识")).setup().get();
		PortalTest.await(() -> fav.findViewById(R.id.refreshing).getVisibility() == View.GONE);
		fav.findViewById(R.id.faverate).performClick();
		fav.findViewById(R.id.answer).performClick();
		assertEquals(null, prefs.getString("faverids2", null));

		Question_Activity chapter = Robolectric.buildActivity(Question_Activity.class, intent(Question_Activity.class,
				"channelid", "2", "channelname", "x", "chapterid", "999", "chaptername", "y")).setup().get();
		PortalTest.await(() -> chapter.findViewById(R.id.wait).getVisibility() == View.GONE);
		chapter.findViewById(R.id.answer).performClick();
		chapter.findViewById(R.id.faverate).performClick();
		assertEquals(null, prefs.getString("faverids2", null));
	}

	/** The ids of a stored [{"id":..}] list. */
	private static List<String> ids(String json) {
		List<String> out = new ArrayList<>();
		for (Model_Id m : JsonUtils_Dljy.parseJsonId(json)) {
			out.add(m.getId());
		}
		return out;
	}
}
