/*
 * Shows the signed-in user's forum profile screen. On every resume it reads the stored user name
 * and uid, and when a user is signed in it fetches the profile over HTTP to fill the thread, reply
 * and message counts, reputation, coins and check-in state. The thread, reply and message rows
 * open their screens for a signed-in uid, or the login screen otherwise; the login result (request
 * 4) supplies the uid and triggers a profile load. Changing the avatar chains activity results: a
 * camera shot (1) or gallery pick (2) goes to a square crop (3), whose bitmap is written to a file
 * and posted to the server. Signing out clears the stored values and resets the views.
 */
package com.e23.ajn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.bbs.Bbs_Photo_Dialog;
import com.e23.ajn.bbs.Login_Activity;
import com.e23.ajn.pc.AppSet;
import com.e23.ajn.pc.CircularImage;
import com.e23.ajn.pc.MaDou;
import com.e23.ajn.pc.My_Pm;
import com.e23.ajn.pc.My_Posts;
import com.e23.ajn.pc.My_Threads;
import com.e23.ajn.utils.PictureUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Random;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Pc extends Fragment {

	private Context context;
	private View rootView;
	private SharedPreferences preferences;
	/**
	 * The uid is "0" whenever no user is signed in; every click handler tests for that value to
	 * decide between the login screen and the requested page.
	 */
	private String uname, uid;
	private FinalHttp fh;
	/**
	 * True once a profile request has been issued for the current sign-in; sign-out sets it back
	 * to false so that refresh() can load the profile again.
	 */
	private boolean refresh = false;

	private LinearLayout loginedlayout;
	private CircularImage cover_user_photo;
	private TextView username;
	private TextView mytiezi;
	private TextView myhuifu;
	private TextView mypm;
	private TextView weiwang;
	private TextView madou;
	private FinalBitmap fb;
	private View myhuifulayout;
	private View mytiezilayout;
	private View mypmlayout;
	private View qiandaolayout;
	private View rhzmd;
	private TextView qiandao;
	private TextView zhuxiao;
	private Button appset;

	/**
	 * Kept as a field so the crop result in onActivityResult can dismiss the same dialog that
	 * started the photo flow.
	 */
	private Bbs_Photo_Dialog bbsphotodialog;
	private Button bbsphotocancel;
	private Button bbsalbum;
	private Button bbscamera;
	private TextView modhead;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated with no parent, so the fragment container adds it and the layout's
		// root parameters are not applied against a parent.
		rootView = inflater.inflate(R.layout.fragment_pc, null);
		this.findviewbyid();
		fh = new FinalHttp();
		// Responses from the forum endpoints are decoded as GBK; without this, Chinese text in the
		// profile JSON would be read with the wrong charset.
		fh.configCharset("gbk");
		// The context is assigned after the listeners are attached, which works because listeners
		// only read it when clicked, after this method has returned.
		context = getActivity();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Preferences are read again on each resume so that a sign-in or sign-out made on another
		// screen appears when this fragment returns.
		preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uname = preferences.getString("username", "");
		uid = preferences.getString("uid", "0");
		if (!uname.equals("")) {
			username.setText(uname);
			username.setOnClickListener(ls);
			fb = FinalBitmap.create(context);
			// The avatar URL is built from the uid with a fixed "middle" size; getuserdata later
			// reloads it with a random suffix.
			fb.display(cover_user_photo, "http://avatars.forum.example/avatar.php?uid=" + uid + "&size=middle");
			getuserdata(uid);
			refresh = true;
			loginedlayout.setVisibility(View.VISIBLE);
		} else {
			username.setText(context.getString(R.string.login));
			username.setOnClickListener(dologinlistener);
			weiwang.setText(context.getString(R.string.weiwang));
			madou.setText(context.getString(R.string.madous));
			zhuxiao.setVisibility(View.GONE);
			modhead.setVisibility(View.GONE);
		}
		refresh();
	}

	/**
	 * Loads the profile only when no request has been issued yet (refresh is false) and a user
	 * name is stored; it reuses the uid field as it stands rather than rereading it.
	 */
	private void refresh() {
		if (!refresh) {
			preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			uname = preferences.getString("username", "");
			if (!uname.equals("")) {
				getuserdata(uid);
				loginedlayout.setVisibility(View.VISIBLE);
				refresh = true;
			}
		}
	}

	/**
	 * Binds every view once per created view and attaches the click handlers; the check-in handler
	 * is attached here and is later detached or reattached by getuserdata and sign-out.
	 */
	private void findviewbyid() {
		loginedlayout = (LinearLayout) rootView.findViewById(R.id.pc_loginedlayout);
		cover_user_photo = (CircularImage) rootView.findViewById(R.id.cover_user_photo);
		username = (TextView) rootView.findViewById(R.id.pc_username);
		mytiezi = (TextView) rootView.findViewById(R.id.pc_mytiezi);
		myhuifu = (TextView) rootView.findViewById(R.id.pc_myhuifu);
		mypm = (TextView) rootView.findViewById(R.id.pc_mypm);
		zhuxiao = (TextView) rootView.findViewById(R.id.pc_zhuxiao);
		zhuxiao.setOnClickListener(zxlistener);

		appset = (Button) rootView.findViewById(R.id.pc_appset);
		appset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, AppSet.class);
				startActivity(intent);
			}
		});

		mytiezilayout = (RelativeLayout) rootView.findViewById(R.id.pc_mytiezilayout);
		mytiezilayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { // 查看帖子
				// A uid of "0" opens the login screen with action "pc" and request code 4, so the
				// result comes back to onActivityResult here.
				if (uid.equals("0")) {
					Intent ftintent = new Intent();
					ftintent.setClass(context, Login_Activity.class);
					ftintent.putExtra("action", "pc");
					startActivityForResult(ftintent, 4);
				} else {
					Intent intent = new Intent();
					intent.setClass(context, My_Threads.class);
					intent.putExtra("uid", uid);
					startActivity(intent);
				}
			}
		});

		myhuifulayout = (RelativeLayout) rootView.findViewById(R.id.pc_myhuifulayout);
		myhuifulayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { // 我的回复
				if (uid.equals("0")) {
					Intent ftintent = new Intent();
					ftintent.setClass(context, Login_Activity.class);
					ftintent.putExtra("action", "pc");
					startActivityForResult(ftintent, 4);
				} else {
					Intent intent = new Intent();
					intent.setClass(context, My_Posts.class);
					intent.putExtra("uid", uid);
					startActivity(intent);
				}
			}
		});

		mypmlayout = (RelativeLayout) rootView.findViewById(R.id.pc_mypmlayout);
		mypmlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { // 我的短消息
				if (uid.equals("0")) {
					Intent ftintent = new Intent();
					ftintent.setClass(context, Login_Activity.class);
					ftintent.putExtra("action", "pc");
					startActivityForResult(ftintent, 4);
				} else {
					Intent intent = new Intent();
					intent.setClass(context, My_Pm.class);
					intent.putExtra("uid", uid);
					startActivity(intent);
				}
			}
		});

		qiandaolayout = (RelativeLayout) rootView.findViewById(R.id.pc_qiandaolayout);

		qiandaolayout.setOnClickListener(qiandaolistener);

		qiandao = (TextView) rootView.findViewById(R.id.pc_qiandao);

		weiwang = (TextView) rootView.findViewById(R.id.pc_weiwang);

		madou = (TextView) rootView.findViewById(R.id.pc_madou);

		rhzmd = (RelativeLayout) rootView.findViewById(R.id.pc_rhzmd);
		rhzmd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, MaDou.class);
				startActivity(intent);
			}
		});

		modhead = (TextView) rootView.findViewById(R.id.pc_modhead);
		modhead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				domodhead();
			}
		});
	}

	/**
	 * Builds a new photo dialog on each call; album, camera and cancel buttons come from the
	 * dialog's custom view, so show() runs first to make that view available.
	 */
	private void domodhead() { // 设置头像
		bbsphotodialog = new Bbs_Photo_Dialog(context);
		bbsphotodialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bbsphotodialog.setCanceledOnTouchOutside(true);
		bbsphotodialog.show();
		View customView = bbsphotodialog.getCustomView();
		bbsalbum = (Button) customView.findViewById(R.id.bbsalbum);
		bbsalbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 2);
			}
		});

		bbscamera = (Button) customView.findViewById(R.id.bbscamera);
		bbscamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its full-size image to a fixed file in the album folder, which
				// request 1 later reads back by the same path.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile((new File(PictureUtil.getAlbumPath() + "head_temp.jpg"))));
				startActivityForResult(intent, 1);
			}
		});

		bbsphotocancel = (Button) customView.findViewById(R.id.bbscancel);
		bbsphotocancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bbsphotodialog.dismiss();
			}
		});
	}

	private OnClickListener dologinlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dologin();
		}
	};

	private OnClickListener ls = new OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Uses the same login request as the row handlers, so one branch of onActivityResult handles
	 * every login result.
	 */
	private void dologin() {
		Intent ftintent = new Intent();
		ftintent.setClass(context, Login_Activity.class);
		ftintent.putExtra("action", "pc");
		startActivityForResult(ftintent, 4);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login branch runs before the cancel check, so a login result that carries data is
		// applied whatever its result code.
		if (requestCode == 4 && data != null) {
			uid = data.getStringExtra("uid");
			getuserdata(uid);
			refresh = true;
			loginedlayout.setVisibility(View.VISIBLE);
		}

		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}

		// The camera branch comes before the null-data check because the image is read from the
		// EXTRA_OUTPUT file, not from the returned intent.
		if (requestCode == 1) {
			File picture = new File(PictureUtil.getAlbumPath() + "head_temp.jpg");
			startPhotoZoom(Uri.fromFile(picture));
		}

		if (data == null) {
			return;
		}

		if (requestCode == 2) {
			startPhotoZoom(data.getData());
		}

		if (requestCode == 3) {
			// With "return-data" set in startPhotoZoom, the cropped 64x64 bitmap comes back in the
			// extras under "data".
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				cover_user_photo.setImageBitmap(photo);
				save(photo);
				bbsphotodialog.dismiss();
			}
		}
	}

	/**
	 * Writes the bitmap as a full-quality JPEG to a second fixed file and uploads it; because the
	 * upload call is inside the try, nothing is sent if the file cannot be written.
	 */
	private void save(Bitmap photo) {
		String headpath = PictureUtil.getAlbumPath() + "small_head_temp.jpg";
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(new File(headpath));
			photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			uploadtoserver(headpath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadtoserver(String headpath) { // 上传到服务器
		// The form carries the uid and the image under the field name "Filedata"; if the file
		// cannot be found the request is still posted with only the uid.
		AjaxParams params = new AjaxParams();
		params.put("uid", uid);
		try {
			params.put("Filedata", new File(headpath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		final String url = "http://bbs.forum.example/source/plugin/zywx/rpc/uc.php?jsoncallback=?&m=user&a=uploadavatar";
		fh.post(url, params, new AjaxCallBack<Object>() {

			public void onSuccess(Object t) {
				try {
					JSONObject o = new JSONObject(t.toString());
					String msg = o.getString("msg");
					// Only a "msg" of exactly "success" counts as uploaded; any other value shows
					// the failure toast, and a body that is not JSON only logs the exception.
					if (msg.equals("success")) {
						Toast.makeText(context, context.getString(R.string.uploadsuccess), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, context.getString(R.string.uploadfail), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Log.v("Fragment_Bbs", "shangchuan onFailure");
				Toast.makeText(context, context.getString(R.string.uploadfail), Toast.LENGTH_LONG).show();
				t.printStackTrace();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a 1:1 selection scaled to 64x64 pixels and returns the result
		// under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);

		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	public void getuserdata(final String userid) {
		// The jsoncallback parameter makes the server wrap the JSON, so the body is trimmed before
		// parsing.
		final String userurl = "http://bbs.forum.example/source/plugin/zywx/rpc/home.php?jsoncallback=?&mod=space&do=profile&uid=" + userid;
		fh.get(userurl, new AjaxCallBack<Object>() {

			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					// Drops the first four characters and the last one; for a 30-character body,
					// characters 4 through 28 are parsed as the JSON object.
					JSONObject datajson = new JSONObject(t.toString().substring(4, t.toString().length() - 1));
					uname = datajson.getString("username");
					username.setText(uname);
					fb = FinalBitmap.create(context);
					// The six random characters give the avatar URL a different query each time,
					// so an uploaded avatar is fetched as a new address rather than matched to the
					// earlier one.
					fb.display(cover_user_photo, "http://avatars.forum.example/avatar.php?uid=" + userid + "&size=middle&rand="
							+ getRandomString(6));
					mytiezi.setText(datajson.getString("threads"));
					myhuifu.setText(datajson.getString("posts"));
					mypm.setText(datajson.getString("newprompt"));
					weiwang.setText(context.getString(R.string.weiwang) + datajson.getString("weiwang"));
					madou.setText(context.getString(R.string.madous) + datajson.getString("jinbi"));
					zhuxiao.setVisibility(View.VISIBLE);
					modhead.setVisibility(View.VISIBLE);
					// A "today" value of "0" means no check-in yet today, so the row stays
					// clickable; otherwise it shows the streak from "qiandao" and the listener is
					// removed to block a second check-in.
					if (datajson.getString("today").equals("0")) {
						qiandao.setText(R.string.clickqiandao);
						qiandaolayout.setOnClickListener(qiandaolistener);
					} else {
						qiandao.setText(context.getString(R.string.pc_yiqiandao)
								+ datajson.getString("qiandao")
								+ context.getString(R.string.daysfollower));
						qiandaolayout.setOnClickListener(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Only a network failure shows this toast; a malformed body is caught above and
				// leaves the views as they were.
				Toast.makeText(context, context.getString(R.string.getuserinfofail), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 签到
	 */
	private OnClickListener qiandaolistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Signed-out users are sent to the same login request as the other rows instead of
			// posting a check-in.
			if (uid.equals("0")) {
				Intent ftintent = new Intent();
				ftintent.setClass(context, Login_Activity.class);
				ftintent.putExtra("action", "pc");
				startActivityForResult(ftintent, 4);
			} else {
				final String qiandaourl = "http://bbs.forum.example/plugin.php?id=fx_checkin:checkinapp&handlekey=fx_checkin&uid=" + uid;
				fh.get(qiandaourl, new AjaxCallBack<Object>() {
					public void onSuccess(Object t) { // 获取成功的回调方法
						super.onSuccess(t);
						try {
							JSONObject datajson = new JSONObject(t.toString());
							// An empty "qiandao" value leaves the text unchanged and shows no
							// toast; a non-empty one replaces the row text with the streak and
							// confirms with a toast.
							if (!datajson.getString("qiandao").equals("")) {
								String qiandaoText = context.getString(R.string.pc_yiqiandao) + datajson.getString("qiandao") + context
										.getString(R.string.daysfollower);
								qiandao.setText(qiandaoText);
								Toast.makeText(context, context.getString(R.string.qiandaosuccess), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Log.v("Fragment_Bbs", "onFailure");
						Toast.makeText(context, context.getString(R.string.getretryagain), Toast.LENGTH_LONG).show();
					}

				});
			}
		}
	};

	private OnClickListener zxlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sign-out runs only after the user confirms in the dialog; cancel just dismisses it.
			Dialog alertDialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.pc_zhuxiaozhanghao)).setPositiveButton(
					context.getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
							// Resets the uid field, the shared username constant and both stored
							// preferences to their signed-out values, so onResume and the click
							// handlers treat the user as signed out.
							uid = "0";
							MyConstants.Config.username = "";
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString("username", "");
							edit.putString("uid", "0");
							edit.commit();
							// With refresh back to false, the next sign-in through refresh() or
							// the login result loads the profile again.
							refresh = false;
							username.setText(context.getString(R.string.login));
							zhuxiao.setVisibility(View.GONE);
							modhead.setVisibility(View.GONE);
							username.setOnClickListener(dologinlistener);
							cover_user_photo.setImageResource(R.drawable.cover_user_photo);
							mytiezi.setText("");
							myhuifu.setText("");
							mypm.setText("");
							weiwang.setText(context.getString(R.string.weiwang));
							madou.setText(context.getString(R.string.madous));
							qiandao.setText(R.string.clickqiandao);
							// The check-in listener is reattached because getuserdata may have
							// removed it after a completed check-in.
							qiandaolayout.setOnClickListener(qiandaolistener);
						}
					}).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			alertDialog.show();
		}
	};

	/**
	 * Builds a string of the given length from 36 lowercase letters and digits, each picked
	 * uniformly by a new Random; length 6 gives 36^6 possible values, and length 0 returns an
	 * empty string.
	 */
	public static String getRandomString(int length) {
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();
	}

}
