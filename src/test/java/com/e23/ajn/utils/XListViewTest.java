/*
 * Checks that XListView's pull-to-refresh and footer load-more reach an IXListViewListener, which
 * records "refresh" or "more" in calls. setUp puts the list in an Activity with three rows, then
 * measures and lays it out at 480x800 so touches work on real sizes. drag feeds one gesture, and
 * footer() reads the last adapter row. The tests check the pull distance needed, one call per
 * refresh or load until it is stopped, the enable switches and the footer text.
 */
package com.e23.ajn.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.e23.ajn.R;

/** The lists' pull-to-refresh and load-more reach the screen's IXListViewListener. */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

	private XListView list;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new XListView(activity);
		activity.setContentView(list, new FrameLayout.LayoutParams(480, 800));
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void onLoadMore() {
				calls.add("more");
			}
		});
		// Measured and laid out by hand, so that the list has a size and its rows have positions
		// when the touch events arrive.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/**
	 * One gesture: DOWN, ten MOVEs 10 ms apart in equal steps, then UP at 200 ms. drag(100, 600)
	 * moves 50 px a step; drag(100, 130) moves 3 px a step.
	 */
	private void drag(float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			list.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * i / 10, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** The footer row, as the list's adapter hands it out. */
	private View footer() {
		// The wrapped adapter puts the footer at the last position, count - 1, after the header
		// and the three rows.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private String footerText() {
		return ((TextView) footer().findViewById(R.id.xlistview_footer_hint_textview)).getText().toString();
	}

	@Test
	public void pullDownRefreshesOnceUntilStopped() {
		drag(100, 130); // a short pull springs back
		assertEquals(0, calls.size());
		// A 500 px pull passes the refresh threshold and calls onRefresh once.
		drag(100, 600);
		assertEquals("[refresh]", calls.toString());
		drag(100, 600); // still refreshing: no second call
		assertEquals(1, calls.size());
		// Ends the refresh, so the next long pull may call onRefresh again.
		list.stopRefresh();
		drag(100, 600);
		assertEquals("[refresh, refresh]", calls.toString());

		// Pull-to-refresh turned off: even after stopRefresh, a long pull makes no call.
		list.setPullRefreshEnable(false);
		list.stopRefresh();
		drag(100, 600);
		assertEquals(2, calls.size());
		// header and footer rows carry id -1, which the screens' item clicks skip
		assertEquals(-1, list.getAdapter().getItemId(0));
		assertEquals(-1, list.getAdapter().getItemId(list.getAdapter().getCount() - 1));
	}

	@Test
	public void footerTapLoadsMoreOnlyWhenEnabledAndKeepsTheScreensText() {
		assertEquals(View.GONE, footer().getVisibility()); // off until the screen enables it
		footer().performClick();
		assertEquals(0, calls.size());

		// Enabling load-more shows the footer. The second click comes while still loading, so
		// onLoadMore runs only once.
		list.setPullLoadEnable(true);
		assertEquals(View.VISIBLE, footer().getVisibility());
		footer().performClick();
		footer().performClick(); // already loading
		assertEquals("[more]", calls.toString());
		assertEquals("正在加载…", footerText());

		// The text is set before stopLoadMore, and stopping keeps the screen's text instead of
		// restoring a default.
		list.setFooterText("没有更多了");
		list.stopLoadMore();
		assertEquals("没有更多了", footerText());

		// F_LeftFun / Search: load-more off, then the "all loaded" text stays visible and inert
		list.setPullLoadEnable(false);
		list.setFooterText("已经全部加载");
		assertEquals(View.VISIBLE, footer().getVisibility());
		footer().performClick();
		assertEquals(1, calls.size());
		assertEquals("已经全部加载", footerText());
	}
}
