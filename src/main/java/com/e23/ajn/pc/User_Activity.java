/*
 * Shows the signed-in user's profile and lets the user change sex, area and avatar or log out.
 * onCreate reads username, uid and avatar URL from the "userinfo" preferences, binds the views,
 * then fetches the profile from the server; the edit links only get click handlers once that fetch
 * succeeds. Sex and area edits both go through update, whose callback tells them apart by whether
 * sex is empty. An avatar change chains activity results: camera (request 1) or gallery (request
 * 2) leads to a crop (request 3), whose bitmap is saved to a file and uploaded.
 */
package com.e23.ajn.pc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.bbs.Bbs_Photo_Dialog;
import com.e23.ajn.utils.PictureUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class User_Activity extends Activity {

	/**
	 * Avatar view; a click opens the photo source dialog through domodhead.
	 */
	private CircularImage cover_user_photo;
	private String userhead;
	private String uid;
	private String uname;
	private FinalBitmap fb;
	/**
	 * Kept in a field so onActivityResult can dismiss the dialog once the cropped bitmap arrives,
	 * after the camera, gallery and crop activities have returned.
	 */
	private Bbs_Photo_Dialog bbsphotodialog;
	private Button bbsalbum;
	private Button bbscamera;
	private Button bbsphotocancel;
	private ImageView backbutton;
	/**
	 * The "userinfo" store holds username, uid, userhead and usertype; dologout blanks them, and a
	 * successful avatar upload rewrites userhead.
	 */
	private SharedPreferences preferences;
	private TextView sexshow;
	private TextView sexmod;
	private RelativeLayout sexmodlayout;
	private RadioGroup sexGroup;
	private Button logout;
	/**
	 * Spinner entries: index 0 is a placeholder that SpinnerSelectedListener ignores, and indexes
	 * 1 to 3 are the area names sent to the server as they are.
	 */
	private ArrayList<String> fcnamearray = new ArrayList<String>();
	private TextView areashow;
	private TextView areamod;
	private RelativeLayout areamodlayout;
	private Spinner spinner;
	private ArrayAdapter<String> fourmadapter;
	private TextView username;
	/**
	 * One client shared by every request here. Its charset starts as gbk, but update switches it
	 * to UTF-8 and never switches back, so any later request also uses UTF-8.
	 */
	private FinalHttp fh;
	private Context context;
	private TextView mytiezi;
	private TextView myhuifu;
	private TextView mypm;
	private View mytiezilayout;
	private View myhuifulayout;
	private View mypmlayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		context = this;

		fh = new FinalHttp();
		fh.configCharset("gbk");

		// The preferences must be read before findviewbyid, which puts uname into the username
		// view. A missing key gives an empty string, so with no login getuserdata is called with
		// an empty uid.
		preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uname = preferences.getString("username", "");
		uid = preferences.getString("uid", "");
		userhead = preferences.getString("userhead", "");

		findviewbyid();
		fb = FinalBitmap.create(context);
		fb.display(cover_user_photo, userhead);

		getuserdata(uid);

	}

	/**
	 * Asks for confirmation first; only the positive button clears the login through dologout.
	 */
	private OnClickListener logoutlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			AlertDialog.Builder alert = new AlertDialog.Builder(User_Activity.this);

			alert.setTitle("确定要注销吗").setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dologout();
				}
			}).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alert.create().show();
		}
	};

	/**
	 * Finds the views and wires the handlers that need no server data. The sex and area links are
	 * wired later, in getuserdata.
	 */
	private void findviewbyid() {
		backbutton = (ImageView) findViewById(R.id.back_button);
		backbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cover_user_photo = (CircularImage) findViewById(R.id.cover_user_photo);
		cover_user_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				domodhead();
			}
		});
		username = (TextView) findViewById(R.id.username);
		username.setText(uname);
		sexshow = (TextView) findViewById(R.id.usersex);
		sexmod = (TextView) findViewById(R.id.sexmod);
		areashow = (TextView) findViewById(R.id.userarea);
		areamod = (TextView) findViewById(R.id.areamod);
		mytiezi = (TextView) findViewById(R.id.tvtiezi);
		myhuifu = (TextView) findViewById(R.id.tvhuifu);
		mypm = (TextView) findViewById(R.id.tvshoucang);
		mytiezilayout = (RelativeLayout) findViewById(R.id.tiezi);
		mytiezilayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, My_Threads.class);
				intent.putExtra("uid", uid);
				startActivity(intent);
			}
		});
		myhuifulayout = (RelativeLayout) findViewById(R.id.huifu);
		myhuifulayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, My_Posts.class);
				intent.putExtra("uid", uid);
				startActivity(intent);
			}
		});
		mypmlayout = (RelativeLayout) findViewById(R.id.shoucang);
		mypmlayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, My_Pm.class);
				intent.putExtra("uid", uid);
				startActivity(intent);
			}
		});

		sexmodlayout = (RelativeLayout) findViewById(R.id.sexmodlayout);
		sexGroup = (RadioGroup) findViewById(R.id.sex_group);
		// Choosing a radio button hides the picker and shows the choice at once, before the server
		// answers; if the update then fails, the view keeps showing the new value.
		sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(radioButtonId);
				sexshow.setText("性别：" + rb.getText());
				sexshow.setVisibility(View.VISIBLE);
				sexmodlayout.setVisibility(View.GONE);
				update(uid, rb.getText().toString(), "");
			}
		});

		logout = (Button) findViewById(R.id.logout);
		logout.setOnClickListener(logoutlistener);

		areamodlayout = (RelativeLayout) findViewById(R.id.areamodlayout);
		spinner = (Spinner) findViewById(R.id.spinner); /* 创建下拉列表 */
		// The list is appended to on every call, so findviewbyid must run only once, or the
		// entries repeat.
		fcnamearray.add("请选择");
		fcnamearray.add("济南");
		fcnamearray.add("泰安");
		fcnamearray.add("莱芜");
		fourmadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fcnamearray);
		fourmadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(fourmadapter);
		spinner.setOnItemSelectedListener(new SpinnerSelectedListener());

	}

	/**
	 * commit writes synchronously, so the blank values are stored before the activity finishes.
	 */
	private void dologout() {
		Editor editor = preferences.edit();
		editor.putString("username", "");
		editor.putString("uid", "");
		editor.putString("userhead", "");
		editor.putString("usertype", "");
		editor.commit();
		finish();
	}

	// 修改
	private void update(String uid, final String sex, String area) {

		System.out.println("uid=>" + uid);
		System.out.println("sex=>" + sex);
		System.out.println("area=>" + area);

		AjaxParams params = new AjaxParams();
		params.put("userid", uid);
		params.put("sex", sex);
		params.put("area", area);

		// The charset is set on the shared client, so it stays UTF-8 for this request and every
		// later one.
		fh.configCharset("UTF-8");
		fh.post(MyConstants.Config.appc + "index.php?m=member&c=index&a=ajnupdateuser&app=1", params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				System.out.println(t.toString());
				try {
					JSONObject jsonresult = new JSONObject(t.toString());
					// The server reports success with "succeed" equal to "1". A missing key throws
					// JSONException, which shows the same failure toast.
					if (jsonresult.getString("succeed").equals("1")) {
						Toast.makeText(context, "修改成功", Toast.LENGTH_LONG).show();
						// For example, choosing spinner position 2 calls update(uid, "",
						// fcnamearray.get(2)), so sex is empty and this branch closes the area
						// editor and reinstalls areamodlistener.
						if (sex.equals("")) {
							areashow.setVisibility(View.VISIBLE);
							areamodlayout.setVisibility(View.GONE);
							areamod.setText("修改");
							areamod.setTextColor(Color.rgb(220, 220, 220));
							areamod.setOnClickListener(areamodlistener);
						} else {
							sexshow.setVisibility(View.VISIBLE);
							sexmodlayout.setVisibility(View.GONE);
							sexmod.setText("修改");
							sexmod.setTextColor(Color.rgb(220, 220, 220));
							sexmod.setOnClickListener(sexmodlistener);
						}
					} else {
						Toast.makeText(context, "修改失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(context, "修改失败", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				t.printStackTrace();
				Toast.makeText(context, context.getString(R.string.noconnect), Toast.LENGTH_LONG).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	/**
	 * Each call builds a new dialog and replaces the field. The album and camera buttons start
	 * activities whose results come back in onActivityResult.
	 */
	private void domodhead() {

		bbsphotodialog = new Bbs_Photo_Dialog(context);
		bbsphotodialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bbsphotodialog.setCanceledOnTouchOutside(true);
		bbsphotodialog.show();
		View dialogview = bbsphotodialog.getCustomView();
		bbsalbum = (Button) dialogview.findViewById(R.id.bbsalbum);
		bbsalbum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				User_Activity.this.startActivityForResult(intent, 2);
			}
		});
		bbscamera = (Button) dialogview.findViewById(R.id.bbscamera);
		bbscamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The camera writes the full image to this fixed file, so request 1 returns no
				// useful data and onActivityResult reads the file back instead.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PictureUtil.getAlbumPath() + "head_temp.jpg")));
				User_Activity.this.startActivityForResult(intent, 1);
			}
		});
		bbsphotocancel = (Button) dialogview.findViewById(R.id.bbscancel);
		bbsphotocancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bbsphotodialog.dismiss();
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 is handled before the null check on data, because the camera result is found
		// through the file and not through the returned intent.
		if (resultCode != Activity.RESULT_CANCELED) {
			if (requestCode == 1) {
				File picture = new File(PictureUtil.getAlbumPath() + "head_temp.jpg");
				startPhotoZoom(Uri.fromFile(picture));
			}

			if (data != null) {
				if (requestCode == 2) {
					startPhotoZoom(data.getData());
				}
				if (requestCode == 3) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// The crop activity returns the bitmap itself in the "data" extra, because
						// startPhotoZoom asks for return-data.
						Bitmap photo = extras.getParcelable("data");
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
						cover_user_photo.setImageBitmap(photo);
						save(photo);
						// The dialog is dismissed only after a successful crop; backing out of the
						// camera or gallery leaves it open.
						bbsphotodialog.dismiss();
					}
				}
			}
		}
	}

	/**
	 * Overwrites small_head_temp.jpg at quality 100 and uploads it only if the write succeeded;
	 * any exception is printed and the upload is skipped.
	 */
	private void save(Bitmap photo) {
		String headpath = PictureUtil.getAlbumPath() + "small_head_temp.jpg";
		try {
			FileOutputStream fos = new FileOutputStream(new File(headpath));
			photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			uploadtoserver(headpath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadtoserver(String headpath) {

		AjaxParams params = new AjaxParams();
		params.put("userid", uid);
		params.put("type", "head");
		// If the file cannot be opened, the exception is printed and the request is still sent,
		// with only userid and type.
		try {
			params.put("uploadfile", new File(headpath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		fh.post(MyConstants.Config.appc + "uploadimg.php", params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonobject = new JSONObject(t.toString());
					String result = jsonobject.getString("imgurl");
					// A non-empty "imgurl" counts as success, but the avatar is then loaded from a
					// path built from uid, not from imgurl; for uid "42" that is appc +
					// "uploadfile/avatar/42.jpg", and the same URL is saved as userhead.
					if (!result.equals("")) {
						fb.display(cover_user_photo, MyConstants.Config.appc + "uploadfile/avatar/" + uid + ".jpg");
						Editor editor = preferences.edit();
						editor.putString("userhead", MyConstants.Config.appc + "uploadfile/avatar/" + uid + ".jpg");
						editor.commit();
						Toast.makeText(context, context.getString(R.string.reupload_head_success), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, context.getString(R.string.reupload_head_failure), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Log.v("Fragment_Bbs", "shangchuan onFailure");
				Toast.makeText(context, context.getString(R.string.reupload_head_failure), Toast.LENGTH_LONG).show();
				t.printStackTrace();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Asks the system crop activity for a square 1:1 crop scaled to 64×64 and returned inline. The
	 * result arrives as request 3.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * The sex link works as a toggle: the first click opens the picker and swaps in a cancel
	 * handler, and cancel restores the view and puts this listener back. update's success callback
	 * also puts it back.
	 */
	private OnClickListener sexmodlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			sexshow.setVisibility(View.GONE);
			sexmodlayout.setVisibility(View.VISIBLE);
			sexmod.setText("取消");
			sexmod.setTextColor(Color.BLUE);
			sexmod.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					sexshow.setVisibility(View.VISIBLE);
					sexmodlayout.setVisibility(View.GONE);
					sexmod.setText("修改");
					sexmod.setTextColor(Color.rgb(220, 220, 220));
					sexmod.setOnClickListener(sexmodlistener);
				}
			});

		}
	};

	/**
	 * Works like sexmodlistener, but for the area view and spinner.
	 */
	private OnClickListener areamodlistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			areashow.setVisibility(View.GONE);
			areamodlayout.setVisibility(View.VISIBLE);
			areamod.setText("取消");
			areamod.setTextColor(Color.BLUE);
			areamod.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					areashow.setVisibility(View.VISIBLE);
					areamodlayout.setVisibility(View.GONE);
					areamod.setText("修改");
					areamod.setTextColor(Color.rgb(220, 220, 220));
					areamod.setOnClickListener(areamodlistener);
				}
			});

		}
	};

	/**
	 * Fetches the profile by uid with a GET request. On success it fills the sex and area labels
	 * and only then enables the two edit links. A malformed reply is printed and leaves the links
	 * without handlers.
	 */
	public void getuserdata(String userid) {

		String userurl = MyConstants.Config.appc + "index.php?m=member&c=index&a=getuserinfobyid&app=1&uid=" + userid;
		System.out.println(userurl);
		fh.get(userurl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				System.out.println(t.toString());
				super.onSuccess(t);
				try {
					JSONObject datajson = new JSONObject(t.toString());

					sexshow.setText("性别：" + datajson.getString("sex"));
					sexmod.setOnClickListener(sexmodlistener);
					areashow.setText("地区：" + datajson.getString("area"));
					// The view is looked up again here; this is the same view findviewbyid already
					// stored.
					areamod = (TextView) findViewById(R.id.areamod);
					areamod.setOnClickListener(areamodlistener);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(context, context.getString(R.string.validation_failed), Toast.LENGTH_LONG).show();
			}

		});

	}

	/**
	 * Spinner emits position 0 when it is first laid out, so the position > 0 check keeps the
	 * placeholder from sending an update.
	 */
	class SpinnerSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position > 0) {
				areashow.setText("地区：" + fcnamearray.get(position));
				update(uid, "", fcnamearray.get(position));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// StatService is given every resume and pause so that it can measure the time spent on
		// this screen.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
