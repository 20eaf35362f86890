package com.e23.ajn.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.e23.ajn.R;
import com.e23.ajn.utils.Util;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复帖子tid；表情面板插入表情代码。发表成功后以RESULT_OK结束。
 */
public class Reply_Activity extends Activity {

	private String tid;
	private EditText message;
	private GridView smileygrid;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply_activity);
		tid = getIntent().getStringExtra("tid");
		message = (EditText) findViewById(R.id.reply_message);
		smileygrid = (GridView) findViewById(R.id.reply_smileygrid);
		smileygrid.setAdapter(new GridAdapter(this));
		smileygrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 在光标处插入表情代码
				int start = Math.max(message.getSelectionStart(), 0);
				int end = Math.max(message.getSelectionEnd(), 0);
				message.getText().replace(Math.min(start, end), Math.max(start, end), Util.smileyCode(position));
			}
		});
		findViewById(R.id.reply_smiley).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				smileygrid.setVisibility(smileygrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		findViewById(R.id.reply_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.reply_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		String messagestr = message.getText().toString().trim();
		if (messagestr.equals("")) {
			Toast.makeText(this, getString(R.string.common_tooshort_content), Toast.LENGTH_LONG).show();
			return;
		}
		SharedPreferences preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		AjaxParams params = new AjaxParams();
		params.put("tid", tid);
		params.put("uid", preferences.getString("uid", ""));
		params.put("username", preferences.getString("username", ""));
		params.put("message", messagestr);
		pd = ProgressDialog.show(this, "", getString(R.string.common_sending_pd));
		new FinalHttp().post(FatieActivity.POSTURL + "reply", params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				pd.dismiss();
				try {
					JSONObject datajson = new JSONObject(t.toString());
					if (datajson.getString("msg").equals("success")) {
						Toast.makeText(Reply_Activity.this, getString(R.string.reply_success), Toast.LENGTH_LONG).show();
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(Reply_Activity.this, datajson.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Reply_Activity.this, getString(R.string.reply_fail), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				pd.dismiss();
				Toast.makeText(Reply_Activity.this, getString(R.string.reply_fail), Toast.LENGTH_LONG).show();
			}
		});
	}
}
