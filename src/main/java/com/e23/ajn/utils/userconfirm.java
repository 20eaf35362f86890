/*
 * Shows a themed Dialog whose onCreate only sets R.layout.dialog_userconfirm as its content; no
 * views are looked up or wired here, so callers must do that after show().
 */
package com.e23.ajn.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.e23.ajn.R;

/**
 * 第三方或手机号登录后确认用户名的对话框。show() 之后调用方 findViewById 取：EditText loginname，
 * TextView tishi（提示），Button confirm、cancel。
 */
public class userconfirm extends Dialog {

	public userconfirm(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_userconfirm);
	}
}
