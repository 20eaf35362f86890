package com.e23.ajn.bbs;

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
 * 选择头像来源对话框（相册、拍照、取消），由调用者设置按钮事件
 */
public class Bbs_Photo_Dialog extends Dialog {

	private View customView;

	public Bbs_Photo_Dialog(Context context) {
		super(context);
		customView = LayoutInflater.from(context).inflate(R.layout.bbs_photo_dialog, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(customView);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public View getCustomView() {
		return customView;
	}
}
