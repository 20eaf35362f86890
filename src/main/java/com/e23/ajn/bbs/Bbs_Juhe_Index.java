/*
 * Shows one forum board as a scrolling list with an image carousel in the list header, backed by a
 * per-category cached response in a local database. onCreateView reads the cache row: it renders
 * the stored JSON when present, and otherwise fetches page 1. Every render goes through
 * puttolistview, which takes carousel thumbs from parsed entry 0 and news items from entry 1. A
 * fresh page 1 also replaces the database row and lastupdate. Pull-to-refresh reloads page 1, and
 * load-more appends later pages, which are not cached. Newslist is the same list object the
 * ItemAdapter reads, so rows change only through that list followed by notifyDataSetChanged.
 */
package com.e23.ajn.bbs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.news.JsonUtils_News;
import com.e23.ajn.news.News_Old_Model;
import com.e23.ajn.utils.MyDataBase;
import com.e23.ajn.utils.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;

public class Bbs_Juhe_Index extends Fragment implements XListView.IXListViewListener {

	private View rootView;

	private Context context;

	/**
	 * Shared HTTP client; onCreateView sets it to decode responses as GBK before any request is
	 * made.
	 */
	private FinalHttp fh = new FinalHttp();

	private DisplayImageOptions options;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Scratch holder for the current item while addtolistview copies items; it is set back to null
	 * afterwards.
	 */
	private News_Old_Model.news news = new News_Old_Model.news();

	private News_Old_Model nm;

	private ItemAdapter itemadapter;

	/**
	 * Map rows kept alongside Newslist; the list only uses their size, through count.
	 */
	private ArrayList<HashMap<String, String>> list;

	/**
	 * Same instance that ItemAdapter is built on, so adding to or clearing it changes what the
	 * list shows after a notify.
	 */
	private List<News_Old_Model.news> Newslist = new ArrayList<News_Old_Model.news>();

	private XListView NewsListView;

	private TextView loadmoretxt;
	private ProgressBar loadmoreprogressbar;

	private LayoutInflater inflater;

	private View imglayout;
	private ImageView itemimg;
	private String category_id;

	private TextView refreshtxt;
	private ProgressBar refreshbar;
	private View header;

	/**
	 * Last page requested; a full refresh sets it back to 1.
	 */
	private int page = 1;
	/**
	 * Index of the last visible row, recomputed on every scroll.
	 */
	private int lastItem;
	/**
	 * Number of rows loaded so far: set from list.size() on a full render and increased once per
	 * appended item.
	 */
	private int count;

	/**
	 * Result of the latest parse: entry 0 carries thumbs and entry 1 carries news.
	 */
	private List<News_Old_Model> nlist;

	private FrameLayout layout_imglist;
	private TextView desc;

	/**
	 * Set to true when the first render comes from the stored copy and false when it must be
	 * fetched.
	 */
	private boolean loadcache = true;

	// 缓存
	private MyDataBase dataBase;
	/**
	 * Time of the last cached page-1 load, in epoch seconds; 0 means no usable cache.
	 */
	private int lastupdate;
	/**
	 * JSON of the last page-1 response, either from the database or from the network.
	 */
	private String cachecontent;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		// Images are cached in memory and on disc, and EXIF orientation is applied.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();
		fh.configCharset("gbk");
		rootView = inflater.inflate(R.layout.bbs_juhe_index, container, false);

		nm = new News_Old_Model();
		nlist = new ArrayList<News_Old_Model>();
		list = new ArrayList<HashMap<String, String>>();

		// The fragment must be created with an arguments bundle holding the category id under
		// "arg".
		category_id = getArguments().getString("arg");
		context = getActivity();
		itemadapter = new ItemAdapter(context, Newslist);

		findviewbyid();

