/*
 * Sends a user feedback form: the contact text and the feedback text are posted to
 * yonghufankui.php on the appcms host. Empty feedback is rejected with a toast before any request
 * is made, and the contact field may be left empty. On any successful HTTP reply the screen shows
 * a toast and closes, whatever the reply contains; a failure is only printed, so the form stays
 * open with its text for another try.
 */
package com.e23.ajn.pc;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.utils.BaseActivity;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class Yjfk_Activity extends BaseActivity {

	private EditText lianxifangshi;
	private EditText fkcontent;
	private Button msg_send;
	private String phone;
	private String content;
	private ImageView backbutton;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yjfk);
		context = this;
		msg_send = (Button) findViewById(R.id.msg_send);
		lianxifangshi = (EditText) findViewById(R.id.lianxifangshi);
		fkcontent = (EditText) findViewById(R.id.etfankui);

		msg_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				phone = lianxifangshi.getText().toString();
				content = fkcontent.getText().toString();
				// Only an exactly empty string is rejected; whitespace-only feedback is still
				// sent.
				if (content.equals("")) {
					Toast.makeText(Yjfk_Activity.this, context.getString(R.string.feedback_empty), Toast.LENGTH_LONG).show();
				} else {
					AjaxParams params = new AjaxParams();
					params.put("phone", phone);
					params.put("content", content);
					// A new client is built for each submission, so each request uses default
					// client settings, with no charset set.
					FinalHttp fh = new FinalHttp();
					fh.post(MyConstants.Config.appcms + "yonghufankui.php", params, new AjaxCallBack<Object>() {

						@Override
						public void onLoading(long count, long current) {
						}

						@Override
						public void onSuccess(Object t) {
							Toast.makeText(Yjfk_Activity.this, context.getString(R.string.submit_success), Toast.LENGTH_LONG).show();
							finish();
							super.onSuccess(t);
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							t.printStackTrace();
							super.onFailure(t, errorNo, strMsg);
						}
					});
				}
			}
		});

		backbutton = (ImageView) findViewById(R.id.back_button);
		backbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
