/*
 * Shows the comments addressed to one user, whose uid comes from the "uid" intent extra, in a
 * pull-to-refresh list that loads 20-row pages from the comment server. Each page is parsed into
 * Hd_Pl_Model rows. Page 1 replaces the list on first load and on refresh, and later pages are
 * appended on load-more. Unread rows are reported back to the server in one batch, and the global
 * unread counter drops by that batch size. Tapping a row parses its comment id to open the related
 * news or forum article. The adapter reads the same list object the activity fills, so every
 * change ends with notifyDataSetChanged.
 */
package com.e23.ajn.pc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.hd.Hd_Content_Activity;
import com.e23.ajn.hd.Hd_Pl_Model;
import com.e23.ajn.hd.JsonUtils_Hd;
import com.e23.ajn.news.News_Content_Activity;
import com.e23.ajn.utils.BaseActivity;
import com.e23.ajn.utils.Util;
import com.e23.ajn.utils.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class Pltome extends BaseActivity implements XListView.IXListViewListener {
	private XListView PostListView;
	private ImageView backbutton;
	private TextView topbartxt;
	private RelativeLayout refreshing;
	private Context context;
	private String showuid;
	/**
	 * Built over zhutiealllist itself rather than a copy, so clearing or appending that list and
	 * notifying the adapter is how the screen updates.
	 */
	private ItemAdapterWt zhutieadapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_bg_small)
			.showImageForEmptyUri(R.drawable.default_bg_small)
			.showImageOnFail(R.drawable.default_bg_small).cacheInMemory(true)
			.cacheOnDisc(true).considerExifParams(true).build();
	private FinalHttp fh = new FinalHttp();
	private Bitmap noimgbitmap;
	/**
	 * Number of the last page requested by load-more; it is raised before the request and lowered
	 * again if the request fails.
	 */
	private int page = 1;
	/**
	 * Makes the full-screen loading overlay appear only for the very first request, not for later
	 * pull-to-refresh.
	 */
	private boolean firstload = true;
	/**
	 * Holds only the most recently parsed page; zhutiealllist below accumulates every row shown.
	 */
	private List<Hd_Pl_Model> zhutielist = new ArrayList<Hd_Pl_Model>();
	private List<Hd_Pl_Model> zhutiealllist = new ArrayList<Hd_Pl_Model>();
	/**
	 * Scratch model shared by getView and the row click handlers; each call overwrites it, so it
	 * only holds the row being bound or clicked at that moment.
	 */
	private Hd_Pl_Model hlm = new Hd_Pl_Model();
	Drawable drawable;
	/**
	 * Maps comment id to a like flag; every loaded id is stored as false, and getView chooses the
	 * zan or nozan icon from it.
	 */
	private HashMap<String, Boolean> HtZanMap = new HashMap<String, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pltome);
		context = this;
		zhutieadapter = new ItemAdapterWt(context, zhutiealllist);
		noimgbitmap = readBitMap(context, R.drawable.ic_no_img_acviity);
		drawable = getResources().getDrawable(R.drawable.point);
		showuid = getIntent().getStringExtra("uid");
		findviewbyid();
		initdata();
	}

	private void findviewbyid() {
		backbutton = (ImageView) findViewById(R.id.back);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		topbartxt = (TextView) findViewById(R.id.topbar_textview);
		topbartxt.setText("评论我的");
		refreshing = (RelativeLayout) findViewById(R.id.refreshing);
		PostListView = (XListView) findViewById(R.id.post_content);
		PostListView.setXListViewListener(this);
		PostListView.setDividerHeight(0);
		PostListView.setPullRefreshEnable(true);// 设置允许下拉
		PostListView.setPullLoadEnable(true);// 设置允许加载更多
	}

	// 加载初始化数据
	private void initdata() {
		if (firstload) {
			refreshing.setVisibility(View.VISIBLE);
			firstload = false;
		}
		// Always asks for page 1, so a refresh replaces the list instead of continuing from the
		// current page.
		String zhutieurl = MyConstants.Config.appc
				+ "index.php?m=comment&c=newscomment&a=getpltome&uid="
				+ showuid + "&page=1&commentid=content_1-1-1";
		fh.get(zhutieurl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				zhutiepulltolv(t.toString());
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Stops the overlay and the pull header even on failure, otherwise the list stays
				// stuck in its refreshing state.
				onLoad();
				Toast.makeText(context, context.getString(R.string.networkerr),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	// 返回结果
	private void zhutiepulltolv(String json) {
		zhutielist = JsonUtils_Hd.parseJsonHdPl(json);
		if (zhutielist.size() > 0) {
			// The old rows are cleared only once the new page is known to be non-empty, so an
			// empty response leaves the current list on screen.
			zhutiealllist.clear();
			ArrayList<String> idarray = new ArrayList<String>();
			for (int i = 0; i < zhutielist.size(); i++) {
				HtZanMap.put(zhutielist.get(i).getId(), false);
				// Rows whose readed flag is "0" are unread; their ids are collected to be reported
				// in one request.
				if (zhutielist.get(i).getReaded().equals("0")) {
					idarray.add(zhutielist.get(i).getId());
				}
			}
			// Only the server is told; the local models keep readed "0", so these rows still show
			// the unread dot until the next reload.
			updateatstatus(idarray);
			zhutiealllist.addAll(zhutielist);
			// The adapter is attached on each successful page-1 load, which also resets the list's
			// scroll position.
			PostListView.setAdapter(zhutieadapter);
			if (zhutielist.size() < 20) {
				PostListView.setFooterText("暂无评论");
			}
			zhutieadapter.notifyDataSetChanged();
			PostListView.setFooterText(context.getString(R.string.footertitle));
			onLoad();
		} else {
			onLoad();
			PostListView.setFooterText("暂无评论");
		}
	}

	/**
	 * Does nothing for an empty list, so no request is sent when every row is already read.
	 */
	private void updateatstatus(final ArrayList<String> ids) {
		if (ids.size() > 0) {
			String idstr = "";
			for (int i = 0; i < ids.size(); i++) {
				idstr = idstr + ids.get(i) + ",";
			}
			// Ids are joined with a trailing comma and then closed with "0"; for ids 5 and 9 the
			// plid parameter becomes "5,9,0".
			idstr = idstr + "0";
			String zhutieurl = MyConstants.Config.appc
					+ "index.php?m=comment&c=newscomment&a=setcommentstatus&commentid=content_1-1-1&key=API_KEY&plid="
					+ idstr;
			fh.get(zhutieurl, new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					// The shared unread counter is reduced by the number of ids sent, and only
					// when the request succeeds; a failure leaves it unchanged.
					MyConstants.Config.mypltome = MyConstants.Config.mypltome
							- ids.size();
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
				}
			});
		}
	}

	/**
	 * Shared end step for every load path: hides the first-load overlay and stops both the
	 * pull-down header and the load-more footer.
	 */
	private void onLoad() {
		refreshing.setVisibility(View.GONE);
		PostListView.stopRefresh();
		PostListView.stopLoadMore();
		PostListView.setRefreshTime("");
	}

	@Override
	public void onRefresh() {
		initdata();
		// The page counter is reset after the page-1 request is sent, so the next load-more asks
		// for page 2.
		page = 1;
	}

	private void initmorezhutie() {
		PostListView.setFooterText("正在获取数据...");
		// Example: after the first load page is 1; load-more requests page 2 and keeps 2 if it
		// succeeds.
		page = page + 1;
		String url = MyConstants.Config.appc
				+ "index.php?m=comment&c=newscomment&commentid=content_7-8-1&a=getpltome&uid="
				+ showuid + "&page=" + page;
		System.out.println(url);
		fh.get(url, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				addtozhutie(t.toString());
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// The page was not loaded, so the next load-more asks for it again.
				page = page - 1;
				onLoad();
				PostListView.setFooterText(context.getString(R.string.footertitle));
				Toast.makeText(context, context.getString(R.string.networkerr),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	// 获取更多数据
	private void addtozhutie(String morestr) {
		zhutielist = JsonUtils_Hd.parseJsonHdPl(morestr);
		// The list's loading state is ended before parsing the result, so it also ends when the
		// page is empty.
		onLoad();
		if (zhutielist.size() > 0) {
			// New rows go onto the end of the shared list, after the rows already shown.
			zhutiealllist.addAll(zhutielist);
			ArrayList<String> idarray = new ArrayList<String>();
			for (int i = 0; i < zhutielist.size(); i++) {
				HtZanMap.put(zhutielist.get(i).getId(), false);
				if (zhutielist.get(i).getReaded().equals("0")) {
					idarray.add(zhutielist.get(i).getId());
				}
			}
			updateatstatus(idarray);
			zhutieadapter.notifyDataSetChanged();
			// A page with fewer than 20 rows is taken as the last one, and the footer says no more
			// comments remain.
			if (zhutielist.size() < 20) {
				PostListView.setFooterText("没有更多评论了");
			} else {
				PostListView.setFooterText(context.getString(R.string.footertitle));
			}
		} else {
			PostListView.setFooterText("没有更多评论了");
		}
	}

	@Override
	public void onLoadMore() {
		initmorezhutie();
	}

	// 自建adapter
	private class ItemAdapterWt extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private Context context = null;
		private List<Hd_Pl_Model> alllist = new ArrayList<Hd_Pl_Model>();

		public ItemAdapterWt(Context context, List<Hd_Pl_Model> hdlist) {
			this.context = context;
			this.alllist = hdlist;
		}

		@Override
		public int getCount() {
			return alllist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the model; callers needing the row read
			// zhutiealllist directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			hlm = zhutiealllist.get(position);
			ViewHolderWt wtholder;
			// A view is inflated only when none is recycled; the holder stored in its tag saves
			// repeated findViewById lookups on reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.wt_post_lv_item, parent, false);
				wtholder = new ViewHolderWt();
				wtholder.uname = (TextView) convertView
						.findViewById(R.id.avtname);
				wtholder.plcontent = (TextView) convertView
						.findViewById(R.id.post_message);
				wtholder.message = (TextView) convertView
						.findViewById(R.id.post_subject);
				wtholder.contentimg = (ImageView) convertView
						.findViewById(R.id.post_image);
				wtholder.datetime = (TextView) convertView
						.findViewById(R.id.datetime);
				wtholder.writepl = (TextView) convertView
						.findViewById(R.id.writepl);
				wtholder.zan = (TextView) convertView.findViewById(R.id.zan);
				convertView.setTag(wtholder);
			} else {
				wtholder = (ViewHolderWt) convertView.getTag();
			}
			String userHtml = "<font color=\"#69A0C7\">"
					+ hlm.getUsername() + "</font>\\u56de\\u590d\uff1a";
			// The name markup goes through the Util unicode, quote and em filters before
			// Html.fromHtml, and any img tags in it resolve through imageGetter.
			wtholder.uname.setText(Html.fromHtml(Util.filterEm(Util
					.filterquto(Util.unicodeToUtf8(userHtml))), imageGetter,
					null));
			if (hlm.getReaded().equals("0")) {
				// setCompoundDrawables draws with the drawable's current bounds, so they are set
				// to its minimum size first or the dot would not appear.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				wtholder.uname.setCompoundDrawables(drawable, null, null, null);
			} else {
				wtholder.uname.setCompoundDrawables(null, null, null, null);
			}
			wtholder.plcontent
					.setText(Html.fromHtml(Util.filterEm(Util
							.filterquto(Util.unicodeToUtf8(hlm.getContent()))),
							imageGetter, null));
			wtholder.message.setText(hlm.getTitle());
			wtholder.datetime.setText(hlm.getCreat_at());
			wtholder.writepl.setText(hlm.getReplysum());
			wtholder.zan.setText(hlm.getZan());
			// An empty thumb or the fixed logo address shows the preloaded no-image bitmap instead
			// of starting a network load.
			if (hlm.getThumb().equals("")
					|| hlm.getThumb().equals(
							"http://appcms.example/applogo.png")) {
				wtholder.contentimg.setImageBitmap(noimgbitmap);
			} else {
				imageLoader.displayImage(hlm.getThumb(), wtholder.contentimg,
						options, animateFirstListener);
			}
			// Unboxes the stored flag; every id in the list was put into the map when its page
			// loaded.
			if (HtZanMap.get(zhutiealllist.get(position).getId())) {
				Drawable ic_zan = getResources().getDrawable(R.drawable.zan);
				ic_zan.setBounds(0, 0, ic_zan.getMinimumWidth(),
						ic_zan.getMinimumHeight());
				wtholder.zan.setCompoundDrawables(ic_zan, null, null, null);
			} else {
				Drawable ic_zan = getResources().getDrawable(R.drawable.nozan);
				ic_zan.setBounds(0, 0, ic_zan.getMinimumWidth(),
						ic_zan.getMinimumHeight());
				wtholder.zan.setCompoundDrawables(ic_zan, null, null, null);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Re-reads the row by the captured position, because hlm has been overwritten
					// by later getView calls when the tap happens.
					hlm = alllist.get(position);
					String[] info = hlm.getCommentid().split("_");
					// The comment id is split on "_" and then "-"; for "content_12-345-1", po[0]
					// is "12" (category) and po[1] is "345" (item id).
					String[] po = info[1].split("-");
					// Only the "news" and "bbs" types open a screen; rows of any other type ignore
					// the tap.
					if (hlm.getNewstype().equals("news")) {
						Intent intent = new Intent();
						intent.setClass(context, News_Content_Activity.class);
						intent.putExtra("newsid", po[1]);
						intent.putExtra("catid", po[0]);
						intent.putExtra("title", hlm.getTitle());
						intent.putExtra("thumb", hlm.getThumb());
						intent.putExtra("catname", "");
						startActivity(intent);
					}
					if (hlm.getNewstype().equals("bbs")) {
						Intent intent = new Intent();
						intent.setClass(context, Hd_Content_Activity.class);
						intent.putExtra("id", po[1]);
						intent.putExtra("title", hlm.getTitle());
						intent.putExtra("catid", po[0]);
						intent.putExtra("cname", "");
						startActivity(intent);
					}
				}
			});
			return convertView;
		}

		private class ViewHolderWt {
			public TextView uname;
			public TextView zan;
			public TextView plcontent;
			public ImageView contentimg;
			public TextView message;
			public TextView datetime;
			public TextView writepl;
		}
	}

	/**
	 * Decodes a raw resource as RGB_565, two bytes per pixel with no alpha, to keep the
	 * placeholder bitmap small.
	 */
	public Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * Html img src values must be integer drawable resource ids; a non-numeric src throws
	 * NumberFormatException from parseInt.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			int id = Integer.parseInt(source);
			Drawable emoji = getResources().getDrawable(id);
			emoji.setBounds(0, 0, emoji.getIntrinsicWidth(),
					emoji.getIntrinsicHeight());
			return emoji;
		}
	};
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every adapter in the process: an image URI fades in only the
		 * first time it is shown and appears instantly afterwards.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
