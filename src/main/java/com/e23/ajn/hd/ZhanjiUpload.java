/*
 * Lets a logged-in user send a game result made of the truename, phone and zhanji fields plus one
 * picked image, in two requests. The image is saved to a fixed file and posted to uploadimg.php.
 * The imgurl that reply returns is then sent with the form fields to zhanjiupload.php. The
 * uploaded flag and the upload control's label and listener switch together between a pick state
 * and a delete state. Users with no stored uid are sent to the login screen.
 */
package com.e23.ajn.hd;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.utils.PictureUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 游戏成绩上传
 */
public class ZhanjiUpload extends Activity {

	private TextView backbtn;
	private Context context;
	private FinalBitmap fb;
	private EditText nickname, truename, phone, zhanji;
	private ImageView thumb;
	private ImageView shiyitu;
	/**
	 * Image address from the shiyitu extra, shown small in the form and full size in a dialog when
	 * tapped.
	 */
	private String sytimg = "";
	private TextView upload;
	private Button tijiao;
	private ProgressDialog pd;
	private SharedPreferences preferences;
	private FinalHttp fh = new FinalHttp();
	private String mytruename = "";
	private String myphone = "";
	private String myzhanji = "";
	/**
	 * True only while a picked image is held and not deleted; tijiaolistener refuses to submit
	 * without it.
	 */
	private boolean uploaded = false;
	private String title = "";
	private String thumbstr = "";

