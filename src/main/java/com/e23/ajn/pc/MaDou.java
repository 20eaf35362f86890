/*
 * Static text page that fills activity_textpage with the madou title and text and finishes on the
 * back button.
 */
package com.e23.ajn.pc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.e23.ajn.R;

/**
 * 如何赚麻豆：说明论坛积分（麻豆）的获得方法。
 */
public class MaDou extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same layout as Gywm_Activity, so topbar_textview, page_text and backbutton must exist in
		// it.
		setContentView(R.layout.activity_textpage);
		((TextView) findViewById(R.id.topbar_textview)).setText(R.string.pc_madou_title);
		((TextView) findViewById(R.id.page_text)).setText(R.string.pc_madou_text);
		findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
