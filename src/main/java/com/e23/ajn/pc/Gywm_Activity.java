/*
 * Shows a static text page: the title, then the app name with Config.ver and the about text after
 * a blank line, plus a back button that finishes.
 */
package com.e23.ajn.pc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;

/**
 * 关于我们：应用名、版本与简介。
 */
public class Gywm_Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same layout as MaDou; only the texts differ.
		setContentView(R.layout.activity_textpage);
		((TextView) findViewById(R.id.topbar_textview)).setText(R.string.pc_gywm_title);
		((TextView) findViewById(R.id.page_text)).setText(getString(R.string.app_name) + " " + MyConstants.Config.ver
				+ "\n\n" + getString(R.string.pc_gywm_text));
		findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
