/*
 * Shows a forum registration form with a server-supplied captcha image and posts the entered
 * fields to the register endpoint. On a success status it stores the new username and uid, then
 * uses the action extra read in onCreate to pick the next screen: a reply screen with tid, a
 * posting screen with fid, PublishedActivity, or returning the uid as an activity result for "pc".
 * findviewbyid must run in onCreate before the register button can fire, because the listener
 * reads the EditText fields it binds. Each click opens a progress dialog that every outcome of the
 * request closes.
 */
package com.e23.ajn.bbs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.ssp.PublishedActivity;
import com.e23.ajn.utils.BaseActivity;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BbsReg_Activity extends BaseActivity {
	private ImageView backbutton;
	private EditText loginname, loginpassword, loginpassword2, email,
			yanzhengma;
	private ImageView reg, yzmstr;
	/**
	 * The form values are copied at each click and read again inside the response callback, while
	 * action, tid and fid come from the launching Intent.
	 */
	private String name, password, action, tid, fid, password2, emailstr,
			yanzhengmastr;
	private Context context;
	private ProgressDialog pd;
	private boolean bool = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbsreg_activity);
		context = this;
		Intent intent = getIntent();
		// If action matches none of the four values checked after a successful registration, the
		// screen stays open after success.
		action = intent.getStringExtra("action");
		tid = intent.getStringExtra("tid");
		fid = intent.getStringExtra("fid");
		findviewbyid();
	}

	private void findviewbyid() {
		backbutton = (ImageView) findViewById(R.id.loginback);
		backbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BbsReg_Activity.this.finish();

			}
		});
		loginname = (EditText) findViewById(R.id.loginname);
		loginpassword = (EditText) findViewById(R.id.loginpassword);
		loginpassword2 = (EditText) findViewById(R.id.loginpassword2);
		email = (EditText) findViewById(R.id.email);
		yanzhengma = (EditText) findViewById(R.id.yanzhengma);
		yzmstr = (ImageView) findViewById(R.id.yzm2);
		FinalBitmap fb = FinalBitmap.create(this);
		// random parameter keeps the captcha image from being cached
		fb.display(yzmstr,
				"http://bbs.forum.example/source/plugin/zywx/rpc//member.php?mod=seccode&cont="
						+ Math.random() + "");
		reg = (ImageView) findViewById(R.id.register);
		reg.setOnClickListener(reglistener);
	}

	private View.OnClickListener reglistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each click creates a new dialog and stores it in pd, which the callbacks later
			// dismiss.
			pd = ProgressDialog.show(BbsReg_Activity.this, "",
					context.getString(R.string.tips_putdata_tijian));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// The back key dismisses the dialog but leaves the request running, so the
					// response callback may still run and navigate afterwards.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						pd.dismiss();
					}
					// Returning false lets the dialog's default key handling continue after the
					// dismiss.
					return false;
				}
			});
			name = loginname.getText().toString();
			password = loginpassword.getText().toString();
			password2 = loginpassword2.getText().toString();
			emailstr = email.getText().toString();
			yanzhengmastr = yanzhengma.getText().toString();
			String regurl = "http://bbs.forum.example/source/plugin/zywx/rpc/member.php?"
					+ "jsoncallback=?&mod=register&action=register&app=1";
			// 表单（含密码）放在POST正文里，不放进地址
			AjaxParams params = new AjaxParams();
			params.put("username", name);
			params.put("password", password);
			params.put("password2", password2);
			params.put("email", emailstr);
			params.put("seccode", yanzhengmastr);

			FinalHttp fh = new FinalHttp();
			fh.post(regurl, params, new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					// The response body must be a JSON object; anything else reaches the catch
					// below, which only closes the dialog without telling the user.
					String str = t.toString();
					try {
						JSONObject datajson = new JSONObject(str);
						// Success is detected by comparing the server's status text with a
						// localized string resource, so the two must match exactly; any other
						// status text is shown to the user as the error message.
						if (datajson.getString("status").equals(
								context.getString(R.string.registsuccess))) {
							pd.dismiss();
							Toast.makeText(BbsReg_Activity.this,
									context.getString(R.string.RegisterFinished), Toast.LENGTH_LONG).show();
							SharedPreferences preferences = getSharedPreferences(
									"userinfo", MODE_PRIVATE);
							// The username goes into both the in-memory config and the "userinfo"
							// preferences, along with the uid from the response; commit writes
							// synchronously before any navigation starts.
							MyConstants.Config.username = name;
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString("username", name);
							edit.putString("uid", datajson.getString("uid"));
							edit.commit();
							if (action.equals("huitie")) {
								Intent intent = new Intent();
								intent.setClass(BbsReg_Activity.this,
										Reply_Activity.class);
								intent.putExtra("tid", tid);
								startActivity(intent);
								BbsReg_Activity.this.finish();
							}
							// "fatie" and "cdzfatie" both lead to FatieActivity with the forum id.
							if (action.equals("fatie") || action.equals("cdzfatie")) {
								Intent intent = new Intent();
								intent.setClass(BbsReg_Activity.this,
										FatieActivity.class);
								intent.putExtra("fid", fid);
								startActivity(intent);
								BbsReg_Activity.this.finish();
							}

							if (action.equals("ssp")) {
								Intent intent = new Intent();
								intent.setClass(BbsReg_Activity.this,
										PublishedActivity.class);
								startActivity(intent);
								BbsReg_Activity.this.finish();
							}

							if (action.equals("pc")) {
								// 把uid交给等待结果的Fragment_Pc（requestCode 4）
								setResult(RESULT_OK, new Intent().putExtra("uid", datajson.getString("uid")));
								BbsReg_Activity.this.finish();
							}

						} else {
							pd.dismiss();
							Toast.makeText(BbsReg_Activity.this,
									datajson.getString("status"), Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e) {
						pd.dismiss();
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					// On a network failure the dialog closes and a generic error is shown, while
					// the form keeps its input so the user can tap register again.
					pd.dismiss();
					Toast.makeText(BbsReg_Activity.this,
							context.getString(R.string.Network_Error), Toast.LENGTH_LONG).show();
				}
			});

		}
	};

}
