package com.e23.ajn.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.hd.Hd_Content_Activity;
import com.e23.ajn.hd.ZhanjiUpload;
import com.e23.ajn.imgshow.Tuji;
import com.e23.ajn.news.JsonUtils_News;
import com.e23.ajn.news.MyViewPager;
import com.e23.ajn.news.News_Content_Activity;
import com.e23.ajn.news.News_Model;
import com.e23.ajn.news.Outurl_Activity;
import com.e23.ajn.out.Outurl_Content_Activity;
import com.e23.ajn.utils.MyDataBase;
import com.e23.ajn.utils.Util;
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

public class F_LeftUrl extends Fragment implements XListView.IXListViewListener {
	
	private Context context;
	private XListView NewsListView;
	private FrameLayout layout_imglist;
	private LinearLayout gameview, actview;
	private ViewGroup dotview;
	private RelativeLayout actview1, actview2, actview3, actview4, refreshing;
	private View header, imglayout;
	private GuidePageAdapter GuideAdapter;
	private ItemAdapter itemadapter;
	private String category_id, model = "", cname, cachecontent;
	private MyViewPager imglistpager;

	private TextView loadmoretxt, txt, acttxt1, acttxt2, acttxt3, acttxt4, newsclass;
	private ImageView itemimg, game, zhanji, actimg1, actimg2, actimg3, actimg4;
	
	private ProgressBar loadmoreprogressbar;
	private int count;
	private int lastItem;
	private int lastupdate;
	private FinalHttp fh = new FinalHttp();
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.loading)
	.showImageForEmptyUri(R.drawable.loading)
	.showImageOnFail(R.drawable.loading).cacheInMemory(true)
	.cacheOnDisc(true).considerExifParams(true)
	.build();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private News_Model.news news = new News_Model.news();
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private List<News_Model.news> Newslist = new ArrayList<News_Model.news>();
	private List<News_Model.actimg> Actimglist = new ArrayList<News_Model.actimg>();

	private List<News_Model.gameimg> gameimglist = new ArrayList<News_Model.gameimg>();
	private View rootView;
	private ArrayList<View> pageViews;
	private ImageView[] imageViews;
	private int page = 1;
	private MyDataBase dataBase;
	private List<News_Model> nlist = new ArrayList<News_Model>();;
	private News_Model nm = new News_Model();
	private LayoutInflater inflater;

	public static F_LeftUrl newInstance(String name, String cid) {
		F_LeftUrl f = new F_LeftUrl();
		Bundle bundle = new Bundle();
		bundle.putString("cname", name);
		bundle.putString("catid", cid);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater
				.inflate(R.layout.news_list, container, false);
		// Server responses are decoded as GBK.
		fh.configCharset("gbk");
		findviewbyid();
		cname = getArguments().getString("cname");
		category_id = getArguments().getString("catid");
		context = getActivity();
		itemadapter = new ItemAdapter(context, Newslist);
		dataBase = new MyDataBase(context);
		Cursor cr = dataBase.query(category_id);
		if (!cr.moveToFirst()) {
			// A category with no row yet gets an empty one. It then has a row before puttolistview
			// stores the fetched result with modMethod.
			dataBase.addMethod(category_id, "", "");
			lastupdate = 0;
			cachecontent = "";
			initDate(category_id, true, cachecontent);
		} else {
			cachecontent = cr.getString(cr.getColumnIndex("result"));
			nlist = JsonUtils_News.parseJsonBackStr(cachecontent);
			// The cache is parsed once here only to check that it is not empty. puttolistview
			// parses the same string again.
			if (nlist.size() > 0) {
				nlist.clear();
				initDate(category_id, false, cachecontent);
			} else {
				initDate(category_id, true, cachecontent);
			}
		}
		cr.close();
		return rootView;
	}

	private void onLoad() {
		refreshing.setVisibility(View.GONE);
		NewsListView.stopRefresh();
		NewsListView.stopLoadMore();
		NewsListView.setRefreshTime("");
	}

	@Override
	public void onLoadMore() {
		initMoreDate();
	}

	/**
	 * updated true fetches page 1 from the network. false shows the given cached string and then
	 * refreshes it if it is stale.
	 */
	private void initDate(final String cateid, boolean updated, final String result) {
		if (updated) {
			if (Util.isNetworkAvailable(getActivity())) {
				page = 1;
				String url = MyConstants.Config.appc
						+ "index.php?m=content&c=index&a=lists&catid=" + cateid + "&os=android&page=1";
				fh.get(url, new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						try {
							puttolistview(t.toString(), false, category_id);
						}catch (JSONException e){
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// Both the overlay and the list's refresh and load-more states are reset,
						// so a failed load leaves no spinner.
						refreshing.setVisibility(View.GONE);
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
				puttolistview(result, true, cateid);
				// cached data older than two minutes is refreshed from the network
				if (System.currentTimeMillis() / 1000 - lastupdate > 120) {
					refreshing.setVisibility(View.VISIBLE);
					initDate(cateid, true, "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void findviewbyid() {
		NewsListView = (XListView) rootView.findViewById(R.id.listView1);
		NewsListView.setDividerHeight(0);//去除系统自带下划线
		NewsListView.setPullLoadEnable(true);
		NewsListView.setXListViewListener(this);
		
//		加载listview及轮播图头部
		header = inflater.inflate(R.layout.news_header, null);
		
		layout_imglist = (FrameLayout) header
				.findViewById(R.id.layout_imglist);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_imglist
				.getLayoutParams();
		// The carousel height is 0.57 of the screen width, truncated. A width of 720 gives 410.
		params.height = (int) (MyConstants.Config.s_width * 0.57);
		layout_imglist.setLayoutParams(params);

		imglistpager = (MyViewPager) header.findViewById(R.id.newslistpager);
		imglistpager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					// The list cancels the pager's gesture when it takes over the touch. While
					// canscoll is true, the list's own listener consumes every event. The list
					// then ignores the rest of that gesture until ACTION_UP clears the flag.
					canscoll = true;
				} else {
					canscoll = false;
				}
				return false;
			}
		});

		NewsListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					canscoll = false;
				}
				// Returning true stops the list from handling the event itself.
				return canscoll;
			}
		});
		
		NewsListView.addHeaderView(header);
		refreshing = (RelativeLayout) rootView
				.findViewById(R.id.refreshing);
		refreshing.setVisibility(View.VISIBLE);

		View footer = inflater.inflate(R.layout.pull_to_refresh_footer, null);
		loadmoretxt = (TextView) footer.findViewById(R.id.loadmoretxt);
		loadmoreprogressbar = (ProgressBar) footer.findViewById(R.id.loadmorepbar);
		
		
