/*
 * Changes only the two hooks: type "reply" in the forum request and the posts title.
 */
package com.e23.ajn.pc;

import com.e23.ajn.R;

/**
 * 用户在论坛的回帖（extra uid，可带 uname）；列表与打开方式同 My_Threads。
 */
public class My_Posts extends My_Threads {

	@Override
	protected String gettype() {
		return "reply";
	}

	@Override
	protected int gettitle() {
		return R.string.pc_posts_title;
	}
}
