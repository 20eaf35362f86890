/*
 * Outer pager that lets a nested ViewPager take a horizontal drag first. ViewPager calls canScroll
 * on its children before it intercepts a drag, and a true answer leaves the gesture with the
 * child.
 */
package com.e23.ajn.fragment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 外层ViewPager：页面里还有可横滑的ViewPager（如轮播图）时，让内层先接手横向拖动
 */
public class ParentViewpager extends ViewPager {

	public ParentViewpager(Context context) {
		super(context);
	}

	public ParentViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// A drag to the right gives dx > 0, so the inner pager is asked whether it can still
		// scroll toward its start (-dx).
		if (v != this && v instanceof ViewPager) {
			// 内层ViewPager还能朝该方向滑动时，由它处理
			return v.canScrollHorizontally(-dx) || super.canScroll(v, checkV, dx, x, y);
		}
		// Any other kind of child is judged by ViewPager's own test.
		return super.canScroll(v, checkV, dx, x, y);
	}
}