//		活动栏
		actview = (LinearLayout) header.findViewById(R.id.actview);
		actview1 = (RelativeLayout) header.findViewById(R.id.actview1);
		actimg1 = (ImageView) header.findViewById(R.id.actimg1);
		acttxt1 = (TextView) header.findViewById(R.id.acttxt1);

		actview2 = (RelativeLayout) header.findViewById(R.id.actview2);
		actimg2 = (ImageView) header.findViewById(R.id.actimg2);
		acttxt2 = (TextView) header.findViewById(R.id.acttxt2);

		actview3 = (RelativeLayout) header.findViewById(R.id.actview3);
		actimg3 = (ImageView) header.findViewById(R.id.actimg3);
		acttxt3 = (TextView) header.findViewById(R.id.acttxt3);

		actview4 = (RelativeLayout) header.findViewById(R.id.actview4);
		actimg4 = (ImageView) header.findViewById(R.id.actimg4);
		acttxt4 = (TextView) header.findViewById(R.id.acttxt4);

//		游戏栏
		gameview = (LinearLayout) header.findViewById(R.id.gameview);
		game = (ImageView) header.findViewById(R.id.game);
		zhanji = (ImageView) header.findViewById(R.id.zhanji);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// This pairs with onPageEnd in onPause under the same page name "newslist" + category_id.
		StatService.onPageStart(getActivity(), "newslist" + category_id);
	}

	boolean canscoll = false;

	/**
	 * cacehe tells whether result came from the local cache (true) or from the network (false).
	 */
	public void puttolistview(String result, boolean cacehe, String catid) throws JSONException {

		nlist = JsonUtils_News.parseJsonBackStr(result);
		if (nlist.size() > 0) {
			// A network result replaces all shown data and is stored with its time in seconds. A
			// cached result is only put on top of whatever the lists already hold.
			if (!cacehe) {
				cachecontent = result;
				if (list != null) {
					list.clear();
				}
				if (Newslist != null) {
					Newslist.clear();
				}
				dataBase.modMethod(catid, result, System.currentTimeMillis() / 1000 + "");
				lastupdate = (int) (System.currentTimeMillis() / 1000);
				// Old dots are removed so a reload does not add a second row of indicators.
				if (dotview != null) {
					dotview.removeAllViews();
				}

			}
			nm = nlist.get(0);
			if (nm.getThumb().size() != 0) {
				// the carousel is padded with a copy of the last page in front and of the first page at the end
				pageViews = new ArrayList<View>();
				int length = nm.getThumb().size();
				imglayout = inflater.inflate(R.layout.news_item_img, null);
				itemimg = (ImageView) imglayout.findViewById(R.id.itemimg);
				imageLoader.displayImage(nm.getThumb().get(length - 1)
						.getThumb(), itemimg, options, animateFirstListener);
				txt = (TextView) imglayout.findViewById(R.id.itemtitle);
				txt.setText(nm.getThumb().get(length - 1).getTitle());

				pageViews.add(imglayout);

				for (int i = 0; i < nm.getThumb().size(); i++) {
					imglayout = inflater
							.inflate(R.layout.news_item_img, null);
					itemimg = (ImageView) imglayout.findViewById(R.id.itemimg);
					imageLoader.displayImage(nm.getThumb().get(i).getThumb(),
							itemimg, options, animateFirstListener);
					txt = (TextView) imglayout.findViewById(R.id.itemtitle);
					txt.setText(nm.getThumb().get(i).getTitle());
					newsclass = (TextView) imglayout.findViewById(R.id.newsclass);
					if (!nm.getThumb().get(i).getNewsclass().equals("")) {

						newsclass.setText("["+nm.getThumb().get(i).getNewsclass()+"]");
					}
					pageViews.add(imglayout);
				}

				imglayout = inflater
						.inflate(R.layout.news_item_img, null);

				itemimg = (ImageView) imglayout.findViewById(R.id.itemimg);
				imageLoader.displayImage(nm.getThumb().get(0).getThumb(),
						itemimg, options, animateFirstListener);
				txt = (TextView) imglayout.findViewById(R.id.itemtitle);
				txt.setText(nm.getThumb().get(0).getTitle());
				pageViews.add(imglayout);

				imageViews = new ImageView[nm.getThumb().size()];
				dotview = (ViewGroup) header.findViewById(R.id.newslistdotview);

				for (int i = 0; i < nm.getThumb().size(); i++) {

					LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					margin.setMargins(10, 0, 0, 0);

					ImageView imageView = new ImageView(context);
					// Each dot is 15 by 15 px with a 10 px left margin. Only the first dot starts
					// out selected.
					imageView.setLayoutParams(new ViewGroup.LayoutParams(15, 15));
					imageViews[i] = imageView;

					if (i == 0) {
						imageViews[i]
								.setBackgroundResource(R.drawable.dot_selected);
					} else {
						imageViews[i]
								.setBackgroundResource(R.drawable.dot_unselected);
					}
					dotview.addView(imageViews[i], margin);
				}
				GuideAdapter = new GuidePageAdapter(nm.getThumb(), pageViews);
				imglistpager.setAdapter(GuideAdapter);
				// Page 1 is the first real page, which sits after the front padding copy.
				imglistpager.setCurrentItem(1);

				GuidePageChangeListener pagechangelistener = new GuidePageChangeListener(
						nm.getThumb(), imglistpager);
				imglistpager.setOnPageChangeListener(pagechangelistener);
			} else {
				// With no thumbs, the whole header is removed, and the activity and game bars go
				// with it.
				if (header != null) {
					NewsListView.removeHeaderView(header);
				}
			}
			// The parsed response is read by fixed index: 0 holds the carousel thumbs, 1 the news
			// rows, 2 the activity images and 3 the game images.
			nm = nlist.get(1);
			Newslist.addAll(nm.getNews());
			if (nm.getNews().size() > 0) {
				for (int i = 0; i < nm.getNews().size(); i++) {
					news = nm.getNews().get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", news.getId());
					map.put("title", news.getTitle());
					map.put("processtime", news.getProcesstime());
					map.put("thumb", news.getThumb());
					map.put("description", news.getDescription());
					map.put("url", news.getUrl());
					map.put("newstype", news.getNewstype());
					list.add(map);
				}
				nm = nlist.get(2);
				Actimglist.clear();
				Actimglist.addAll(nm.getActimg());
				if (Actimglist.size() != 0) {
					actview.setVisibility(View.VISIBLE);
					boolean[] visible = new boolean[4];

					// The activity slots are filled from the first entries in order. A slot with
					// no entry is hidden.
					for (int i = 0; i < Actimglist.size(); i++) {
						visible[i] = true;
					}
					if (visible[0]) {
						actview1.setVisibility(View.VISIBLE);
						acttxt1.setText(Actimglist.get(0).getTitle());
						// With fewer than three entries, the titles of the first two slots are
						// hidden.
						if (Actimglist.size() < 3) {
							acttxt1.setVisibility(View.GONE);
						}
						imageLoader.displayImage(Actimglist.get(0).getImgurl(), actimg1, options, animateFirstListener);
						setintent(actview1, Actimglist.get(0).getTitle(), Actimglist.get(0).getUrl(), Actimglist.get(0).getNewstype(),Actimglist.get(0).getImgurl());
					} else {
						actview1.setVisibility(View.GONE);
					}
					if (visible[1]) {
						actview2.setVisibility(View.VISIBLE);
						acttxt2.setText(Actimglist.get(1).getTitle());
						if (Actimglist.size() < 3) {
							acttxt2.setVisibility(View.GONE);
						}
						imageLoader.displayImage(Actimglist.get(1).getImgurl(), actimg2, options, animateFirstListener);
						setintent(actview2, Actimglist.get(1).getTitle(), Actimglist.get(1).getUrl(), Actimglist.get(1).getNewstype(),Actimglist.get(1).getImgurl());
					} else {
						actview2.setVisibility(View.GONE);
					}
					if (visible[2]) {
						actview3.setVisibility(View.VISIBLE);
						acttxt3.setText(Actimglist.get(2).getTitle());
						imageLoader.displayImage(Actimglist.get(2).getImgurl(), actimg3, options, animateFirstListener);
						setintent(actview3, Actimglist.get(2).getTitle(), Actimglist.get(2).getUrl(), Actimglist.get(2).getNewstype() ,Actimglist.get(2).getImgurl());
					} else {
						actview3.setVisibility(View.GONE);
					}
					
					if (visible[3]) {
						actview4.setVisibility(View.VISIBLE);
						acttxt4.setText(Actimglist.get(3).getTitle());
						imageLoader.displayImage(Actimglist.get(3).getImgurl(), actimg4, options, animateFirstListener);
						setintent(actview4, Actimglist.get(3).getTitle(), Actimglist.get(3).getUrl(), Actimglist.get(3).getNewstype(),Actimglist.get(3).getImgurl());
					} else {
						actview4.setVisibility(View.GONE);

					}
				} else {
					actview.setVisibility(View.GONE);
				}
				
				nm = nlist.get(3);
				gameimglist.clear();
				gameimglist.addAll(nm.getGameimg());
				if (gameimglist.size() == 0) {
					gameview.setVisibility(View.GONE);
				} else {
					imageLoader.displayImage(
							gameimglist.get(0).getGame(), game, options,
							animateFirstListener);
					// The game entry is read at click time, so a click after a reload opens the
					// entry from that reload.
					game.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent();
							intent.setClass(getActivity(),
									Outurl_Activity.class);
							intent.putExtra("url", gameimglist.get(0).getGameurl());
							intent.putExtra("title", gameimglist.get(0).getTitle());
							intent.putExtra("thumb", gameimglist.get(0).getGame());
							intent.putExtra("shiyitu", gameimglist.get(0)
									.getShiyitu());
							intent.putExtra("fximg",
									gameimglist.get(0).getFximgurl());
							startActivity(intent);
						}
					});
					imageLoader.displayImage(
							gameimglist.get(0).getZhanji(), zhanji, options,
							animateFirstListener);
					zhanji.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent();
							i.setClass(context, ZhanjiUpload.class);
							i.putExtra("title", gameimglist.get(0).getTitle());
							i.putExtra("shiyitu", gameimglist.get(0).getShiyitu());
							startActivity(i);
						}
					});
				}
				news = null;
				count = list.size();
				NewsListView.setAdapter(itemadapter);
				itemadapter.notifyDataSetChanged();
				if (!cacehe) {
					refreshing.setVisibility(View.GONE);
				}
				onLoad();
				// A first page with fewer than 20 news rows is taken as the whole category, so
				// loading more is turned off.
				if (nlist.get(1).getNews().size() < 20) {
					NewsListView.setPullLoadEnable(false);
				} else {
					NewsListView.setFooterText(context
							.getString(R.string.pull_to_load_more));
				}
				
				NewsListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								// Header and footer rows report id -1. For list rows, id is the
								// adapter position from getItemId, which is also the index into
								// Newslist.
								if (id > -1) {
								
									News_Model.news news = Newslist.get((int) id);
									Intent intent = new Intent();
									if (news.getNorb().equals("news")) {
										if(news.getOpentype().equals("1")){
										intent.setClass(getActivity(),
												News_Content_Activity.class);
										intent.putExtra("newsid", news.getId());
										intent.putExtra("catid", news.getCatid());
										intent.putExtra("title", news.getTitle());
										intent.putExtra("thumb", news.getThumb());
										intent.putExtra("model", model);
										
										intent.putExtra("catname", cname);
										intent.putExtra("pubtime", news.getWytime());
									}else{
										intent.setClass(getActivity(),Tuji.class);
										intent.putExtra("newsid", news.getId());
										intent.putExtra("catid", news.getCatid());
										intent.putExtra("title", news.getTitle());
										intent.putExtra("thumb", news.getThumb());
										intent.putExtra("model", model);
										
										intent.putExtra("catname", cname);
										intent.putExtra("pubtime", news.getWytime());
										
									}
									}
									else if (news.getNorb().equals("bbs")) {
										intent.setClass(getActivity(),
												Hd_Content_Activity.class);
										intent.putExtra("url", news.getUrl());
										intent.putExtra("title", news.getTitle());
										intent.putExtra("thumb", news.getThumb());
									} else {
										intent.setClass(getActivity(),
												Outurl_Activity.class);
										intent.putExtra("url", news.getUrl());
										intent.putExtra("title", news.getTitle());
										intent.putExtra("thumb", news.getThumb());
									}
									startActivity(intent);
								}
							}
				});
				
				NewsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (lastItem == count) {
						}
					}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// lastItem counts the last visible row minus two. For firstVisibleItem 0
						// and 10 visible rows it is 8.
						lastItem = firstVisibleItem + visibleItemCount - 2;
					}
				});
			} else {
				// No news rows: the cleared list is shown empty and the refresh ends.
				itemadapter.notifyDataSetChanged();
				onLoad();
			}
		} else {
			// An empty or unparseable response leaves the current rows in place, ends the refresh
			// and shows a notice.
			onLoad();
			Toast.makeText(context,
					context.getString(R.string.refreshing_more), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setintent(View iv, final String title, final String url, final String type, final String thumb) {
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// For type "news", the url value is passed as the news id. Types other than "news"
				// and "outurl" open nothing.
				if (type.equals("news")) {
					i.setClass(context, News_Content_Activity.class);
					i.putExtra("title", title);
					i.putExtra("newsid", url);
					i.putExtra("thumb", thumb);
					i.putExtra("model", "news");
					i.putExtra("catid", category_id);
					startActivity(i);
				}
				if (type.equals("outurl")) {
					i.setClass(context, Outurl_Content_Activity.class);
					i.putExtra("title", title);
					i.putExtra("url", url);
					i.putExtra("thumb", thumb);
					startActivity(i);
				}
			}
		});
	}

	private void initMoreDate() {
		if (Util.isNetworkAvailable(getActivity())) {
			loadmoretxt.setText(R.string.loading);
			loadmoreprogressbar.setVisibility(View.VISIBLE);
			// page is advanced before the request and given back when it fails. initDate sets it
			// back to 1 on every full reload.
			page++;
			String url = MyConstants.Config.appc
					+ "index.php?m=content&c=index&a=lists&catid=" + category_id
					+ "&os=android&page=" + page;
			fh.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					addtolistview(t.toString());
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					page--;
					onLoad();
					Toast.makeText(context,
							context.getString(R.string.refreshing_more), Toast.LENGTH_LONG)
							.show();
				}
			});
		}else{
			onLoad();
			Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * This appends one more page of rows. The header sections are left unchanged.
	 */
	private void addtolistview(String morestr) {
		nlist = JsonUtils_News.parseJsonBackStr(morestr);
		if (nlist.size() < 2) {
			// An empty or unparseable body is a failed load, as in initMoreDate's onFailure.
			page--;
			onLoad();
			Toast.makeText(context, context.getString(R.string.refreshing_more), Toast.LENGTH_LONG).show();
			return;
		}
		nm = nlist.get(1);
		if (nm.getNews().size() != 0) {
			// New rows are appended to the list the adapter holds, so notifyDataSetChanged is
			// enough to show them.
			Newslist.addAll(nm.getNews());
			for (int i = 0; i < nm.getNews().size(); i++) {
				news = nm.getNews().get(i);
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("newsid",news.getId());
				map.put("title", news.getTitle());
				map.put("processtime", news.getProcesstime());
				map.put("thumb", news.getThumb());
				map.put("description", news.getDescription());
				list.add(map);
				count++;
			}
			news = null;
			if (itemadapter != null) {
				itemadapter.notifyDataSetChanged();
			}
			loadmoretxt.setText(R.string.refresh_more);
			loadmoreprogressbar.setVisibility(View.GONE);
			onLoad();
		} else {
			onLoad();
			NewsListView.setFooterText(context
					.getString(R.string.loaded_all));
		}
	}

	private class ItemAdapter extends BaseAdapter {

		private Context context = null;
		/**
		 * This holds the fragment's own Newslist object, not a copy. Clearing or appending to the
		 * fragment's list changes what this adapter shows. Replacing that field with a new list
		 * would leave the adapter showing the old one.
		 */
		private List<News_Model.news> Newslist = new ArrayList<News_Model.news>();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		public ItemAdapter(Context context, List<News_Model.news> list) {
			this.context = context;
			this.Newslist = list;
		}

		public int getCount() {
			return Newslist.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			News_Model.news news = Newslist.get(position);
			View view = convertView;
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				view = layoutInflater.inflate(R.layout.news_item, parent,
						false);
				holder = new ViewHolder();
				holder.bottomlayout = (LinearLayout) view.findViewById(R.id.bottomlayout);
				holder.tgimg = (ImageView)view.findViewById(R.id.tgimg);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.desc = (TextView) view.findViewById(R.id.desc);
				holder.processtime = (TextView) view
						.findViewById(R.id.processtime);
				holder.taidu = (TextView) view.findViewById(R.id.taidu);
				holder.newsimg = (ImageView) view.findViewById(R.id.newsimg);
				holder.newsclass = (TextView) view.findViewById(R.id.newsclass);
				holder.writer = (TextView) view.findViewById(R.id.writer);
				if (MyConstants.Config.s_width <= 480) {
					holder.title.setTextSize(15);
				}
//				三张图
				holder.imgslayout = (LinearLayout) view.findViewById(R.id.imgslayout);
				holder.img1 = (ImageView) view.findViewById(R.id.img1);
				holder.img2 = (ImageView) view.findViewById(R.id.img2);
				holder.img3 = (ImageView) view.findViewById(R.id.img3);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// Rows are recycled, so every view is first shown again. Otherwise a row would keep
			// what an earlier row of another type hid.
			holder.title.setVisibility(View.VISIBLE);
			holder.newsimg.setVisibility(View.VISIBLE);
			holder.tgimg.setVisibility(View.VISIBLE);
			holder.imgslayout.setVisibility(View.VISIBLE);
			holder.bottomlayout.setVisibility(View.VISIBLE);
			holder.writer.setVisibility(View.VISIBLE);
			holder.processtime.setVisibility(View.VISIBLE);
			holder.taidu.setVisibility(View.GONE);
			
			holder.title.setText(news.getTitle());
			// Type 1 titles may wrap to two lines. All other types stay on one line.
			if(news.getNewstype().equals("1")){
				holder.title.setSingleLine(false);
				holder.title.setMaxLines(2);
			}else{
				holder.title.setSingleLine(true);
			}
			holder.newsclass.setText(news.getNewsclass());
			holder.writer.setText(news.getPostername());
			holder.desc.setText(news.getDescription());
			holder.taidu.setText(news.getAtti() + "态度");

			holder.processtime.setText(news.getProcesstime());
			if (news.getNewsclass().equals("")) {
				holder.newsclass.setVisibility(View.GONE);
			} else {
				holder.newsclass.setVisibility(View.VISIBLE);
				if (news.getNewsclass().equals("独家")||news.getNewsclass().equals("微刊")||news.getNewsclass().equals("爆料")||news.getNewsclass().equals("抢楼")) {
					holder.newsclass.setTextColor(Color.RED);
					holder.newsclass
							.setBackgroundResource(R.drawable.hlineborder);
				} else {
					holder.newsclass.setTextColor(Color.RED);
					holder.newsclass
							.setBackgroundResource(R.drawable.hlineborder);
				}
			}
			if (!news.getNorb().equals("bbs")) {
				
				holder.writer.setVisibility(View.GONE);
			}
			if (news.getNorb().equals("wailian")) {
				holder.bottomlayout.setVisibility(View.GONE);
			}
			
			if(news.getNewstype().equals("1")){
				holder.tgimg.setVisibility(View.GONE);
				holder.imgslayout.setVisibility(View.GONE);
				if (news.getThumb().equals("")) {
					holder.newsimg.setVisibility(View.GONE);
				} else {
					holder.newsimg.setVisibility(View.VISIBLE);
					imageLoader.displayImage(news.getThumb(), holder.newsimg,
							options, animateFirstListener);
				}
			}
			if(news.getNewstype().equals("2")){
				holder.newsimg.setVisibility(View.GONE);
				holder.tgimg.setVisibility(View.GONE);
				// The pattern is a regex, so the bar is escaped to split on a literal "|". A
				// type-2 row needs at least three parts.
				String[] imgs = news.getImgs().split("\\|");
				// The screen width is split into three equal images with a 0.7 ratio. For a width
				// of 720, w = 232 and h = 162.
				int w = (MyConstants.Config.s_width-24)/3;
				int h = (int) (w*0.7);
				ViewGroup.LayoutParams params = holder.img1.getLayoutParams();
				params.height = h;
				params.width = w;
				holder.img1.setLayoutParams(params);
				imageLoader.displayImage(imgs[0], holder.img1,
						options, animateFirstListener);
				params = holder.img2.getLayoutParams();
				params.height = h;
				params.width = w;
				holder.img2.setLayoutParams(params);
				imageLoader.displayImage(imgs[1], holder.img2,
						options, animateFirstListener);
				params = holder.img3.getLayoutParams();
				params.height = h;
				params.width = w;
				holder.img3.setLayoutParams(params);
				imageLoader.displayImage(imgs[2], holder.img3,
						options, animateFirstListener);
				
			}
			if(news.getNewstype().equals("3")){
				holder.title.setVisibility(View.GONE);
				holder.newsimg.setVisibility(View.GONE);
				holder.imgslayout.setVisibility(View.GONE);
				
				imageLoader.displayImage(news.getThumb(), holder.tgimg,
						options, animateFirstListener);
			}
			return view;
		}

		private class ViewHolder {
			public TextView title;
			public TextView desc;
			public TextView processtime;
			public ImageView newsimg,tgimg;
			public TextView newsclass;
			public TextView taidu;
			public TextView writer;
			public LinearLayout imgslayout,bottomlayout;
			public ImageView img1,img2,img3;
		}

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// These lists outlive the view. Clearing them keeps the next onCreateView from adding the
		// cached rows twice, because a cached load does not clear first.
		if (Newslist != null) {
			Newslist.clear();
		}
		if (list != null) {
			list.clear();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "newslist" + category_id);

	}

	@Override
	public boolean getUserVisibleHint() {
		return super.getUserVisibleHint();

	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		private ViewPager imglistpager;
		private List<News_Model.thumb> mythumb;
		public GuidePageChangeListener(List<News_Model.thumb> mythumb,
				ViewPager imglistpager) {
			this.mythumb = mythumb;
			this.imglistpager = imglistpager;
		}
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			// the padding pages at both ends jump to their real counterparts
			int index = position;
			if (position == 0) {
				index = mythumb.size();
			} else if (position == mythumb.size() + 1) {
				index = 1;
			}
			if (position != index) {
				imglistpager.setCurrentItem(index, false);
			} else {
				index--;
				for (int i = 0; i < imageViews.length; i++) {
					imageViews[index]
							.setBackgroundResource(R.drawable.dot_selected);
					if (index != i) {
						imageViews[i]
								.setBackgroundResource(R.drawable.dot_unselected);
					}
				}
			}

		}
	}

	class GuidePageAdapter extends PagerAdapter {
		private List<News_Model.thumb> mythumb;
		private ArrayList<View> pageViews;

		public GuidePageAdapter(List<News_Model.thumb> mythumb,
				ArrayList<View> pageViews) {
			this.mythumb = mythumb;
			this.pageViews = pageViews;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Pages are kept in pageViews and only detached here, so they are reused, not inflated
			// again.
			View v = pageViews.get(position);
			((ViewPager) container).removeView(v);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public Object instantiateItem(View container, int position) {
			// This maps the pager position to an index into the thumb list, so position 1 opens
			// thumb 0. position is always below getCount(), so the modulo leaves it unchanged.
			final int myarg=position % pageViews.size()-1;
			View v = pageViews.get(position % pageViews.size());
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						Intent intent = new Intent();
						if (mythumb.get(myarg).getNorb()
								.equals("news")) {
							if(mythumb.get(myarg).getOpentype().equals("1")){
							intent.setClass(getActivity(),
									News_Content_Activity.class);
							intent.putExtra("newsid", mythumb.get(myarg).getId());
							intent.putExtra("catid", mythumb.get(myarg).getCatid());
							intent.putExtra("title",
									mythumb.get(myarg)
											.getTitle());
							intent.putExtra("thumb", mythumb.get(myarg).getThumb());
							intent.putExtra("model", model);
							intent.putExtra("catname", cname);
							intent.putExtra("pubtime", mythumb.get(myarg).getWytime());
							}else{
								intent.setClass(getActivity(),Tuji.class);
								
								intent.putExtra("newsid", mythumb.get(myarg).getId());
								intent.putExtra("catid", mythumb.get(myarg).getCatid());
								intent.putExtra("title",
										mythumb.get(myarg)
												.getTitle());
								intent.putExtra("thumb", mythumb.get(myarg).getThumb());
								intent.putExtra("model", model);
								
								intent.putExtra("catname", cname);
								intent.putExtra("pubtime", mythumb.get(myarg).getWytime());
								
							}
						} else if (mythumb.get(myarg)
								.getNorb().equals("bbs")) {
							intent.setClass(getActivity(),
									Hd_Content_Activity.class);
							intent.putExtra("url", mythumb.get(myarg).getUrl());
							intent.putExtra("title",
									mythumb.get(myarg)
											.getTitle());
							intent.putExtra("thumb", mythumb.get(myarg).getThumb());
						} else {
							intent.setClass(getActivity(),
									Outurl_Activity.class);
							intent.putExtra("url", mythumb.get(myarg).getUrl());
							intent.putExtra("title",
									mythumb.get(myarg)
											.getTitle());
							intent.putExtra("thumb", mythumb.get(myarg).getThumb());
						}
						getActivity().startActivity(intent);
						}
					});
			try {
				((ViewPager) container).addView(v, 0);

			} catch (Exception e) {

			}
			return pageViews.get(position % pageViews.size());
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}
	private static class AnimateFirstDisplayListener extends
	SimpleImageLoadingListener {
		/**
		 * This list is static, so it is shared by every listener. Each URI fades in only the first
		 * time it loads in the process, over 500 ms.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A load without a bitmap is not recorded, so that URI can still fade in later.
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
	@Override
	public void onRefresh() {
		// The pull header shows progress during a pull refresh, so the full-page overlay is
		// hidden.
		refreshing.setVisibility(View.GONE);
		initDate(category_id, true, "");		
	}
}
