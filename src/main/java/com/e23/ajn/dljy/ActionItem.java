package com.e23.ajn.dljy;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One row of the title popup menu: an icon and a title.
 */
public class ActionItem {
	public Drawable mDrawable;
	public CharSequence mTitle;

	public ActionItem(Context context, CharSequence title, int drawableId) {
		this.mTitle = title;
		this.mDrawable = context.getResources().getDrawable(drawableId);
	}
}
