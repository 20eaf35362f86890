/*
 * Inflates the share layout at construction so callers can wire up its rows, and attaches it as
 * the content on the first show.
 */
package com.e23.ajn.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.e23.ajn.R;

/**
 * 分享面板，贴在屏幕底部。调用方 show() 之后从 {@link #getCustomView()} 取各行：
 * sinaweibolayout、txweibolayout、weixinlayout、wxpyqlayout（RelativeLayout）和 fxcancel（TextView）。
 */
public class Fx_Dialog extends Dialog {

	private View customView;

	public Fx_Dialog(Context context) {
		super(context, R.style.customerDialog);
		customView = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(customView);
		// Gravity and width are set after setContentView, so the panel spans the full screen
		// width, sits on the bottom edge and is only as tall as its content.
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public View getCustomView() {
		return customView;
	}
}
