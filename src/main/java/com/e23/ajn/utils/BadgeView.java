/*
 * Draws this TextView onto another view's ViewOverlay rather than adding it to a parent: the inner
 * Drawable calls this view's draw at the bounds that place computes. show attaches that drawable
 * once and hide detaches it. Every setter that changes size, colour or position calls place, as
 * does the target's layout listener, so a resize moves the badge with it.
 */
package com.e23.ajn.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 贴在另一个 View 角上的小圆角数字（未读数、顶踩数）。徽标画在目标 View 的覆盖层（overlay）上，
 * 不改动目标所在的布局；起初隐藏，show() 才显示，文字或目标尺寸变了会重新摆放。
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

	private final View target;
	private int badgePosition = POSITION_TOP_RIGHT;
	private int badgeMarginH;
	private int badgeMarginV;
	private int badgeColor = DEFAULT_BADGE_COLOR;
	/**
	 * True while overlay is attached to the target; it stops the drawable being added twice and
	 * lets place skip work while the badge is hidden.
	 */
	private boolean shown;

	/** 在目标的覆盖层里画出本徽标。 */
	private final Drawable overlay = new Drawable() {
		@Override
		public void draw(Canvas canvas) {
			int save = canvas.save();
			// The bounds hold the badge's position inside the target, so the canvas is shifted
			// there before the TextView draws itself from its own origin.
			canvas.translate(getBounds().left, getBounds().top);
			BadgeView.this.draw(canvas);
			canvas.restoreToCount(save);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	};

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		// never in a parent, but TextView reads its layout params when the text changes
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		int padH = dip(5);
		int padV = dip(1);
		setPadding(padH, padV, padH, padV);
		badgeMarginH = dip(5);
		badgeMarginV = badgeMarginH;
		applyBackground();
		setVisibility(View.GONE);
		// The listener is never removed, so it lives as long as the target; while the badge is
		// hidden, place returns at once.
		target.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				place();
			}
		});
	}

	public void show() {
		setVisibility(View.VISIBLE);
		if (!shown) {
			shown = true;
			target.getOverlay().add(overlay);
		}
		place();
	}

	public void hide() {
		setVisibility(View.GONE);
		if (shown) {
			shown = false;
			target.getOverlay().remove(overlay);
			// Invalidating clears the last drawn badge from the target's surface.
			target.invalidate();
		}
	}

	public void setBadgePosition(int layoutPosition) {
		this.badgePosition = layoutPosition;
		place();
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		// These margins are raw pixels, unlike the default of dip(5).
		this.badgeMarginH = horizontal;
		this.badgeMarginV = vertical;
		place();
	}

	public void setBadgeBackgroundColor(int badgeColor) {
		this.badgeColor = badgeColor;
		applyBackground();
		place();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		place();
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		place();
	}

	private void applyBackground() {
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(badgeColor);
		bg.setCornerRadius(dip(8));
		setBackgroundDrawable(bg);
	}

	/** 按位置和边距把徽标摆到目标的一角（或正中）。 */
	private void place() {
		// TextView 的构造过程中也会调 setText，那时 target 还没有赋值
		if (target == null || !shown) {
			return;
		}
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// Measuring with UNSPECIFIED gives the text's natural size with padding, and layout(0, 0,
		// w, h) below gives the view that size, since no parent lays it out.
		measure(spec, spec);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int tw = target.getWidth();
		int th = target.getHeight();
		int x;
		int y;
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			x = badgeMarginH;
			y = badgeMarginV;
			break;
		case POSITION_BOTTOM_LEFT:
			x = badgeMarginH;
			y = th - h - badgeMarginV;
			break;
		case POSITION_BOTTOM_RIGHT:
			x = tw - w - badgeMarginH;
			y = th - h - badgeMarginV;
			break;
		case POSITION_CENTER:
			x = (tw - w) / 2;
			y = (th - h) / 2;
			break;
		// Top-right is the default, and any unknown position value also lands here. With a 100×60
		// target, a 30×20 badge and margin 5: x = 100 − 30 − 5 = 65 and y = 5; centred it would be
		// x = 35, y = 20.
		default:
			x = tw - w - badgeMarginH;
			y = badgeMarginV;
			break;
		}
		layout(0, 0, w, h);
		overlay.setBounds(x, y, x + w, y + h);
		target.invalidate();
	}

	private int dip(float dp) {
		// Converts dp to pixels and truncates the result, so at density 2.0 dip(5) is 10 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
}