	private String loginuname = ""; // 资料中的用户名
	/**
	 * Stays "0" when no user is stored, and onCreate treats that value as logged out.
	 */
	private String loginuid = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhanji);
		context = this;
		fb = FinalBitmap.create(context);
		Intent i = getIntent();
		title = i.getStringExtra("title");
		sytimg = i.getStringExtra("shiyitu");
		findviewbyid();

		preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		loginuid = preferences.getString("uid", "0");
		loginuname = preferences.getString("username", "");
		// finish only schedules the close, so the lines after this block still run and fill the
		// nickname before the activity goes away.
		if (loginuid.equals("0")) {
			Intent intent = new Intent();
			intent.setClass(this, UserLogin.class);
			intent.putExtra("layoutshow", "1");
			startActivity(intent);
			finish();
		}
		nickname.setText(loginuname);
		// The field only displays the stored username; dotijiao sends loginuname itself, not this
		// field's text.
		nickname.setEnabled(false);
		truename.requestFocus();
	}

	private void findviewbyid() {
		backbtn = (TextView) findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nickname = (EditText) findViewById(R.id.nickname);
		truename = (EditText) findViewById(R.id.truename);
		phone = (EditText) findViewById(R.id.phone);
		zhanji = (EditText) findViewById(R.id.zhanji);
		tijiao = (Button) findViewById(R.id.tijiao);
		tijiao.setOnClickListener(tijiaolistener);

		thumb = (ImageView) findViewById(R.id.thumb);
		upload = (TextView) findViewById(R.id.upload);
		upload.setOnClickListener(uploadlistener);

		shiyitu = (ImageView) findViewById(R.id.shiyitu);
		fb.display(shiyitu, sytimg);
		shiyitu.setOnClickListener(sytlistener);
	}

	private View.OnClickListener sytlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			getWindowManager();

			LayoutInflater inflater = LayoutInflater.from(context);
			View imgEntryView = inflater.inflate(R.layout.dialog_photo_entry,
					null);
			// The dialog shows the same image full size and closes when its content is tapped.
			final Dialog dialog = new Dialog(ZhanjiUpload.this,
					R.style.AlertDialog);
			ImageView img = (ImageView) imgEntryView
					.findViewById(R.id.large_image);
			dialog.setContentView(imgEntryView);
			fb.display(img, sytimg);
			imgEntryView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.cancel();
				}
			});
			dialog.show();
		}
	};

	private View.OnClickListener uploadlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			// Request code 2 is the only code onActivityResult handles, so changing it here
			// without changing it there would ignore the picked image.
			startActivityForResult(intent, 2);
		}
	};

	private String zhanjipath = "";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			// With no data, such as after a cancelled pick, nothing changes; an image that cannot
			// be read only shows a failure toast.
			if (data != null) {
				Uri uri = data.getData();
				Bitmap photo = null;
				try {
					photo = MediaStore.Images.Media.getBitmap(
							this.getContentResolver(), uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (photo != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
					thumb.setImageBitmap(photo);
					// save writes the bitmap at full quality to zhanjipath, the file uploadpic
					// later sends.
					save(photo);

					uploaded = true;
					upload.setText("删除图片");
					// Swapping the listener turns the same control into a delete button until
					// delthumblistener swaps it back.
					upload.setOnClickListener(delthumblistener);
				} else {
					Toast.makeText(ZhanjiUpload.this, "上传失败", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private View.OnClickListener delthumblistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the on-screen image and the flag are cleared; the saved file stays until the
			// next pick overwrites it.
			uploaded = false;
			thumb.setImageBitmap(null);
			upload.setText("点击上传");
			upload.setOnClickListener(uploadlistener);
		}
	};

	private void save(Bitmap photo) {
		// The file name is fixed, so only one image is kept at a time under the album path from
		// PictureUtil.
		zhanjipath = PictureUtil.getAlbumPath() + "zhanji.jpg";
		try {
			FileOutputStream fos = new FileOutputStream(new File(zhanjipath));
			photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener tijiaolistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mytruename = truename.getText().toString();
			myphone = phone.getText().toString();
			myzhanji = zhanji.getText().toString();
			// All three text fields must be non-empty and an image must be held; nothing is
			// trimmed, so spaces alone count as content.
			if (!mytruename.equals("") && !myphone.equals("")
					&& !myzhanji.equals("") && uploaded) {
				uploadpic();
			} else {
				Toast.makeText(ZhanjiUpload.this, "请填写完整上传信息并上传图片", Toast.LENGTH_LONG).show();
			}
		}
	};

	private void uploadpic() {
		pd = ProgressDialog.show(context, "", "请稍后...");
		// Back dismisses the progress dialog, and returning false leaves the key unconsumed;
		// requests already started keep running.
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});

		AjaxParams params = new AjaxParams();
		params.put("userid", loginuid);
		params.put("type", "thumb");
		try {
			// A FileNotFoundException here is only logged, and the post below still goes out.
			params.put("uploadfile", new File(zhanjipath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		fh.post(MyConstants.Config.appc + "uploadimg.php", params,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						try {
							JSONObject datajson = new JSONObject(t.toString());
							// A non-empty imgurl starts the second request with that URL; an empty
							// one ends the flow here with an error toast.
							if (!datajson.getString("imgurl").equals("")) {
								thumbstr = datajson.getString("imgurl");
								dotijiao();
							} else {
								pd.dismiss();
								Toast.makeText(ZhanjiUpload.this, "上传成绩绩失败，请联系管理员", Toast.LENGTH_LONG)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						pd.dismiss();
						Toast.makeText(ZhanjiUpload.this, "上传成绩失败，请联系管理员", Toast.LENGTH_LONG)
								.show();
						t.printStackTrace();
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}

	private void dotijiao() {
		AjaxParams params = new AjaxParams();
		params.put("game", title);
		params.put("username", loginuname);
		params.put("truename", mytruename);
		params.put("phone", myphone);
		params.put("zhanji", myzhanji);
		params.put("thumb", thumbstr);
		// Sets UTF-8 on the shared FinalHttp before posting so the text fields are sent in that
		// charset; the setting stays for later requests through fh.
		fh.configCharset("UTF-8");
		fh.post(MyConstants.Config.appc + "zhanjiupload.php", params,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						try {
							JSONObject j = new JSONObject(t.toString());
							// Only a succeed value of "1" counts as success and closes the
							// activity; any other value, or a reply that is not valid JSON, keeps
							// the form open with an error toast.
							if (j.getString("succeed").equals("1")) {
								pd.dismiss();
								Toast.makeText(ZhanjiUpload.this, "上传成绩成功", Toast.LENGTH_LONG)
										.show();
								finish();
							} else {
								pd.dismiss();
								Toast.makeText(ZhanjiUpload.this, "上传成绩失败，请联系管理员", Toast.LENGTH_LONG)
										.show();
							}
						} catch (JSONException e) {
							pd.dismiss();
							Toast.makeText(ZhanjiUpload.this, "上传成绩失败，请联系管理员", Toast.LENGTH_LONG)
									.show();
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						t.printStackTrace();
						pd.dismiss();
						Toast.makeText(ZhanjiUpload.this, "上传成绩失败，请联系管理员", Toast.LENGTH_LONG)
								.show();
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StatService.onPause so the analytics service records when this screen is
		// shown and left.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
