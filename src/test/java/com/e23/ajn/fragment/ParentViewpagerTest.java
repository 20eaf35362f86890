/*
 * Puts a two-page inner ViewPager in a bare activity, sizes it to 300 by 100, and asks
 * ParentViewpager.canScroll whether the inner pager will take a horizontal drag.
 */
package com.e23.ajn.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The forum's outer pager leaves a horizontal drag to an inner pager (a carousel) while that one can still move. */
@RunWith(RobolectricTestRunner.class)
public class ParentViewpagerTest {

	@Test
	public void innerPagerTakesTheDragUntilItsLastPage() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ParentViewpager outer = new ParentViewpager(a);
		ViewPager inner = new ViewPager(a);
		inner.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View v, Object o) {
				return v == o;
			}

			@Override
			public Object instantiateItem(ViewGroup c, int i) {
				TextView t = new TextView(c.getContext());
				c.addView(t);
				return t;
			}
		});
		a.setContentView(inner);
		// Until it is measured and laid out, the inner pager has no size and cannot contain the
		// touch point (10, 10) used below.
		inner.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		inner.layout(0, 0, 300, 100);
		// canScroll takes the view, whether to check that view itself, dx, and the touch x and y;
		// a negative dx is a leftward drag, which the inner pager takes while it has a next page.
		assertTrue(outer.canScroll(inner, true, -20, 10, 10)); // drag left: the carousel's next page
		assertFalse(outer.canScroll(inner, true, 20, 10, 10)); // drag right on its first page: the outer pager's
		inner.setCurrentItem(1, false);
		// On its last page the inner pager can go no further left, so the drag falls to the outer
		// pager.
		assertFalse(outer.canScroll(inner, true, -20, 10, 10));
	}
}
