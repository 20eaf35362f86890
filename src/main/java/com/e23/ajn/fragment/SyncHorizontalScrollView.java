/*
 * Keeps two arrow images in step with the scroll position of a tab strip. setSomeParam must first
 * receive the strip's content view and both arrows; until then showAndHideArrow returns at once.
 * The arrows are re-evaluated after every scroll change and every layout pass.
 */
package com.e23.ajn.fragment;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * 版块标签栏：标签超出屏幕时，按滚动位置显示左右箭头
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {

	private View view;
	private ImageView leftImage;
	private ImageView rightImage;
	/**
	 * Screen width in pixels, used as the visible width until this view has been measured.
	 */
	private int windowWitdh = 0;
	private Activity mContext;

	public SyncHorizontalScrollView(Context context) {
		super(context);
	}

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSomeParam(View view, ImageView leftImage, ImageView rightImage, Activity context) {
		this.mContext = context;
		this.view = view;
		this.leftImage = leftImage;
		this.rightImage = rightImage;
		DisplayMetrics dm = new DisplayMetrics();
		this.mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowWitdh = dm.widthPixels;
	}

	/** 根据当前滚动位置显示或隐藏左右箭头 */
	public void showAndHideArrow() {
		if (view == null || leftImage == null || rightImage == null) {
			return;
		}
		int width = getWidth() > 0 ? getWidth() : windowWitdh;
		// Content no wider than the visible area cannot scroll, so both arrows hide.
		if (view.getWidth() <= width) {
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
			return;
		}
		int x = getScrollX();
		leftImage.setVisibility(x > 0 ? View.VISIBLE : View.GONE);
		// Example with a visible width of 720 and content 1000 wide: at x = 0 only the right arrow
		// shows, and at x = 280 the sum 280 + 720 = 1000 is not less than 1000, so only the left
		// arrow shows.
		rightImage.setVisibility(x + width < view.getWidth() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		showAndHideArrow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		showAndHideArrow();
	}
}