		dataBase = new MyDataBase(context);
		// 判断内容
		Cursor cr = dataBase.query(category_id);
		// No cache row exists for this category yet: an empty row is inserted so that later
		// modMethod calls have a row to update.
		if (!cr.moveToFirst()) {
			dataBase.addMethod(category_id, "", "");
			lastupdate = 0;
			cachecontent = "";
		} else {
			cachecontent = cr.getString(cr.getColumnIndex("result"));
			// An empty stored time counts as no cache; any other value must parse as an int.
			if (cr.getString(cr.getColumnIndex("lastupdate")).equals("")) {
				lastupdate = 0;
			} else {
				lastupdate = Integer.parseInt(cr.getString(cr
						.getColumnIndex("lastupdate")));

			}
		}
		cr.close();

		// Either value missing forces a network load; both must be present to render from the
		// cache.
		if (lastupdate == 0 || cachecontent.equals("")) {
			loadcache = false;
			onRefresh();
		} else {
			loadcache = true;
			try {
				// This parse only checks that the cache holds data; puttolistview parses it
				// again itself.
				nlist = JsonUtils_News.parseJsonBackStrold(cachecontent);
				if (nlist.size() > 0) {
					nlist.clear();
					initDate(category_id, false, cachecontent);
				} else {
					onRefresh();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return rootView;
	}

	/*************** 首次加载 **********************/
	private void initDate(String cateid, boolean updated, String result)
			throws JSONException {
		// With updated true, page 1 is fetched and the result replaces the cache. With false, the
		// result string passed in is rendered as cached data and no request is made.
		if (updated) {
			page = 1;
			String url = "http://cms.example/index.php?m=content&a=lists" + "&&catid=" + cateid
					+ "&page=" + page;
			fh.get(url, new AjaxCallBack<Object>() {
				public void onSuccess(Object t) {
					super.onSuccess(t);
					try {

						// false marks the response as fresh, so puttolistview clears the old rows
						// and rewrites the database row.
						puttolistview(t.toString(), false, category_id);
					} catch (JSONException e) {
						// An answer that can't be read: the shown rows and the cache stay, the
						// refresh ends as failed.
						onFailure(e, 0, e.getMessage());
						e.printStackTrace();
					}
				};

				// Ends the pull-to-refresh indicator even when the fragment is gone; the toast is
				// shown only while an activity is attached.
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					onLoad();
					if (getActivity() == null) {
						return;
					}
					Toast.makeText(
							getActivity(),
							context.getString(R.string.bbs_Index_onFailure),
							Toast.LENGTH_LONG).show();
				};
			});
		} else {

			// Parse errors go back to the caller; onCreateView catches them.
			puttolistview(result, true, cateid);

		}

	}

	/*****************
	 * findviewbyid
	 ******************/
	private void findviewbyid() {
		// Wires the list, its carousel header and the load-more footer widgets. The XListView
		// refresh and load-more callbacks come back to this fragment.
		NewsListView = (XListView) rootView.findViewById(R.id.lv_newsdata);

		NewsListView.setPullLoadEnable(true);
		// news_header.xml
		NewsListView.setXListViewListener(this);
		header = inflater.inflate(R.layout.news_header, null);

		layout_imglist = (FrameLayout) header.findViewById(R.id.layout_imglist);

		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) layout_imglist
				.getLayoutParams();
		// 高度
		p.height = (int) (MyConstants.Config.s_width * 0.57);

		layout_imglist.setLayoutParams(p);

		imglistpager = (ViewPager) header.findViewById(R.id.newslistpager);
		// The header is added here, before puttolistview calls setAdapter, because older ListView
		// versions accept header views only before an adapter is set.
		NewsListView.addHeaderView(header);

		refreshtxt = (TextView) rootView.findViewById(R.id.tv_listview_refresh);
		refreshbar = (ProgressBar) rootView.findViewById(R.id.pb_listview_refresh);

		// The footer's text and progress bar are kept for initMoreDate to update.
		View footer = inflater.inflate(R.layout.listview_load_more, null);
		loadmoretxt = (TextView) footer.findViewById(R.id.txt_load_more);
		loadmoreprogressbar = (ProgressBar) footer
				.findViewById(R.id.loadmoreprogressbar);
	}

