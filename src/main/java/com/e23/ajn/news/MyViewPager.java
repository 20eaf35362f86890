/*
 * Adds no behaviour to ViewPager; its two constructors let it be created in code or inflated from
 * XML, and inflation needs the one that takes an AttributeSet.
 */
package com.e23.ajn.news;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The carousel pager inside a news list's header, inflated from the layouts. The list and the
 * header handle the touch hand-over themselves (News_List, F_LeftUrl).
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
