/*
 * Lets a logged-in user send a post with an optional picture. onCreate reads the extras and the
 * login from the userinfo preferences; without a login it opens UserLogin and closes itself. The
 * picture text switches between two listeners: picking saves the chosen image as a JPEG file and
 * turns the text into a delete action, and deleting clears the path and turns it back. Send checks
 * that both fields are filled, builds the request parameters with the file when picpath is set,
 * and holds a progress dialog until the server answers.
 */
package com.e23.ajn.hd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.utils.PictureUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a new 互动 post in the category of the "catid" extra ("cname" names it in the header):
 * a title, the text and an optional picture from the gallery. Needs a logged-in user. On success it
 * sets result 8 (MainActivity turns it into Config.hdlistrefresh, which makes Hd_List reload).
 */
public class HdFatie extends Activity {
	private Context context;
	private FinalHttp fh = new FinalHttp();
	/**
	 * loginuid and loginuname are read once in onCreate and sent with the post as userid and
	 * username.
	 */
	private String catid, cname, loginuid, loginuname;
	private EditText title, content;
	private ImageView pic;
	private TextView addpic, send;
	/**
	 * An empty string means no picture. Only a successful pick sets a path, and the delete
	 * listener empties it again.
	 */
	private String picpath = "";
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_fatie);
		context = this;
		// Replies are decoded as gbk before the JSON check in sendlistener.
		fh.configCharset("gbk");
		catid = getIntent().getStringExtra("catid");
		cname = getIntent().getStringExtra("cname");
		SharedPreferences preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		loginuid = preferences.getString("uid", "0");
		loginuname = preferences.getString("username", "");
		// "0" is the default when no uid is stored, so both it and an empty value mean nobody is
		// logged in. finish and return stop before any view is wired, so the send handler never
		// runs without a uid.
		if (loginuid.equals("0") || loginuid.equals("")) {
			Intent intent = new Intent();
			intent.setClass(this, UserLogin.class);
			intent.putExtra("layoutshow", "1");
			startActivity(intent);
			finish();
			return;
		}
		findViewById(R.id.fatie_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.fatie_cname)).setText(getString(R.string.hd_fatie_to, cname == null ? "" : cname));
		title = (EditText) findViewById(R.id.fatie_title);
		content = (EditText) findViewById(R.id.fatie_content);
		pic = (ImageView) findViewById(R.id.fatie_pic);
		addpic = (TextView) findViewById(R.id.fatie_addpic);
		addpic.setOnClickListener(addpiclistener);
		send = (TextView) findViewById(R.id.fatie_send);
		send.setOnClickListener(sendlistener);
	}

	private View.OnClickListener addpiclistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Request code 2 is the one onActivityResult checks for.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, 2);
		}
	};

	private View.OnClickListener delpiclistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the path is cleared; the saved file stays on disk, but send no longer attaches
			// it.
			picpath = "";
			pic.setImageBitmap(null);
			pic.setVisibility(View.GONE);
			addpic.setText(R.string.hd_addpic);
			// The listener swap makes the same text act as "add picture" again.
			addpic.setOnClickListener(addpiclistener);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without a Uri changes nothing, and any earlier picture
		// stays.
		if (requestCode == 2 && data != null && data.getData() != null) {
			Uri uri = data.getData();
			try {
				Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				// Every pick writes to the same file name, so a new picture overwrites the
				// previous one and at most one file is attached.
				String path = PictureUtil.getAlbumPath() + "hdfatie.jpg";
				FileOutputStream fos = new FileOutputStream(new File(path));
				// The bitmap is re-encoded as JPEG at quality 90, whatever format the gallery
				// image had.
				photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
				// picpath is set only after the file is written and closed. If decoding or writing
				// throws, the old path and preview stay, and a toast reports the failure.
				picpath = path;
				pic.setImageBitmap(photo);
				pic.setVisibility(View.VISIBLE);
				addpic.setText(R.string.hd_delpic);
				// From now on a tap on the text removes the picture instead of picking one.
				addpic.setOnClickListener(delpiclistener);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, getString(R.string.hd_pic_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private View.OnClickListener sendlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String mytitle = title.getText().toString().trim();
			String mycontent = content.getText().toString().trim();
			// Both values are trimmed, so a title or text made only of whitespace counts as empty.
			if (mytitle.equals("") || mycontent.equals("")) {
				Toast.makeText(context, getString(R.string.hd_fatie_empty), Toast.LENGTH_SHORT).show();
				return;
			}
			AjaxParams params = new AjaxParams();
			params.put("catid", catid);
			params.put("userid", loginuid);
			params.put("username", loginuname);
			params.put("title", mytitle);
			params.put("content", mycontent);
			if (!picpath.equals("")) {
				try {
					// If the file has disappeared since it was picked, the exception is printed
					// and the post goes out without a picture.
					params.put("uploadfile", new File(picpath));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// The dialog blocks the screen until one of the two callbacks dismisses it.
			pd = ProgressDialog.show(context, "", getString(R.string.wait_msg));
			fh.post(MyConstants.Config.appc + "index.php?m=content&c=hd&a=fatie", params, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					pd.dismiss();
					try {
						// Any reply other than JSON with succeed equal to "1" ends at the failure
						// toast below. That includes text that is not JSON and a missing succeed
						// key, both of which throw JSONException.
						if (new JSONObject(t.toString()).getString("succeed").equals("1")) {
							Toast.makeText(context, getString(R.string.hd_fatie_ok), Toast.LENGTH_SHORT).show();
							// The result code is set before finish so that it reaches the activity
							// that started this one.
							setResult(8);
							finish();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(context, getString(R.string.hd_fatie_fail), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					pd.dismiss();
					Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
			});
		}
	};
}
