/*
 * Inflates the text-size layout in the constructor, so its child views can be looked up even
 * before show; the view becomes the content only in onCreate, which Dialog runs on the first show.
 */
package com.e23.ajn.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.e23.ajn.R;

/**
 * 正文字号选择框。调用方 show() 之后从 {@link #getCustomView()} 取：RadioGroup tsradiogroup，
 * RadioButton Large、Big、Middle、Small，TextView tscancel、tsconfirm。
 */
public class ChangeTextsizeDialog extends Dialog {

	private View customView;

	public ChangeTextsizeDialog(Context context) {
		super(context, R.style.customerDialog);
		customView = LayoutInflater.from(context).inflate(R.layout.dialog_textsize, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(customView);
	}

	public View getCustomView() {
		return customView;
	}
}
