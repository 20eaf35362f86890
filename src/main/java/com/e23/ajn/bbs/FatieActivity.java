package com.e23.ajn.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.e23.ajn.R;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖：在版块fid发表新主题（标题、内容），以已登录用户（userinfo）的身份
 */
public class FatieActivity extends Activity {
	public static final String POSTURL = "http://bbs.forum.example/source/plugin/zywx/rpc/forum.php?mod=post&app=1&action=";

	private String fid;
	private EditText subject;
	private EditText message;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fatie_activity);
		fid = getIntent().getStringExtra("fid");
		subject = (EditText) findViewById(R.id.fatie_subject);
		message = (EditText) findViewById(R.id.fatie_message);
		findViewById(R.id.fatie_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.fatie_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		String subjectstr = subject.getText().toString().trim();
		String messagestr = message.getText().toString().trim();
		if (subjectstr.equals("") || messagestr.equals("")) {
			Toast.makeText(this, getString(R.string.fatie_empty), Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		AjaxParams params = new AjaxParams();
		params.put("fid", fid);
		params.put("uid", preferences.getString("uid", ""));
		params.put("username", preferences.getString("username", ""));
		params.put("subject", subjectstr);
		params.put("message", messagestr);
		pd = ProgressDialog.show(this, "", getString(R.string.common_sending_pd));
		new FinalHttp().post(POSTURL + "newthread", params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				pd.dismiss();
				try {
					JSONObject datajson = new JSONObject(t.toString());
					if (datajson.getString("msg").equals("success")) {
						Toast.makeText(FatieActivity.this, getString(R.string.fatie_success), Toast.LENGTH_LONG).show();
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(FatieActivity.this, datajson.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FatieActivity.this, getString(R.string.fatie_fail), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				pd.dismiss();
				Toast.makeText(FatieActivity.this, getString(R.string.fatie_fail), Toast.LENGTH_LONG).show();
			}
		});
	}
}
