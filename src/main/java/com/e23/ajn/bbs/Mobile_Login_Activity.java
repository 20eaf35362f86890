/*
 * Logs a user in by mobile number and SMS code. Tapping the send button checks the number's length
 * and starts a 60-second countdown. It then fetches a send URL and the expected code from the
 * server and asks that URL to send the SMS. Tapping login compares the typed number and code with
 * the values kept from that exchange and calls exrlogin. exrlogin either saves the returned
 * account in the "userinfo" preferences and hands over to Login_Activity.goon, or, when the server
 * returns uid "0", opens a dialog to choose a username. The pd field always holds the most recent
 * progress dialog, which each network callback dismisses.
 */
package com.e23.ajn.bbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.R;
import com.e23.ajn.utils.userconfirm;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class Mobile_Login_Activity extends Activity {

	private ImageView backbutton;
	
	private LineEditText mobileno;
	private Button postyzm;
	private LineEditText yanzhengma;
	private Button dologin;
	/**
	 * postmesurl and yzmcode are filled from the code server's reply in getyzm, and mobilenostr is
	 * read when send is tapped; login later requires the current fields to equal mobilenostr and
	 * yzmcode, so changing the number after requesting a code makes login fail.
	 */
	private String postmesurl;
	private String mobilenostr;
	private String yzmcode;
	private ProgressDialog pd;
	private SharedPreferences preferences;
	
	private EditText loginname;
	private TextView tishi;
	private Button confirm;
	private Button cancel;
	private userconfirm uc;
	/**
	 * One FinalHttp client is shared by every request this activity makes.
	 */
	FinalHttp fh = new FinalHttp();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_login);
		findviewbyid();
	}

	private void findviewbyid() {
		backbutton=(ImageView) findViewById(R.id.share_back_btn);
		backbutton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Mobile_Login_Activity.this.finish();
			}
		});
		mobileno=(LineEditText) findViewById(R.id.mobile_mobileno);
		postyzm=(Button) findViewById(R.id.mobile_postyzm);
		postyzm.setOnClickListener(postyzmlistener);
		yanzhengma=(LineEditText) findViewById(R.id.mobile_yanzhengma);
		dologin=(Button) findViewById(R.id.mobile_dologin);
		dologin.setOnClickListener(loginlistener);
		mobileno.requestFocus();
	}
	private OnClickListener postyzmlistener=new OnClickListener() {
		
	

		@Override
		public void onClick(View v) {
			mobilenostr=Mobile_Login_Activity.this.mobileno.getText().toString();
			// Only the length is checked, so any 11-character text passes; a 10-character entry
			// such as "1380013800" shows the toast and returns before the timer starts.
			if (mobilenostr.length()!=11) {
				Toast.makeText(Mobile_Login_Activity.this, "请输入正确手机号", Toast.LENGTH_LONG).show();
				return;
			}else {
				// The button is disabled before the request and is re-enabled only by the timer's
				// onFinish, whether or not sending succeeds, so a code can be requested at most
				// once per 60 seconds.
				postyzm.setEnabled(false);
				timer.start();
				getyzm(mobilenostr);
			}
		};
	};

	/**
	 * Ticks every second for 60 seconds; with 45,300 ms left, integer division gives 45, so the
	 * label shows 45 followed by the resend suffix.
	 */
	private CountDownTimer timer=new CountDownTimer(60000, 1000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			postyzm.setText(new StringBuilder().append(millisUntilFinished/1000).append("秒后可重发").toString());
		}
		
		@Override
		public void onFinish() {
			// Restores the button and its original label once the 60 seconds are up.
			postyzm.setEnabled(true);
			postyzm.setText("获取验证码");
		}
	};
	
	private OnClickListener loginlistener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// If no code has been fetched yet, yzmcode is null, equals returns false and the error
			// toast is shown. On a match the phone number is passed as both key and nickname, with
			// "mobile" as the source and a fixed default avatar.
			if (mobileno.getText().toString().equals(mobilenostr)&&yanzhengma.getText().toString().equals(yzmcode)) {
				exrlogin(mobilenostr, mobilenostr, "mobile", "http://app.portal.example/uploadfile/avatar/mobile.png");
			}else {
				Toast.makeText(Mobile_Login_Activity.this, "请确认手机号和验证码输入有误", Toast.LENGTH_LONG).show();
			}
			
		}
	};
	private void getyzm(final String mns){
		// This dialog is dismissed by this request's failure callback or by either callback in
		// dopostysmmes; pressing Back dismisses it without stopping the request.
		pd=ProgressDialog.show(Mobile_Login_Activity.this, "", "请稍后...");
		pd.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode==KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				// Returning false lets the dialog still handle the key itself.
				return false;
			}
		});
		fh.get("http://cms.portal.example/appapi/ajn/rodomcode.php", new AjaxCallBack<Object>() {
			
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				String str = t.toString();
				try {
					// The reply must be JSON with "url" and "code". The code is kept for the login
					// check and passed on to dopostysmmes, and a parse error only prints the stack
					// trace.
					JSONObject datajson=new JSONObject(str);
					postmesurl=datajson.getString("url");
					yzmcode=datajson.getString("code");
					dopostysmmes(postmesurl, mns, yzmcode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				pd.dismiss();
				Toast.makeText(Mobile_Login_Activity.this, "验证码发送失败", Toast.LENGTH_LONG).show();
			}
			
		});
	}
	private void dopostysmmes(String url,String mobileno, String code){
		// Appends the code, then "&phone=" and the number, directly to the server-given url, so
		// that url has to end right where the code value belongs.
		String posturl=url+code+"&phone="+mobileno;
		fh.get(posturl, new AjaxCallBack<Object>() {
			
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				pd.dismiss();
				String str = t.toString().trim();
				try {
					JSONObject jsonobj=new JSONObject(str);
					// Success means "succ" equals "1". Any other value shows the failure toast,
					// and a missing key throws JSONException, which the catch below also turns
					// into the failure toast.
					if (jsonobj.getString("succ").equals("1")) {
						yanzhengma.requestFocus();
						Toast.makeText(Mobile_Login_Activity.this, "验证码发送成功", Toast.LENGTH_LONG).show();
					}else {
						Toast.makeText(Mobile_Login_Activity.this, "验证码发送失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Mobile_Login_Activity.this, "验证码发送失败", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				pd.dismiss();
				Toast.makeText(Mobile_Login_Activity.this, "验证码发送失败", Toast.LENGTH_LONG).show();
			}
			
		});
	}
	/**
	 * Asks the server for the account tied to key and from. A uid other than "0" logs in at once;
	 * "0" means there is no account yet. Only onSuccess is overridden here, so a network failure
	 * takes the base callback's default path.
	 */
	private void exrlogin(final String key,final  String nicheng, final String from,final String userhead){
		pd=ProgressDialog.show(Mobile_Login_Activity.this, "", "请稍后...");
		pd.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode==KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});
		String loginurl="http://app.portal.example/index.php?m=member&c=index&a=exrlogin&app=1&from="+from+"&key="+key;
		fh.get(loginurl, new AjaxCallBack<Object>() {
			
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
					String str = t.toString();
					try {
						JSONObject datajson=new JSONObject(str);
						if (!datajson.getString("uid").equals("0")) {
							pd.dismiss();
							Toast.makeText(Mobile_Login_Activity.this, getString(R.string.logininfo1), Toast.LENGTH_LONG).show();
							// Saves uid, username, usertype and userhead to the private "userinfo"
							// preferences with a synchronous commit, before control passes to
							// Login_Activity.goon.
							preferences=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString("uid", datajson.getString("uid"));
							edit.putString("username", datajson.getString("username"));
							edit.putString("usertype", from);
							// A "touxiang" of "0" keeps the avatar passed in; any other value
							// stores an avatar URL built from the uid, so uid 42 becomes
							// ".../avatar/42.jpg".
							if (datajson.getString("touxiang").equals("0")) {
								edit.putString("userhead", userhead);
								edit.commit();
							}else {
								String s="http://app.portal.example/uploadfile/avatar/"+datajson.getString("uid")+".jpg";
								edit.putString("userhead", s);
								edit.commit();
							}
							// getIntent passes on the intent that started this activity, together
							// with the new uid, before this activity finishes.
							Login_Activity.goon(Mobile_Login_Activity.this, getIntent(), datajson.getString("uid"));
							Mobile_Login_Activity.this.finish();
						} else {
							pd.dismiss();
							// With no account yet, the same key, nickname, source and avatar go to
							// the username dialog.
							shownamedialog(key, nicheng, from, userhead);
						}

					} catch (JSONException e) {
						pd.dismiss();
						Toast.makeText(Mobile_Login_Activity.this, getString(R.string.freshaddfail), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
			}
		});
	};
	
	/**
	 * Prefills the name field with the masked number from getchangemobile. Confirm sends source,
	 * key, typed name and avatar to the username-check endpoint, whose reply is handled like
	 * exrlogin's. The difference is that uid "0" means the name is taken: the hint goes into tishi
	 * and the dialog stays open for another try.
	 */
	private void shownamedialog(final String mykey,
			String mynicheng, final String myfrom, final String myuserhead) {
		uc = new userconfirm(Mobile_Login_Activity.this, R.style.custom_dialog2);
		uc.setCanceledOnTouchOutside(false);
		uc.getWindow().setGravity(Gravity.CENTER);
		uc.show();
		loginname = (EditText) uc.findViewById(R.id.loginname);
		loginname.setText(getchangemobile(mynicheng));
		tishi = (TextView) uc.findViewById(R.id.tishi);
		confirm = (Button) uc.findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pd = ProgressDialog.show(Mobile_Login_Activity.this, "", "请稍后...");
				pd.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							pd.dismiss();
						}
						return false;
					}
				});
				String un = loginname.getText().toString();
				String confirmurl="http://app.portal.example/index.php?m=member&c=index&a=exrusernametest&type=android&app=1&from="+myfrom+"&key="+mykey+"&username="+ un+"&userhead="+myuserhead;
				fh.get(confirmurl, new AjaxCallBack<Object>() {
					
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
							String str = t.toString();
							try {
								JSONObject datajson=new JSONObject(str);
								if (!datajson.getString("uid").equals("0")) {
									pd.dismiss();
									Toast.makeText(Mobile_Login_Activity.this, getString(R.string.logininfo1), Toast.LENGTH_LONG).show();
									preferences=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
									SharedPreferences.Editor edit = preferences.edit();
									edit.putString("uid", datajson.getString("uid"));
									edit.putString("username", datajson.getString("username"));
									edit.putString("usertype", myfrom);
									if (datajson.getString("touxiang").equals("0")) {
										edit.putString("userhead", myuserhead);
										edit.commit();
									}else {
										String s="http://app.portal.example/uploadfile/avatar/"+datajson.getString("uid")+".jpg";
										edit.putString("userhead", s);
										edit.commit();
									}
									Login_Activity.goon(Mobile_Login_Activity.this, getIntent(), datajson.getString("uid"));
									Mobile_Login_Activity.this.finish();
								} else {
									pd.dismiss();
									tishi.setText("用户名已占用，赶紧改一个吧~");
								}

							} catch (JSONException e) {
								pd.dismiss();
								Toast.makeText(Mobile_Login_Activity.this, getString(R.string.freshaddfail), Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
					}
				});
			}
		});
		cancel = (Button) uc.findViewById(R.id.cancel);
		// Cancel only closes the dialog; the user stays on this screen and can log in again.
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uc.dismiss();
			}
		});
	}
	// Masks the middle four digits of an 11-digit mobile number; returns the input unchanged if it is too short
	public static String getchangemobile(String str){
		// "13800138000" becomes "138****8000". Characters after the eleventh are dropped. A
		// shorter string makes substring throw, and the catch returns it unchanged; a null input
		// ends up returned as null.
		String s="";
		try {
			s+=str.substring(0, 3);
			s+="****";
			s+=str.substring(7, 11);
		} catch (Exception e) {
			s=str;
			e.printStackTrace();
		}
		return s;
	};
}
