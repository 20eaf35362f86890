/*
 * Shows one category's posts as a scrolling list, loaded as JSON pages from the server and cached
 * in a local database row keyed by the category id plus "b". onCreateView fills the list from that
 * cache, and lazyLoad fetches page 1 once the view exists, the tab is visible and the data is more
 * than 120 seconds old. A pull refresh replaces the list; a pull at the bottom appends the next
 * page, found by page number and the id of the last item. zxalllist backs the adapter, and two
 * maps keyed by post id record up and down votes. The share flow runs in order: choose a target in
 * a dialog, download a picture, then post to that platform.
 */
package com.e23.ajn.hd;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.pc.ShareAuth;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.pc.sixin.Sixin;
import com.e23.ajn.qq.BaseUIListener;
import com.e23.ajn.sina.AccessTokenKeeper;
import com.e23.ajn.sina.StatusesAPI;
import com.e23.ajn.utils.Fx_Dialog;
import com.e23.ajn.utils.MyDataBase;
import com.e23.ajn.utils.PictureUtil;
import com.e23.ajn.utils.Util;
import com.e23.ajn.utils.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.open.t.Weibo;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * XListView calls back into onRefresh and onLoadMore, which send the same page requests as the
 * first load.
 */
public class Hd_List extends Fragment implements XListView.IXListViewListener {
	private View rootview;
	private Context context;
	private XListView HdListView;
	private MyDataBase dataBase;
	private Cursor cr;
	private String catgoryid;
	private String cname;
	private String qianglou = "";
	private ItemAdapter zxitemadapter;
	private SharedPreferences preferences;
	private int zxlastupdate;
	/**
	 * Configured for GBK in onCreateView, then shared by the page loads and the vote requests.
	 */
	private FinalHttp fh = new FinalHttp();
	/**
	 * Last JSON page saved to the database, or the cached one read at start.
	 */
	private String zxcachecontent;
	// ImageLoader
	private DisplayImageOptions optionsheader = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ajn_default_headimg_51).showImageForEmptyUri(R.drawable.userface).showImageOnFail(R.drawable.userface).cacheInMemory(true)
			.cacheOnDisc(true).considerExifParams(true).build();
	/**
	 * Avatars fall back to userface when empty or failed; content images keep the default head
	 * image in all three cases.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ajn_default_headimg_51).showImageForEmptyUri(R.drawable.ajn_default_headimg_51).showImageOnFail(R.drawable.ajn_default_headimg_51)
			.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).build();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Vote state per post id, kept for the whole life of the fragment. A refresh never clears it,
	 * and entries are only added when absent, so a vote survives reloads.
	 */
	private HashMap<String, Boolean> ZxZanMap = new HashMap<String, Boolean>();
	private HashMap<String, Boolean> ZxCaiMap = new HashMap<String, Boolean>();
	private ImageView fatieimg;
	private DisplayMetrics dm;
	private ProgressDialog pd;
	private String lastid;
	/**
	 * Model for the row being bound, overwritten by every getView call and by every item click.
	 */
	private Hd_List_Model hlm = new Hd_List_Model();
	private Drawable drawable;
	/**
	 * Scratch list holding the last parsed page; zxalllist holds everything shown.
	 */
	private List<Hd_List_Model> zxhdlist = new ArrayList<Hd_List_Model>();
	/**
	 * Passed to ItemAdapter as its list object, so appending here and calling notifyDataSetChanged
	 * is what updates the rows.
	 */
	private List<Hd_List_Model> zxalllist = new ArrayList<Hd_List_Model>();
	private int zxpage = 1;
	/**
	 * Together with isViewCreated, this makes lazyLoad wait until the view exists and the page is
	 * on screen, whichever comes last.
	 */
	private boolean isVisible = false;
	private boolean isViewCreated = false;
	private RelativeLayout refreshing;
	private RelativeLayout sinaweibolayout;
	private RelativeLayout txweibolayout;
	private RelativeLayout weixinlayout;
	private RelativeLayout wxpyqlayout;
	private TextView fxcancel;
	private Fx_Dialog fxdialog;
	private Animation animation;
	private TextView refreshtoast;
	//分享参数
	private IWXAPI api;
	public static final String APP_ID = MyConstants.Config.APP_ID;
	private Weibo mWeibo = null;
	/**
	 * Stays true until the first scroll-state change, so onScroll calls made before any user
	 * scroll leave the post button alone.
	 */
	private boolean firstscroll = true;
	private StatusesAPI mStatusesAPI;
	private Oauth2AccessToken mAccessToken;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads cname, catid and qianglou from the arguments, so the fragment must be created with
		// all three set.
		rootview = inflater.inflate(R.layout.hd_list, container, false);
		context = this.getActivity();
		fh.configCharset("gbk");
		cname = this.getArguments().getString("cname");
		catgoryid = this.getArguments().getString("catid");
		qianglou = this.getArguments().getString("qianglou");
		preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		zxitemadapter = new ItemAdapter(context, zxalllist);
		
		dm = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		findviewbyid();
		dataBase = new MyDataBase(context);
		// The cache row key is the category id with "b" appended; puttolistviewZx writes the same
		// key.
		cr = dataBase.query(catgoryid + "b");
		if (!cr.moveToFirst()) {
			// No row yet: an empty one is created under the key that modMethod later writes a
			// fresh page to. zxlastupdate stays 0, so the first visible lazyLoad fetches.
			dataBase.addMethod(catgoryid + "b", "", "");
			zxlastupdate = 0;
			zxcachecontent = "";
		} else {
			zxcachecontent = cr.getString(cr.getColumnIndex("result"));
			zxhdlist = JsonUtils_Hd.parseJsonHdList(zxcachecontent);
			// The parsed list is thrown away and parsed again through initDateZx with updated
			// false, which appends the cached posts to zxalllist without touching the database or
			// the timestamp.
			if (zxhdlist.size() > 0) {
				zxhdlist.clear();
				initDateZx(catgoryid, false, zxcachecontent);
			}
		}
		cr.close();
		// Marked only after the views and cache are ready, so lazyLoad below, or a later
		// setUserVisibleHint, can act.
		isViewCreated = true;
		lazyLoad();
		return rootview;
	}// end oncreate
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A ViewPager calls this on tab changes, possibly before onCreateView; lazyLoad then waits
		// for isViewCreated.
		if (getUserVisibleHint()) {
			isVisible = true;
			lazyLoad();
		} else {
			isVisible = false;
		}
	}
	
	private void lazyLoad() {
		if (isViewCreated && isVisible) {
			// Times are in seconds. zxlastupdate is set only after a network page is stored, so
			// the first visible call always fetches. Example: stored at 1000, shown again at 1100
			// gives 100, no fetch; at 1130 gives 130, which is over 120, so it fetches.
			if ((System.currentTimeMillis() / 1000) - this.zxlastupdate > 120) {
				refreshing.setVisibility(View.VISIBLE);
				initDateZx(catgoryid, true, "");
			}
		}
	}
	
	private void findviewbyid() {
		refreshing = (RelativeLayout) rootview.findViewById(R.id.refreshing);
		HdListView = (XListView) rootview.findViewById(R.id.hdlistview);
		// Loading more is turned on only after a non-empty page has arrived.
		HdListView.setPullLoadEnable(false);
		HdListView.setXListViewListener(this);
		HdListView.setAdapter(zxitemadapter);
		fatieimg = (ImageView) rootview.findViewById(R.id.fatieimg);
		fatieimg.setOnClickListener(fatielistener);
		refreshtoast = (TextView) rootview.findViewById(R.id.refreshtoast);
		// Alpha 200 of 255 leaves the toast background slightly see-through.
		refreshtoast.getBackground().setAlpha(200);
		if (qianglou.equals("1")) {
			fatieimg.setVisibility(View.GONE);
		}
		animation = AnimationUtils.loadAnimation(context, R.anim.hd_toast);
		HdListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 抢楼 lists take no new posts: the button stays hidden there
				if (!qianglou.equals("1")) fatieimg.setVisibility(View.VISIBLE);
				firstscroll = false;
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// After the first state change, every scroll callback hides the button; the next
				// state change shows it again.
				if (!firstscroll) {
					fatieimg.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * With updated true it fetches page 1 over the network and ignores result; with false it
	 * parses result as cached JSON and sends no request.
	 */
	private void initDateZx(final String cateid, final boolean updated, final String result) {
		if (updated) {
			if (Util.isNetworkAvailable(this.getActivity())) {
				// A fresh page 1 resets the counter that initMoreDateZx moves forward.
				zxpage = 1;
				final String url = MyConstants.Config.appc + "index.php?m=content&c=index&a=lists&catid=" + catgoryid + "&page=1&jinghua=0";
				fh.get(url, new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						try {
							// A JSON error is only printed, and onLoad is not reached on that
							// path.
							puttolistviewZx(t.toString(), false, catgoryid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						onLoad();
						Toast.makeText(context, "网络通讯异常", Toast.LENGTH_LONG).show();
					}
				});
			} else {
				onLoad();
				Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
			}
		} else {
			try {
				puttolistviewZx(result, true, cateid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * cacehe is true for database content: the page is appended and nothing is saved. When false,
	 * the list is cleared, the page is saved with the current epoch second, and zxlastupdate is
	 * set, so the page replaces what was shown.
	 */
	public void puttolistviewZx(String result, boolean cacehe, String catid) throws JSONException {
		zxhdlist = JsonUtils_Hd.parseJsonHdList(result);
		// An empty page leaves the current list untouched and only ends the loading state.
		if (zxhdlist.size() > 0) {
			if (!cacehe) {
				zxcachecontent = result;
				if (zxalllist != null) {
					zxalllist.clear();
				}
				// Stored before zxlastupdate is set, with the same second-based clock that
				// lazyLoad compares against.
				dataBase.modMethod(catid + "b", result, (System.currentTimeMillis() / 1000) + "");
				zxlastupdate = (int) (System.currentTimeMillis() / 1000);
			}
			zxalllist.addAll(zxhdlist);
			// Each new id gets false in both vote maps. getView and the vote buttons unbox these
			// entries, so every id shown needs one.
			for (int i = 0; i < zxhdlist.size(); i++) {
				if (!ZxZanMap.containsKey(zxhdlist.get(i).getId())) {
					ZxZanMap.put(zxhdlist.get(i).getId(), false);
				}
				if (!ZxCaiMap.containsKey(zxhdlist.get(i).getId())) {
					ZxCaiMap.put(zxhdlist.get(i).getId(), false);
				}
			}
			zxitemadapter.notifyDataSetChanged();
			onLoad();
			HdListView.setPullLoadEnable(true);
			HdListView.setFooterText(context.getString(R.string.xlistview_footer_hint_normal));
			// Rows become clickable only once some data has loaded.
			HdListView.setOnItemClickListener(ItemClickListener);
		} else {
			onLoad();
			Toast.makeText(context, context.getString(R.string.catgory_noarticle), Toast.LENGTH_LONG).show();
		}
	}// end puttolistviewZx
	@Override
	public void onRefresh() {
		// The spinner used for automatic loads is hidden because the pull header shows its own
		// progress.
		refreshing.setVisibility(View.GONE);
		initDateZx(catgoryid, true, "");
	}//end onRefresh
	
	@Override
	public void onLoadMore() {
		initMoreDateZx();
	}
	
	private void initMoreDateZx() {
		if (Util.isNetworkAvailable(this.getActivity())) {
			// The page number moves forward before the request is sent, and is not moved back if
			// the request fails.
			zxpage++;
			if (zxalllist.size() > 0) {
				// The id of the last post shown goes with the page number. With an empty list,
				// lastid keeps its previous value, which is null before any load.
				lastid = zxalllist.get(zxalllist.size() - 1).getId();
			}
			// Example: on catid 5, after one refresh, this asks for page 2 with lastid set to the
			// last loaded id.
			final String url = MyConstants.Config.appc + "index.php?m=content&c=index&a=lists&catid=" + catgoryid + "&jinghua=0&page=" + zxpage + "&lastid=" + lastid;
			fh.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					addtolistviewZx(t.toString());
				}
				
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					onLoad();
					Toast.makeText(getActivity(), context.getString(R.string.catgory_noarticle), Toast.LENGTH_LONG).show();
				}
			});
			
		} else {
			onLoad();
			Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
		}
	}
	
	private void addtolistviewZx(String morestr) {
		zxhdlist = JsonUtils_Hd.parseJsonHdList(morestr);
		// An empty page means the end: the footer switches to the no-more text, while loading more
		// stays enabled.
		if (zxhdlist.size() != 0) {
			for (int i = 0; i < zxhdlist.size(); i++) {
				if (!ZxZanMap.containsKey(zxhdlist.get(i).getId())) {
					ZxZanMap.put(zxhdlist.get(i).getId(), false);
				}
				if (!ZxCaiMap.containsKey(zxhdlist.get(i).getId())) {
					ZxCaiMap.put(zxhdlist.get(i).getId(), false);
				}
			}
			zxalllist.addAll(zxhdlist);
			if (zxitemadapter != null) {
				zxitemadapter.notifyDataSetChanged();
			}
			onLoad();
			
		} else {
			onLoad();
			HdListView.setFooterText(context.getString(R.string.xlistview_footer_hint_nomore));
		}
	}
	
	/**
	 * Called on every outcome, whether success, empty, failure or no network, to hide the spinner
	 * and stop both the header and the footer animation.
	 */
	private void onLoad() {
		refreshing.setVisibility(View.GONE);
		HdListView.stopRefresh();
		HdListView.stopLoadMore();
	}
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Static and synchronized, so it is shared by every adapter in the process. Each image URI
		 * fades in over 500 ms only the first time it is shown.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Null bitmaps and URIs already shown skip the fade.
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
	private class ItemAdapter extends BaseAdapter {
		private Context context = null;
		/**
		 * Replaced in the constructor by the caller's list, so getCount follows zxalllist.
		 */
		private List<Hd_List_Model> alllist = new ArrayList<Hd_List_Model>();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public ItemAdapter(Context context, List<Hd_List_Model> hdlist) {
			this.context = context;
			alllist = hdlist;
		}
		
		@Override
		public int getCount() {
			return alllist.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position itself, and getItemId does the same. ItemClickListener relies
			// on the id being the index into zxalllist.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Binding reads zxalllist directly and stores the row model in the shared hlm field.
			hlm = zxalllist.get(position);
			ViewHolder holder;
			// A new row inflates hdlv_item and caches its subviews in a ViewHolder tag; a recycled
			// row reuses that tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.hdlv_item, parent, false);
				holder = new ViewHolder();
				holder.headerview = (ImageView) convertView.findViewById(R.id.userface);
				holder.author = (TextView) convertView.findViewById(R.id.author);
				holder.dateline = (TextView) convertView.findViewById(R.id.lastpost);
				holder.message = (TextView) convertView.findViewById(R.id.bbcmessage);
				holder.contentimg = (ImageView) convertView.findViewById(R.id.contentimg);
				holder.replies = (TextView) convertView.findViewById(R.id.replies);
				holder.showzan = (TextView) convertView.findViewById(R.id.shzanbutton);
				holder.tv_ding = (TextView) convertView.findViewById(R.id.replies_ding);
				holder.zantishi = (TextView) convertView.findViewById(R.id.zantishi);
				// 180 of 255 alpha for the vote hint bubble, applied once per inflated row.
				holder.zantishi.getBackground().setAlpha(180);
				holder.showcai = (TextView) convertView.findViewById(R.id.shcaibutton);
				holder.tv_cai = (TextView) convertView.findViewById(R.id.replies_cai);
				holder.shareimg = (ImageView) convertView.findViewById(R.id.shareimg);
				holder.postsx = (TextView) convertView.findViewById(R.id.show_sx);
				holder.hotimg = (ImageView) convertView.findViewById(R.id.hotimg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The avatar URL carries the poster id and a rod value from Util.getRandomString(6).
			imageLoader.displayImage(MyConstants.Config.appc + "userheadshow.php?rod=" + Util.getRandomString(6) + "&userid=" + hlm.getPosterid(), holder.headerview, optionsheader, animateFirstListener);
			holder.author.setText(hlm.getPostername());
			holder.dateline.setText(hlm.getInputtime());
			// The content is passed through filterquto, then filterEm, before HTML parsing.
			// Embedded img tags are resolved by imageGetter, which reads each src as a resource
			// id.
			holder.message.setText(Html.fromHtml(Util.filterEm(Util.filterquto(hlm.getContent())), imageGetter, null));
			holder.replies.setText(hlm.getPlsum());
			holder.showzan.setText(hlm.getDing());
			holder.showcai.setText(hlm.getCai());
			holder.shareimg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Rows always share with act "b", and the row position selects the post.
					doshare("b",position);
				}
			});
			// Set for every bind because rows are recycled: icon_voteup marks an item this user
			// voted up, icon_votedown marks any other.
			if (ZxZanMap.get(zxalllist.get(position).getId())) {
				drawable = getResources().getDrawable(R.drawable.icon_voteup);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.showzan.setCompoundDrawables(drawable, null, null, null);
			} else {
				drawable = getResources().getDrawable(R.drawable.icon_votedown);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.showzan.setCompoundDrawables(drawable, null, null, null);
			}
			// The vote hint appears only on posts whose numeric id divides by 3 and that have no
			// vote yet. Example: id 42 gives 0, so it shows until voted; id 43 gives 1, so it is
			// hidden. A non-numeric id throws NumberFormatException.
			if (Integer.parseInt(zxalllist.get(position).getId()) % 3 == 0) {
				if (ZxZanMap.get(zxalllist.get(position).getId()) || ZxCaiMap.get(zxalllist.get(position).getId())) {
					holder.zantishi.setVisibility(View.GONE);
				} else {
					holder.zantishi.setVisibility(View.VISIBLE);
				}
			} else {
				holder.zantishi.setVisibility(View.GONE);
			}
			if (ZxCaiMap.get(zxalllist.get(position).getId())) {
				drawable = getResources().getDrawable(R.drawable.publicapp_readcountdrawableleft_down_100);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.showcai.setCompoundDrawables(drawable, null, null, null);
			} else {
				drawable = getResources().getDrawable(R.drawable.publicapp_readcountdrawableleft_100);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.showcai.setCompoundDrawables(drawable, null, null, null);
			}
			if (hlm.getThumb().equals("")) {
				holder.contentimg.setVisibility(View.GONE);
			} else {
				holder.contentimg.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams Params = holder.contentimg.getLayoutParams();
				// The thumbnail fills the screen width at 0.6 of it in height; on a
				// 1080-pixel-wide screen that is 1080 by 648.
				Params.height = (int) (dm.widthPixels * 0.6);
				Params.width = dm.widthPixels;
				holder.contentimg.setLayoutParams(Params);
				imageLoader.displayImage(hlm.getThumb(), holder.contentimg, options, animateFirstListener);
			}
			
			holder.showzan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The "+1" label is looked up through the button's parent, so it must sit in
					// the same layout group.
					final TextView tv = (TextView) ((ViewGroup) v.getParent()).findViewById(R.id.replies_ding);
					if (ZxZanMap.get(zxalllist.get(position).getId()) || ZxCaiMap.get(zxalllist.get(position).getId())) {
					}
					String id = zxalllist.get(position).getId();
					boolean tempbool = false;
					// A post already voted either way sends no request, which allows one vote per
					// post while the maps live.
					if (ZxZanMap.get(zxalllist.get(position).getId()) || ZxCaiMap.get(zxalllist.get(position).getId())) {
						tempbool = true;
					}
					if (!tempbool) {
						final String url = MyConstants.Config.appc + "index.php?m=content&c=appcontent&a=dingcai&id=" + id + "&action=ding";
						fh.get(url, new AjaxCallBack<Object>() {
							@Override
							public void onSuccess(Object t) {
								super.onSuccess(t);
								try {
									JSONObject json = new JSONObject(t.toString());
									if (json.getString("succeed").equals("1")) {
										((ViewGroup) v.getParent().getParent().getParent()).findViewById(R.id.zantishi).setVisibility(View.GONE);
										tv.setText("+1");
										tv.setVisibility(View.VISIBLE);
										tv.startAnimation(animation);
										// Hides the "+1" label 1000 ms later, once the hd_toast
										// animation has played.
										new Handler().postDelayed(new Runnable() {
											public void run() {
												tv.setVisibility(View.GONE);
											}
										}, 1000);
										
										((TextView) v).setText((Integer.parseInt(zxalllist.get(position).getDing()) + 1) + "");
										// The count is kept as a string: "12" becomes "13" on both
										// the button and the model, so a rebind shows the new
										// value.
										zxalllist.get(position).setDing((Integer.parseInt(zxalllist.get(position).getDing()) + 1) + "");
										// Marking the vote only after the server reports succeed
										// "1" means a failed request leaves the post open to vote
										// again.
										ZxZanMap.put(zxalllist.get(position).getId(), true);
										drawable = getResources().getDrawable(R.drawable.icon_voteup);
										drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
										((TextView) v).setCompoundDrawables(drawable, null, null, null);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onFailure(Throwable t, int errorNo, String strMsg) {
								super.onFailure(t, errorNo, strMsg);
								Toast.makeText(context, context.getString(R.string.catgory_noarticle), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});
			holder.showcai.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final TextView tv = (TextView) ((ViewGroup) v.getParent()).findViewById(R.id.replies_cai);
					boolean tempbool = false;
					// Either existing vote blocks a down vote, matching the up-vote rule.
					if (ZxZanMap.get(zxalllist.get(position).getId())) {
						tempbool = true;
					} else if (ZxCaiMap.get(zxalllist.get(position).getId())) {
						tempbool = true;
					}
					String id = zxalllist.get(position).getId();
					if (!tempbool) {
						final String url = MyConstants.Config.appc + "index.php?m=content&c=appcontent&a=dingcai&id=" + id + "&action=cai";
						fh.get(url, new AjaxCallBack<Object>() {
							@Override
							public void onSuccess(Object t) {
								super.onSuccess(t);
								try {
									JSONObject json = new JSONObject(t.toString());
									if (json.getString("succeed").equals("1")) {
										((ViewGroup) v.getParent().getParent().getParent()).findViewById(R.id.zantishi).setVisibility(View.GONE);
										tv.setText("+1");
										tv.setVisibility(View.VISIBLE);
										tv.startAnimation(animation);
										new Handler().postDelayed(new Runnable() {
											public void run() {
												tv.setVisibility(View.GONE);
											}
										}, 1000);
										
										((TextView) v).setText((Integer.parseInt(zxalllist.get(position).getCai()) + 1) + "");
										// Same string round trip as for up votes, applied to the
										// cai count.
										zxalllist.get(position).setCai((Integer.parseInt(zxalllist.get(position).getCai()) + 1) + "");
										ZxCaiMap.put(zxalllist.get(position).getId(), true);
										drawable = getResources().getDrawable(R.drawable.publicapp_readcountdrawableleft_down_100);
										drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
										((TextView) v).setCompoundDrawables(drawable, null, null, null);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onFailure(Throwable t, int errorNo, String strMsg) {
								super.onFailure(t, errorNo, strMsg);
								Toast.makeText(context, context.getString(R.string.catgory_noarticle), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});
			holder.postsx.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					SharedPreferences preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
					// A uid of "0", also the default when no uid is stored, counts as logged out,
					// and the tap goes to UserLogin instead of Sixin.
					String loginuid = preferences.getString("uid", "0");
					preferences.getString("username", "");
					if (!loginuid.equals("0")) {
						Intent i = new Intent();
						i.setClass(context, Sixin.class);
						i.putExtra("uid", zxalllist.get(position).getPosterid());
						i.putExtra("uname", zxalllist.get(position).getPostername());
						startActivity(i);
					} else {
						Intent i = new Intent();
						i.setClass(context, UserLogin.class);
						// Sent as the string "1" to the login screen.
						i.putExtra("layoutshow", "1");
						startActivity(i);
					}
				}
			});
			// A hot value of exactly "1" shows the hot badge; any other value hides it on this
			// row.
			if (hlm.getHot().equals("1")) {
				holder.hotimg.setVisibility(View.VISIBLE);
			} else {
				holder.hotimg.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		/**
		 * Holds the subviews found once per inflated row, so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public ImageView headerview;
			public TextView author;
			public TextView dateline;
			public TextView message;
			public ImageView contentimg;
			public TextView replies;
			public TextView showzan;
			public TextView tv_ding;
			public TextView zantishi;
			public TextView showcai;
			public TextView tv_cai;
			public ImageView shareimg;
			public TextView postsx;
			public ImageView hotimg;
		}
	}//end item adapter
	/**
	 * Opens the post detail screen with the row's list fields copied into extras.
	 */
	AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			// The id comes from getItemId and equals the data index. The click also overwrites the
			// shared hlm field.
			hlm = zxalllist.get((int) id);
			intent.setClass(Hd_List.this.getActivity(), Hd_Content_Activity.class);
			intent.putExtra("id", hlm.getId());
			intent.putExtra("title", hlm.getTitle());
			intent.putExtra("catid", catgoryid);
			intent.putExtra("cname", cname);
			intent.putExtra("posterid", hlm.getPosterid());
			intent.putExtra("postername", hlm.getPostername());
			intent.putExtra("plsum", hlm.getPlsum());
			intent.putExtra("ding", hlm.getDing());
			intent.putExtra("cai", hlm.getCai());
			intent.putExtra("videourl", hlm.getVideourl());
			intent.putExtra("inputtime", hlm.getInputtime());
			intent.putExtra("thumb", hlm.getThumb());
			startActivity(intent);
		}
	}; // end ItemClickListener
	private View.OnClickListener fatielistener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(Hd_List.this.getActivity(), HdFatie.class);
			intent.putExtra("cname", cname);
			intent.putExtra("catid", catgoryid);
			// Request code 9 is sent with the category so the posting screen can target it.
			startActivityForResult(intent, 9);
		}
	};
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			// Each img src must be a numeric drawable resource id; any other text throws
			// NumberFormatException here.
			int id = Integer.parseInt(source);
			Drawable d = Hd_List.this.getResources().getDrawable(id);
			// Drawn at the drawable's own size, since Html needs bounds set before it draws.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};
	/**
	 * Shows the share dialog. Each target passes its action key to downloadpic, so a picture is
	 * ready before any platform call. The dialog stays open until a platform path or cancel closes
	 * it.
	 */
	private void doshare(final String act, final int pos) {
		fxdialog = new Fx_Dialog(getActivity());
		fxdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fxdialog.setCanceledOnTouchOutside(true);
		fxdialog.show();
		View v1 = fxdialog.getCustomView();
		sinaweibolayout = (RelativeLayout) v1.findViewById(R.id.sinaweibolayout);
		sinaweibolayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				downloadpic(act, pos, "sinaweibo");
			}
		});
		txweibolayout = (RelativeLayout) v1.findViewById(R.id.txweibolayout);
		txweibolayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				downloadpic(act, pos, "qqweibo");
			}
		});
		weixinlayout = (RelativeLayout) v1.findViewById(R.id.weixinlayout);
		weixinlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				downloadpic(act, pos, "weixin");
			}
		});
		wxpyqlayout = (RelativeLayout) v1.findViewById(R.id.wxpyqlayout);
		wxpyqlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				downloadpic(act, pos, "wxpyq");
			}
		});
		fxcancel = (TextView) v1.findViewById(R.id.fxcancel);
		fxcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				fxdialog.dismiss();
			}
		});
	}
	
	private String downpicname = "";
	
	/**
	 * A progress dialog covers the download. The back key dismisses it, and returning false lets
	 * the key go on to normal handling.
	 */
	private void downloadpic(final String act, final int pos, final String action) {
		pd = ProgressDialog.show(getActivity(), "", context.getString(R.string.wait_msg));
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pd.dismiss();
				}
				return false;
			}
		});
		
		// Each share saves under a new random name ending in ".jpg" in the album folder.
		downpicname = Util.getRandomString(6) + ".jpg";
		fximgurl = zxalllist.get(pos).getThumb();
		// A thumbnail that is empty, or whose URL contains none of .jpg, .jpeg or .png, is
		// replaced by the app's share logo on the server. A thumbnail ending in ".gif" therefore
		// shares the logo.
		if (fximgurl.equals("")) {
			fximgurl = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
		} else {
			if (fximgurl.indexOf(".jpg") > -1 || fximgurl.indexOf(".jpeg") > -1 || fximgurl.indexOf(".png") > -1) {
			} else {
				fximgurl = MyConstants.Config.appc + "ajnapi/fxapplogo.jpg";
			}
		}
		// A separate client created here, not the GBK-configured field.
		final FinalHttp fh = new FinalHttp();
		fh.download(fximgurl, PictureUtil.getAlbumPath() + downpicname, new AjaxCallBack<File>() {
			@Override
			public void onSuccess(File t) {
				super.onSuccess(t);
				pd.dismiss();
				// Continues to the four-argument overload with the saved file name and the chosen
				// target.
				doshare(act, downpicname, action, pos);
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				pd.dismiss();
				Toast.makeText(getActivity(), context.getString(R.string.downpic_fail), Toast.LENGTH_SHORT).show();
			}
		});
	}//end downloadpic
	private String fximgurl = "";
	private String fxtitle = "";
	private String fxurl = "";
	/**
	 * act is not read here. action picks the platform, and the shared link is the post's show page
	 * with fx=1 added.
	 */
	private void doshare(String act, final String picname, final String action, int pos) {
		fxtitle = zxalllist.get(pos).getTitle();
		fxurl = MyConstants.Config.appc + "index.php?m=content&c=index&a=show&catid=" + catgoryid + "&id=" + zxalllist.get(pos).getId() + "&fx=1";
		if (action.equals("sinaweibo")) {
			mAccessToken = AccessTokenKeeper.readAccessToken(context);
			// Milliseconds left on the stored token, divided by 1000, give seconds. Zero or less
			// sends the user to ShareAuth with act "sina" and does not post.
			final long weibo_expires = (Long.parseLong(mAccessToken.getExpiresTime() + "") - System.currentTimeMillis()) / 1000;
			if (weibo_expires > 0) {
				mStatusesAPI = new StatusesAPI(mAccessToken);
				// The text is the title followed directly by the link, uploaded with the
				// downloaded file decoded as a bitmap.
				mStatusesAPI.upload(fxtitle + fxurl, BitmapFactory.decodeFile(PictureUtil.getAlbumPath() + picname), null, null, mListener);
				Toast.makeText(context, "开始发送信息...", Toast.LENGTH_LONG).show();
			} else {
				Intent i = new Intent();
				i.setClass(context, ShareAuth.class);
				i.putExtra("act", "sina");
				startActivity(i);
			}
		}
		//腾讯微博
		if (action.equals("qqweibo")) {
			// A new Tencent instance is stored in the shared config and given the openid and token
			// saved in the userinfo preferences.
			MyConstants.Config.mTencent = Tencent.createInstance(MyConstants.Config.mAppid, context.getApplicationContext());
			final String openid = preferences.getString("openid", "");
			MyConstants.Config.mTencent.setOpenId(openid);
			String access_token = preferences.getString("access_token", "");
			String expires_in = preferences.getString("expires_in", "");
			final long weibo_expires;
			// A missing expiry becomes "0", which makes the remaining time negative, so the user
			// is sent to authorize with act "qq".
			if (expires_in.equals("")) {
				expires_in = "0";
			}
			MyConstants.Config.mTencent.setAccessToken(access_token, ((Long.parseLong(expires_in) - System.currentTimeMillis()) / 1000) + "");
			// expires_in is treated as an absolute time in epoch milliseconds. Example: now plus
			// 3,600,000 gives 3600 seconds, so the post is sent.
			weibo_expires = (Long.parseLong(expires_in) - System.currentTimeMillis()) / 1000;
			if (weibo_expires > 0) {
				Toast.makeText(context, "开始发送信息...", Toast.LENGTH_LONG).show();
				String filePath = PictureUtil.getAlbumPath() + picname;
				mWeibo = new Weibo(context, MyConstants.Config.mTencent.getQQToken());
				mWeibo.sendPicText(fxtitle + fxurl, filePath, new TQQApiListener(context));
			} else {
				Intent i = new Intent();
				i.setClass(context, ShareAuth.class);
				i.putExtra("act", "qq");
				startActivity(i);
			}
		}
		if (action.equals("weixin")) {
			api = WXAPIFactory.createWXAPI(context, APP_ID);
			api.registerApp(APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = fxurl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = fxtitle;
			msg.description = fxtitle;
			// The downloaded picture is scaled to a 100 by 100 thumbnail, and the full bitmap is
			// recycled once the small one exists.
			if (!picname.equals("")) {
				Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath() + picname);
				Bitmap thumbBmp = Util.zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
			} else {
				msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ajnapilogo), true);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = Util.buildTransaction("webpage");
			req.message = msg;
			// Session scene sends to a chat; the wxpyq branch below differs only in using the
			// timeline scene.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			// The dialog closes as soon as the request goes out, with no wait for a result.
			fxdialog.dismiss();
		}//end wexin
		if (action.equals("wxpyq")) {
			api = WXAPIFactory.createWXAPI(context, APP_ID);
			api.registerApp(APP_ID);
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = fxurl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = fxtitle;
			msg.description = fxtitle;
			if (!picname.equals("")) {
				Bitmap bmp = BitmapFactory.decodeFile(PictureUtil.getAlbumPath() + picname);
				Bitmap thumbBmp = Util.zoomImage(bmp, 100, 100);
				bmp.recycle();
				msg.thumbData = Util.bmpToByteArray2(thumbBmp, true);
			} else {
				msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ajnapilogo), true);
			}
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = Util.buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
			fxdialog.dismiss();
		}
	}
  //腾讯微博发送
	private class TQQApiListener extends BaseUIListener {
		public TQQApiListener(Context mContext) {
			super(mContext);
		}
		
		@Override
		public void onError(UiError e) {
			super.onError(e);
			Toast.makeText(context, "发送失败", Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onComplete(Object arg0) {
			fxdialog.dismiss();
			Toast.makeText(context, "已发送", Toast.LENGTH_LONG).show();
		}
	}
	//新浪微博
	private RequestListener mListener = new RequestListener() {
		
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				// Success is recognized by the response starting with a created_at JSON field. Any
				// other non-empty body counts as failure, and an empty one shows nothing.
				if (response.startsWith("{\"created_at\"")) {
					fxdialog.dismiss();
					Toast.makeText(context, "发送成功", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "发送失败", Toast.LENGTH_LONG).show();
				}
			}
		}
		
		@Override
		public void onWeiboException(WeiboException arg0) {
			Toast.makeText(context, "发送失败", Toast.LENGTH_LONG).show();
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		// Starts page tracking under "hdlist" plus the category id; onPause ends the same page
		// name.
		StatService.onPageStart(getActivity(), "hdlist" + catgoryid);
		// MainActivity raises the flag when HdFatie comes back with a new post: show it
		if (MyConstants.Config.hdlistrefresh) {
			MyConstants.Config.hdlistrefresh = false;
			// Clears the flag before refreshing so the reload happens once per raise.
			onRefresh();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "hdlist" + catgoryid);
	}
}
