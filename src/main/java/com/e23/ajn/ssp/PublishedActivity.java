/*
 * The picked photos live in chosen, which the main grid, the album dialogs and the send button all
 * share. The grid shows chosen plus an add cell; the add cell opens showbuckets, which lists
 * albums from getImageBuckets and opens showimages, whose OK button appends to chosen. Send checks
 * the title and the picks, builds one multipart form with each photo as picN, and posts it behind
 * a progress dialog that both callbacks dismiss.
 */
package com.e23.ajn.ssp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes a 随手拍 post: a title, a few words and up to MAXPIC photos picked from the device's
 * albums (an album list, then a grid of the album's photos to tick). The post and its photos are
 * uploaded in one request; the list (Fragment_Ssp, category 11543) shows it on its next refresh.
 */
public class PublishedActivity extends Activity {
	/**
	 * Cap on picked photos, enforced in showbuckets, in the OK handler of showimages and by
	 * PicAdapter dropping the add cell.
	 */
	public static final int MAXPIC = 9;
	private Context context;
	private FinalHttp fh = new FinalHttp();
	private EditText title, content;
	private GridView grid;
	private PicAdapter picadapter;
	/**
	 * Photos picked so far, in pick order; this order becomes pic1, pic2 and so on in the upload.
	 */
	private List<ImageItem> chosen = new ArrayList<ImageItem>();
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ssp_published);
		context = this;
		findViewById(R.id.ssp_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.ssp_send).setOnClickListener(sendlistener);
		title = (EditText) findViewById(R.id.ssp_title);
		content = (EditText) findViewById(R.id.ssp_content);
		grid = (GridView) findViewById(R.id.ssp_grid);
		picadapter = new PicAdapter();
		grid.setAdapter(picadapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cell at index chosen.size() is the add cell only while fewer than MAXPIC are
				// picked; with nine picked there are nine cells, all photos, so every tap removes
				// one.
				if (position == chosen.size()) {
					showbuckets();
				} else {
					// a tap on a picked photo takes it out again
					chosen.remove(position);
					picadapter.notifyDataSetChanged();
				}
			}
		});
	}

	/** The device's photos grouped by album, in the order the media store lists them. */
	public List<ImageBucket> getImageBuckets() {
		LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// No sort order is passed, so albums and photos come in whatever order the media store
		// returns; a null cursor yields an empty list.
		Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				String name = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				// The LinkedHashMap groups rows by album name while keeping each album at the
				// position of its first photo.
				ImageBucket bucket = buckets.get(name);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = name;
					bucket.imageList = new ArrayList<ImageItem>();
					buckets.put(name, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cur.getString(cur.getColumnIndex(MediaStore.Images.Media._ID));
				item.imagePath = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
				// The full image path doubles as the thumbnail path; the adapters shrink it when
				// decoding.
				item.thumbnailPath = item.imagePath;
				bucket.imageList.add(item);
				bucket.count++;
			}
			cur.close();
		}
		return new ArrayList<ImageBucket>(buckets.values());
	}

	private void showbuckets() {
		// Checked before the media store is queried, so a full selection never opens a dialog.
		if (chosen.size() >= MAXPIC) {
			Toast.makeText(context, getString(R.string.ssp_maxpic, MAXPIC), Toast.LENGTH_SHORT).show();
			return;
		}
		final List<ImageBucket> buckets = getImageBuckets();
		if (buckets.size() == 0) {
			Toast.makeText(context, getString(R.string.ssp_nopic), Toast.LENGTH_SHORT).show();
			return;
		}
		String[] names = new String[buckets.size()];
		for (int i = 0; i < buckets.size(); i++) {
			// Each entry is the album name followed by its photo count in full-width brackets, so
			// an album of 12 photos shows 12 after its name.
			names[i] = buckets.get(i).bucketName + "（" + buckets.get(i).count + "）";
		}
		new AlertDialog.Builder(context).setTitle(R.string.ssp_albums).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showimages(buckets.get(which));
			}
		}).show();
	}

	/** One album's photos to tick; OK adds the ticked ones (up to MAXPIC in all). */
	private void showimages(final ImageBucket bucket) {
		// Buckets are rebuilt on every open, so ticks are restored by comparing paths with chosen;
		// the item objects themselves are new each time.
		for (ImageItem item : bucket.imageList) {
			item.isSelected = false;
			for (ImageItem c : chosen) {
				if (c.imagePath.equals(item.imagePath)) {
					item.isSelected = true;
				}
			}
		}
		final GridView albumgrid = (GridView) LayoutInflater.from(context).inflate(R.layout.ssp_album_grid, null);
		final AlbumAdapter albumadapter = new AlbumAdapter(bucket.imageList);
		albumgrid.setAdapter(albumadapter);
		albumgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = bucket.imageList.get(position);
				// Toggling only flips the flag on the bucket's item; chosen changes only when OK
				// is pressed, and Cancel leaves it as it was.
				item.isSelected = !item.isSelected;
				albumadapter.notifyDataSetChanged();
			}
		});
		new AlertDialog.Builder(context).setTitle(bucket.bucketName).setView(albumgrid)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK only adds: a photo already in chosen is skipped by path, and
						// unticking it here does not take it out. Adding stops at MAXPIC, so with
						// 7 picked and 5 ticked only the first 2 ticked in album order are added.
						for (ImageItem item : bucket.imageList) {
							boolean have = false;
							for (ImageItem c : chosen) {
								if (c.imagePath.equals(item.imagePath)) {
									have = true;
								}
							}
							if (item.isSelected && !have && chosen.size() < MAXPIC) {
								chosen.add(item);
							}
						}
						picadapter.notifyDataSetChanged();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private View.OnClickListener sendlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String mytitle = title.getText().toString().trim();
			// The title is trimmed first, so one of only spaces counts as missing; the content may
			// be empty.
			if (mytitle.equals("")) {
				Toast.makeText(context, getString(R.string.ssp_notitle), Toast.LENGTH_SHORT).show();
				return;
			}
			if (chosen.size() == 0) {
				Toast.makeText(context, getString(R.string.ssp_needpic), Toast.LENGTH_SHORT).show();
				return;
			}
			SharedPreferences preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			AjaxParams params = new AjaxParams();
			// Identity comes from the userinfo preferences; with no login stored the post goes out
			// as uid 0 with an empty username.
			params.put("uid", preferences.getString("uid", "0"));
			params.put("username", preferences.getString("username", ""));
			params.put("title", mytitle);
			params.put("content", content.getText().toString().trim());
			// picsum tells the server how many picN parts follow, numbered from 1.
			params.put("picsum", chosen.size() + "");
			try {
				for (int i = 0; i < chosen.size(); i++) {
					// A photo file that no longer exists throws here, which aborts the send before
					// any request or progress dialog starts.
					params.put("pic" + (i + 1), new File(chosen.get(i).imagePath));
				}
			} catch (FileNotFoundException e) {
				Toast.makeText(context, getString(R.string.ssp_pic_gone), Toast.LENGTH_LONG).show();
				return;
			}
			pd = ProgressDialog.show(context, "", getString(R.string.wait_msg));
			fh.post(MyConstants.Config.appcms + "index.php?m=content&c=ssp&a=publish", params, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					pd.dismiss();
					try {
						// Only a JSON reply whose succeed field is the string 1 counts as success
						// and closes the page; any other value, a missing field or an unparsable
						// body falls through to the failure toast.
						if (new JSONObject(t.toString()).getString("succeed").equals("1")) {
							Toast.makeText(context, getString(R.string.ssp_publish_ok), Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(context, getString(R.string.ssp_publish_fail), Toast.LENGTH_LONG).show();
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

	private static Bitmap thumbnail(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height, a sixteenth of the pixels, so a 4000×3000
		// photo becomes 1000×750. decodeFile returns null if the file cannot be decoded.
		opts.inSampleSize = 4;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** The picked photos, then an "add" cell while fewer than MAXPIC are picked. */
	private class PicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One extra cell for adding while below MAXPIC: 3 picked give 4 cells, 9 picked give
			// 9.
			return chosen.size() < MAXPIC ? chosen.size() + 1 : chosen.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				iv = (ImageView) LayoutInflater.from(context).inflate(R.layout.ssp_pic_item, parent, false);
			}
			if (position == chosen.size()) {
				iv.setImageResource(R.drawable.ssp_addpic);
			} else {
				iv.setImageBitmap(thumbnail(chosen.get(position).thumbnailPath));
			}
			return iv;
		}
	}

	/**
	 * Grid of one album's photos, each with a checkbox that mirrors its item's isSelected; it
	 * reads the bucket's own list, so flag changes appear after notifyDataSetChanged.
	 */
	private class AlbumAdapter extends BaseAdapter {
		private List<ImageItem> items;

		AlbumAdapter(List<ImageItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(context).inflate(R.layout.ssp_album_item, parent, false);
			}
			ImageItem item = items.get(position);
			((ImageView) v.findViewById(R.id.album_img)).setImageBitmap(thumbnail(item.thumbnailPath));
			((CheckBox) v.findViewById(R.id.album_check)).setChecked(item.isSelected);
			return v;
		}
	}
}
