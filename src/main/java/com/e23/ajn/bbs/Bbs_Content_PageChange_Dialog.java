package com.e23.ajn.bbs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.e23.ajn.R;

/**
 * 帖子页面跳转对话框：当前页、页码输入框、取消和确定按钮，由调用者设置监听
 */
public class Bbs_Content_PageChange_Dialog extends Dialog {

	private View customView;

	public Bbs_Content_PageChange_Dialog(Context context) {
		super(context);
		// 先生成视图，调用者在show()之前就要取控件
		customView = LayoutInflater.from(context).inflate(R.layout.bbs_pagechange_dialog, null);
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