	@Override
	public void onResume() {

		super.onResume();
		StatService.onResume(this);
		// Redraws the rows on return to the fragment.
		if (itemadapter != null) {
			itemadapter.notifyDataSetChanged();
		}
	}

	/**********************
	 * 进入查看是否需要update
	 * 
	 * @throws JSONException
	 ****************************/
	public void refreshdata() throws JSONException {
		// Refreshes only when more than 120 seconds have passed since the last cached load; for
		// example, lastupdate 1000 at time 1121 gives 121, so a refresh runs. lastupdate 0 always
		// refreshes.
		if ((System.currentTimeMillis() / 1000 - lastupdate) > 120) {
			onRefresh();
		}
	}

	/*****************
	 * putdata to listview
	 ******************/
	private ViewPager imglistpager;
	/**
	 * Carousel adapter, pages and dot indicators, rebuilt on each render that has thumbs.
	 */
	private GuidePageAdapter GuideAdapter;
	private ArrayList<View> pageViews;
	private ViewGroup dotview;
	private ImageView[] imageViews;

	private News_Old_Model.thumb thumbtemp;

	private News_Old_Model.news newstemp;

	/**
	 * Renders a parsed response. nlist[0] holds the carousel thumbs and nlist[1] the news items,
	 * so the parsed list needs at least two entries; with fewer, JSONException is thrown before
	 * anything changes. With cacehe false the result replaces the cache, the stored time and the
	 * current rows.
	 */
	public void puttolistview(String result, boolean cacehe, String catid)
			throws JSONException {

		// The length check below runs before any state is touched, so a bad response leaves the
		// rows, cache and lastupdate unchanged.
		nlist = JsonUtils_News.parseJsonBackStrold(result);
		if (nlist.size() < 2) {
			throw new JSONException("not a board page");
		}
		if (!cacehe) {
			cachecontent = result;
			if (list != null) {
				list.clear();
			}

			if (Newslist != null) {
				Newslist.clear();
			}
			// 开始缓存
			dataBase.modMethod(catid, result, System.currentTimeMillis() / 1000
					+ "");
			lastupdate = (int) (System.currentTimeMillis() / 1000);
			// Without this, each fresh render would add another set of dots next to the old ones.
			if (dotview != null) {
				dotview.removeAllViews();
			}

		}

		// -----------图片列表-----------------
		nm = nlist.get(0);

		// The pages run [last, t0 … tn-1, first], so n thumbs give n+2 pages; with 3 thumbs: [t2,
		// t0, t1, t2, t0]. The extra copies at both ends let GuidePageChangeListener wrap around.
		if (nm.getThumb().size() != 0) {
			animateFirstListener = new AnimateFirstDisplayListener();
			pageViews = new ArrayList<View>();
			int length;

			length = nm.getThumb().size();
			// Copy of the last thumb at page 0.
			imglayout = inflater.inflate(R.layout.viewpager_imglist_item, null);
			itemimg = (ImageView) imglayout.findViewById(R.id.item_img);
			imageLoader.displayImage(nm.getThumb().get(length - 1).getImgurl(),
					itemimg, options, animateFirstListener);
			desc = (TextView) imglayout.findViewById(R.id.item_txt);
			desc.setText(nm.getThumb().get(length - 1).getTitle());
			pageViews.add(imglayout);

			for (int i = 0; i < nm.getThumb().size(); i++) {
				thumbtemp = nm.getThumb().get(i);
				imglayout = inflater.inflate(R.layout.viewpager_imglist_item,
						null);
				itemimg = (ImageView) imglayout.findViewById(R.id.item_img);
				imageLoader.displayImage(thumbtemp.getImgurl(), itemimg,
						options, animateFirstListener);
				desc = (TextView) imglayout.findViewById(R.id.item_txt);
				desc.setText(thumbtemp.getTitle());
				pageViews.add(imglayout);
			}

			// Copy of the first thumb at page n+1.
			imglayout = inflater.inflate(R.layout.viewpager_imglist_item, null);
			itemimg = (ImageView) imglayout.findViewById(R.id.item_img);
			imageLoader.displayImage(nm.getThumb().get(0).getImgurl(), itemimg,
					options, animateFirstListener);
			desc = (TextView) imglayout.findViewById(R.id.item_txt);
			desc.setText(nm.getThumb().get(0).getTitle());
			pageViews.add(imglayout);

			// 图片指示列表
			imageViews = new ImageView[nm.getThumb().size()];

			dotview = (ViewGroup) header.findViewById(R.id.newslistdotview);

			for (int i = 0; i < nm.getThumb().size(); i++) {
				LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				p1.setMargins(10, 0, 0, 0);
				ImageView imageView = new ImageView(context);
				// Each dot is 15×15 px with a 10 px left margin.
				imageView.setLayoutParams(new ViewGroup.LayoutParams(15, 15));
				imageViews[i] = imageView;

				if (i == 0) {
					imageViews[i]
							.setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					imageViews[i]
							.setBackgroundResource(R.drawable.page_indicator_unfocused);
				}

				dotview.addView(imageViews[i], p1);

			}

			GuideAdapter = new GuidePageAdapter(nm.getThumb(), pageViews);

			imglistpager.setAdapter(GuideAdapter);
			// 初始位置
			imglistpager.setCurrentItem(1);
			// 加载监听
			GuidePageChangeListener pagechangelistener = new GuidePageChangeListener(
					nm.getThumb(), imglistpager);
			imglistpager.setOnPageChangeListener(pagechangelistener);

		} else {
			// With no thumbs, the whole header is removed from the list.
			NewsListView.removeHeaderView(header);
		}

		// -----------新闻列表-----------------
		nm = nlist.get(1);

		// Items are appended; earlier rows are gone only if the fresh branch above cleared them.
		Newslist.addAll(nm.getNews());

		if (nm.getNews().size() > 0) {
			HashMap<String, String> item;
			for (int i = 0; i < nm.getNews().size(); i++) {

				newstemp = nm.getNews().get(i);
				item = new HashMap<String, String>();
				item.put("id", newstemp.getId());
				item.put("title", newstemp.getTitle());
				item.put("processtime", newstemp.getProcesstime());
				item.put("thumb", newstemp.getThumb());
				item.put("description", newstemp.getDescription());
				list.add(item);

			}

			// count restarts from the full row total on each render.
			count = list.size();
			// Setting the adapter again is needed after the header may have been removed.
			NewsListView.setAdapter(itemadapter);
			itemadapter.notifyDataSetChanged();
			onLoad();
			NewsListView.setFooterText(context
					.getString(R.string.footer_text_normal));
			NewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) {
					// Row ids are Newslist indices from ItemAdapter.getItemId; a click that
					// reports -1 starts a load-more.
					if (id > -1) {
						News_Old_Model.news newstobj = Newslist.get((int) id);
						Intent intent = new Intent();
						intent.setClass(Bbs_Juhe_Index.this.getActivity(),
								Bbs_Content_Activity.class);
						intent.putExtra("url", newstobj.getId());
						intent.putExtra("title", newstobj.getTitle());
						intent.putExtra("thumb", newstobj.getThumb());
						startActivity(intent);
					} else {
						initMoreDate();
					}

				}

			});

			NewsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (lastItem == count) {

					}

				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// For example, a first visible row of 5 with 8 rows visible gives 11.
					lastItem = firstVisibleItem + visibleItemCount - 2;

				}
			});

		} else {
			// No items: the cleared rows must reach the list, and the refresh ends.
			itemadapter.notifyDataSetChanged();
			onLoad();
		}

	}

	private void initMoreDate() {
		// The footer shows the updating state until addtolistview or onFailure ends it.
		loadmoretxt.setText(R.string.footer_text_updata);
		loadmoreprogressbar.setVisibility(View.VISIBLE);

		// page is advanced before the request (and put back when it fails), and reset to 1 only by a
		// full refresh.
		page++;
		String url = "http://cms.example/index.php?m=content&a=lists" + "&&catid=" + category_id
				+ "&page=" + page;
		// Pages after the first are appended only and never written to the cache.
		fh.get(url, new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					addtolistview(t.toString());

				} catch (JSONException e) {
					// A parse failure takes the same path as a network failure, so page is stepped
					// back.
					onFailure(e, 0, e.getMessage());
					e.printStackTrace();
				}
			};

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// The page was not loaded: the next load-more asks for it again.
				page--;
				onLoad();
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(),
						context.getString(R.string.bbs_Index_onFailure_more),
						Toast.LENGTH_LONG).show();
			};
		});
	}

	/*****************
	 * add to listview
	 * 
	 * @throws JSONException
	 ******************/
	private void addtolistview(String morestr) throws JSONException {

		// Only the news entry is used; thumbs on later pages are ignored.
		nlist = JsonUtils_News.parseJsonBackStrold(morestr);
		if (nlist.size() < 2) {
			throw new JSONException("not a board page");
		}
		// ----------新闻列表更多----------------
		nm = nlist.get(1);
		if (nm.getNews().size() != 0) {

			// Both the adapter list and the map rows grow by the same items, which keeps count in
			// step with list.
			Newslist.addAll(nm.getNews());

			HashMap<String, String> item;
			for (int i = 0; i < nm.getNews().size(); i++) {

				news = nm.getNews().get(i);
				item = new HashMap<String, String>();
				item.put("id", news.getId());
				item.put("title", news.getTitle());
				item.put("processtime", news.getProcesstime());
				item.put("thumb", news.getThumb());
				item.put("description", news.getDescription());
				list.add(item);
				count++;

			}
			news = null;
			if (itemadapter != null) {
				itemadapter.notifyDataSetChanged();
			}
			loadmoretxt.setText(R.string.footer_text_normal_more);
			loadmoreprogressbar.setVisibility(View.GONE);
			onLoad();

		} else {
			onLoad();
			// An empty page leaves page advanced, so the next load-more asks for the page after
			// it.
			NewsListView.setFooterText(context.getString(R.string.no_more_txt));
		}

	}

	/***************** onload *******************/
	private void onLoad() {
		// Stops both indicators, since either a refresh or a load-more may be running; the refresh
		// time label is blanked.
		NewsListView.stopRefresh();
		NewsListView.stopLoadMore();
		NewsListView.setRefreshTime("");
	}

	/*****************
	 * 下拉刷新的Refresh
	 ******************/
	@Override
	public void onRefresh() {

		// Always a network load of page 1; errors from initDate are only printed.
		try {
			initDate(category_id, true, "");
		} catch (JSONException e) {
			
			e.printStackTrace();
		}

	}

	/***************** 上拉加载更多的refresh *******************/
	@Override
	public void onLoadMore() {

		initMoreDate();

	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		// The adapter shares Newslist, so clearing it here empties the list's data too; a new view
		// starts from an empty list.
		if (Newslist != null) {
			Newslist.clear();
		}

		if (list != null) {
			list.clear();
		}

	}

	// 轮播变换
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Thumb list and pager from the render that built the carousel; pages 1..n map to thumbs
		 * 0..n-1.
		 */
		private List<News_Old_Model.thumb> mythumb;
		private ViewPager imglistpager;

		public GuidePageChangeListener(List<News_Old_Model.thumb> thumb,
				ViewPager imglistpager) {
			this.mythumb = thumb;
			this.imglistpager = imglistpager;

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {

			int setitem;
			// Pages 0 and n+1 are wrap copies. With 3 thumbs, selecting page 0 jumps to page 3 and
			// page 4 jumps to page 1, without animation.
			if (arg0 == 0) {
				setitem = mythumb.size();
			} else if (arg0 == mythumb.size() + 1) {
				setitem = 1;
			} else {
				setitem = arg0;
			}

			if (arg0 != setitem) {

				imglistpager.setCurrentItem(setitem, false);

			} else {
				// A real page p focuses dot p-1; for example, page 2 focuses dot 1 and every other
				// dot is set unfocused.
				setitem--;

				for (int i = 0; i < imageViews.length; i++) {
					imageViews[setitem]
							.setBackgroundResource(R.drawable.page_indicator_focused);
					if (setitem != i) {
						imageViews[i]
								.setBackgroundResource(R.drawable.page_indicator_unfocused);
					}
				}

			}
		}

	}

	/**
	 * 轮播图片adapter
	 * 
	 */
	class GuidePageAdapter extends PagerAdapter {
		/**
		 * Thumbs used by the page click handlers, and the prebuilt page views: n+2 for n thumbs.
		 */
		private List<News_Old_Model.thumb> mythumb;
		private ArrayList<View> pageViews;

		public GuidePageAdapter(List<News_Old_Model.thumb> thumb,
				ArrayList<View> pageViews) {
			this.mythumb = thumb;
			this.pageViews = pageViews;
		}

		@Override
		public int getCount() {

			// n+2 pages, counting both wrap copies.
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			// instantiateItem returns the page view itself, so identity identifies the page.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {

			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			// Each page has exactly one prebuilt view, so removal uses the same list entry.
			View v = pageViews.get(position);
			((ViewPager) container).removeView(v);

		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Page p opens thumb p-1; for example, with 3 thumbs page 2 opens thumb 1.
			final int myarg = (position % (pageViews.size())) - 1;
			View view = pageViews.get(position % pageViews.size());

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(Bbs_Juhe_Index.this.getActivity(),
							Bbs_Content_Activity.class);
					intent.putExtra("url", mythumb.get(myarg).getId());
					intent.putExtra("title", mythumb.get(myarg).getTitle());
					intent.putExtra("thumb", mythumb.get(myarg).getImgurl());
					startActivity(intent);

				}
			});

			// Views are inserted at index 0; the pager's own position bookkeeping decides what is
			// shown.
			try {
				((ViewPager) container).addView(view, 0);
			} catch (Exception e) {

			}

			return pageViews.get(position % pageViews.size());
		}

		@Override
		public Parcelable saveState() {

			// No pager state is saved; each render rebuilds the pages.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public void restoreState(Parcelable savedState, ClassLoader loader) {

		}

	}

	class ItemAdapter extends BaseAdapter {
		private Context context = null;
		/**
		 * Replaced in the constructor by the fragment's Newslist, so both names refer to one list.
		 */
		private List<News_Old_Model.news> Newslist = new ArrayList<News_Old_Model.news>();

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ItemAdapter(Context context, List<News_Old_Model.news> list) {
			this.context = context;
			this.Newslist = list;
		}

		@Override
		public int getCount() {

			return Newslist.size();
		}

		@Override
		public Object getItem(int position) {

			// The position itself is returned; the fragment's click handler uses getItemId
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView and its ViewHolder when one is given, so views are inflated only
			// for new rows.
			News_Old_Model.news newsitem = Newslist.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.news_fag_item, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.newstitle);
				holder.desc = (TextView) convertView
						.findViewById(R.id.news_fag_item_desc);
				holder.processtime = (TextView) convertView
						.findViewById(R.id.processtime);
				holder.newsimg = (ImageView) convertView
						.findViewById(R.id.news_fag_item_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(newsitem.getTitle());
			holder.desc.setText(newsitem.getDescription());
			holder.processtime.setText(newsitem.getProcesstime());

			// An empty thumb hides the image; the else branch sets VISIBLE again, because a reused
			// row may have been hidden. The thumb must not be null.
			if (newsitem.getThumb().equals("")) {
				holder.newsimg.setVisibility(View.GONE);
			} else {
				holder.newsimg.setVisibility(View.VISIBLE);
				imageLoader.displayImage(newsitem.getThumb(), holder.newsimg,
						options, animateFirstListener);
			}

			return convertView;
		}

		private class ViewHolder {
			public TextView title;
			public TextView desc;
			public ImageView newsimg;
			public TextView processtime;

		}
	}

	// 加载图片
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every listener and fragment instance; URIs are only ever
		 * added to it.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Fades in over 500 ms only the first time a given URI is shown; later displays of
				// that URI appear without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the onResume call so that the statistics service sees this page's visible
		// span.
		StatService.onPause(this);
	}

}
