/*
 * Shows one news category as a pull-to-refresh list with an image slider, up to four act-image
 * tiles and paged news rows, all built from one JSON answer. When the view is created, a row keyed
 * by the category id is read from a local database. If that row holds an earlier answer that
 * parses to items, the answer is drawn at once, and then page 1 is requested from the server.
 * puttolistview splits a parsed answer into index 0 for the slider, index 1 for the news rows and
 * index 2 for the tiles; a fresh server answer replaces the lists and is written back to the
 * database. Load-more asks for the next page and appends only its news rows to the same Newslist
 * that ItemAdapter reads, and taps open an in-app content screen or an external-link screen.
 */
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
import com.e23.ajn.news.JsonUtils_News;
import com.e23.ajn.news.News_Content_Activity;
import com.e23.ajn.news.News_Model_Dljy;
import com.e23.ajn.news.Outurl_Activity;
import com.e23.ajn.out.Outurl_Content_Activity;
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

public class Fragment_Dljy extends Fragment implements XListView.IXListViewListener{

	/**
	 * Tile container; the four numbered RelativeLayouts each hold the image and caption of the
	 * same number, and all of them sit inside the list header.
	 */
	private LinearLayout actview;
	private RelativeLayout actview1,actview2,actview3,actview4,refreshing;
	private ImageView actimg1,actimg2,actimg3,actimg4;
	private TextView acttxt1,acttxt2,acttxt3,acttxt4;
	private ProgressBar loadmoreprogressbar;
	private TextView loadmoretxt,newsclass,txt;
	/**
	 * lastupdate is the Unix time in seconds of the last server answer saved; lastItem is kept by
	 * the scroll listener and count by the list-building code.
	 */
	private int lastupdate,lastItem,count;
	private MyDataBase dataBase;
	/**
	 * Last JSON answer shown, from the server or read from the database; empty when the database
	 * row was just created.
	 */
	private String cachecontent;
	private Context context;
	private View rootView,imglayout,header;
	private FrameLayout layout_imglist;
	private ViewPager imglistpager;
	private ViewGroup dotview;
	/**
	 * Dot indicators for the slider, one per slide, rebuilt by each puttolistview call that has
	 * slides; GuidePageChangeListener reads this array when a page is selected.
	 */
	private ImageView[] imageViews;
	private ArrayList<View> pageViews;
	private GuidePageAdapter GuideAdapter;
	private LayoutInflater inflater;
	private XListView NewsListView;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Images show the same placeholder while loading, for an empty URL and on failure, are cached
	 * in memory and on disk, and follow EXIF orientation.
	 */
	private DisplayImageOptions options =new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.global_default_nopic)
			.showImageForEmptyUri(R.drawable.global_default_nopic)
			.showImageOnFail(R.drawable.global_default_nopic)
			.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
			.build();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private News_Model_Dljy.news news = new News_Model_Dljy.news();
	/**
	 * Row maps kept beside Newslist; Newslist is what ItemAdapter displays, and both are cleared
	 * and filled together.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private List<News_Model_Dljy.news> Newslist = new ArrayList<News_Model_Dljy.news>();
	private List<News_Model_Dljy.actimg> Actimglist = new ArrayList<News_Model_Dljy.actimg>();
	/**
	 * Last page requested; reset to 1 by each full reload and raised by load-more.
	 */
	private int page=1;
	private ImageView itemimg;
	private List<News_Model_Dljy> nlist = new ArrayList<News_Model_Dljy>();
	private News_Model_Dljy nm = new News_Model_Dljy();
	private ItemAdapter itemadapter;
	/**
	 * category_id is both the database row key and the catid request parameter; cname and model
	 * are passed on to the content screen.
	 */
	private String cname="德廉教育",category_id="11700",model="news";
	/**
	 * isViewCreated stops lazyLoad from making requests before onCreateView has found the views
	 * that the answer is drawn into.
	 */
	private boolean isVisible=false,isViewCreated=false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.xlistview, container, false);
		// Server answers are decoded as GBK text.
		fh.configCharset("gbk");
		findviewbyid();
		context = getActivity();
		// The adapter gets the fragment's own Newslist object, so later addAll calls on it show up
		// after notifyDataSetChanged.
		itemadapter = new ItemAdapter(context, Newslist);
		dataBase = new MyDataBase(context);
		Cursor cr = dataBase.query(category_id);
		// No row yet for this category: an empty one is added so that later modMethod calls have a
		// row to update.
		if(!cr.moveToFirst()){
			dataBase.addMethod(category_id, "", "");
			lastupdate=0;
			cachecontent="";
		}else{
			cachecontent = cr.getString(cr.getColumnIndex("result"));
			// The cached answer is parsed only to see whether it holds anything. That result is
			// then discarded, and initDate with updated false parses the answer again in
			// puttolistview, drawing it without touching the network.
			nlist = JsonUtils_News.parseJsonBackStrDljy(cachecontent);
			if(nlist.size()>0){
				nlist.clear();
				initDate(category_id, false,cachecontent);
			}
		}
		isViewCreated=true;
		// Requests page 1 on every view creation, whether or not the fragment is visible yet.
		lazyLoad();
		return rootView;
	} 
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This hint can arrive before onCreateView, and lazyLoad then does nothing; the load
        // happens from onCreateView instead. Each later switch to visible reloads page 1.
        if (this.getUserVisibleHint()) {
        	isVisible=true;
        	lazyLoad();
        }else isVisible=false;
    }
	
	private void lazyLoad(){
		if(isViewCreated){
			initDate(category_id, true, "");
		}
	}
	

	
	/**
	 * Common end of every load: hides the full-screen overlay and stops both the pull-down and the
	 * load-more indicators.
	 */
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
	 * updated true fetches page 1 and resets page; updated false draws result as a cached answer.
	 * Parse errors are only printed, leaving the list as it was.
	 */
	private void initDate(String cateid,boolean updated,String result){
		if(updated){
			page=1;
			String url =MyConstants.Config.appcms+"appapi/ajn/newslist_android.php?model="+model+"&catid="+cateid+"&page=1";
			 fh.get(url, new AjaxCallBack<Object>() {
	                @Override
	                public void onSuccess(Object t) {
	                    super.onSuccess(t);
	                    try {
	                    	// A server answer is passed with cacehe false, so it replaces what is
	                    	// shown and is saved under category_id.
	                    	puttolistview(t.toString(),false,category_id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
	                }
	                @Override
	                public void onFailure(Throwable t, int errorNo, String strMsg) {
	                    super.onFailure(t, errorNo, strMsg);
	                    refreshing.setVisibility(View.GONE);
	                    onLoad();
	                    Toast.makeText(context, context.getString(R.string.qsfykjwl), Toast.LENGTH_LONG).show();
	                    refreshing.setVisibility(View.GONE);
	                }
	            });
		}else{
			try {
            	puttolistview(result,true,cateid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Must run after rootView and inflater are set in onCreateView. The slider, dots and act tiles
	 * all live in the header view, which is added to the list before any adapter is set.
	 */
	private void findviewbyid() {
		NewsListView = (XListView) rootView.findViewById(R.id.lv_data);
		NewsListView.setPullLoadEnable(true);
		NewsListView.setXListViewListener(this);
		header = inflater.inflate(R.layout.fragment_page_header, null);
		layout_imglist = (FrameLayout) header.findViewById(R.id.layout_imglist);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout_imglist.getLayoutParams();
		// The slider is 57 percent of the screen width high; for a 720 px wide screen that is
		// (int) 410.4 = 410 px.
		params.height=(int) (MyConstants.Config.s_width*0.57);
		layout_imglist.setLayoutParams(params);
		imglistpager = (ViewPager) header.findViewById(R.id.imglistpager);
		NewsListView.addHeaderView(header);
		refreshing = (RelativeLayout) rootView.findViewById(R.id.layout_refreshing);
		refreshing.setVisibility(View.VISIBLE);
		// The footer is inflated only to reach its text and progress bar; it is not added to the
		// list here.
		View footer = inflater.inflate(R.layout.loadmore_footer, null);
		loadmoretxt = (TextView) footer.findViewById(R.id.loadmore);
		loadmoreprogressbar = (ProgressBar) footer.findViewById(R.id.lmfprogressbar);
		actview = (LinearLayout) header.findViewById(R.id.fp_actview);
		actview1 = (RelativeLayout) header.findViewById(R.id.fp_actview1);
		actimg1 = (ImageView) header.findViewById(R.id.fp_actimg1);
		acttxt1 = (TextView) header.findViewById(R.id.fp_acttxt1);
		actview2 = (RelativeLayout) header.findViewById(R.id.fp_actview2);
		actimg2 = (ImageView) header.findViewById(R.id.fp_actimg2);
		acttxt2 = (TextView) header.findViewById(R.id.fp_acttxt2);
		actview3 = (RelativeLayout) header.findViewById(R.id.fp_actview3);
		actimg3 = (ImageView) header.findViewById(R.id.fp_actimg3);
		acttxt3 = (TextView) header.findViewById(R.id.fp_acttxt3);
		actview4 = (RelativeLayout) header.findViewById(R.id.fp_actview4);
		actimg4 = (ImageView) header.findViewById(R.id.fp_actimg4);
		acttxt4 = (TextView) header.findViewById(R.id.fp_acttxt4);
	}

	@Override
	public void onResume() {
		super.onResume();
		 // Paired with StatService.onPause in onPause; both calls receive the fragment itself.
		 StatService.onResume(this);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		
	}
	
	/**
	 * Parses an answer into three models: index 0 holds the slider thumbs, 1 the news items and 2
	 * the act images. cacehe false marks a server answer, which first clears the shown lists and
	 * dots and is stored with the current time in seconds. cacehe true adds to the lists as they
	 * are. An answer that parses to nothing only shows the network toast.
	 */
	public void puttolistview(String result,boolean cacehe,String catid) throws JSONException{
		nlist = JsonUtils_News.parseJsonBackStrDljy(result);
		if (nlist.size()>0) {
			if (!cacehe) {
				cachecontent=result;
				if (list!=null) list.clear();
				if (Newslist!=null) Newslist.clear();
				dataBase.modMethod(catid,result,System.currentTimeMillis() / 1000+"");
				lastupdate=(int) (System.currentTimeMillis() / 1000);
				if (dotview!=null) dotview.removeAllViews();
			}
			//Slider
			nm = nlist.get(0);
			// Each thumb becomes one inflated slide with its image, its title and, if the class is
			// not empty, the class in brackets, as "[x]" for class x.
			if (nm.getThumb().size()!=0) {
				pageViews = new ArrayList<View>();
				for (int i = 0; i < nm.getThumb().size(); i++) {
					imglayout = inflater.inflate(R.layout.fp_header_content, null);
					itemimg = (ImageView) imglayout.findViewById(R.id.fphc_itemimg);
					imageLoader.displayImage(nm.getThumb().get(i).getImgurl(), itemimg, options, animateFirstListener);
					txt = (TextView)imglayout.findViewById(R.id.fphc_txt);
					txt.setText(nm.getThumb().get(i).getTitle());
					newsclass = (TextView)imglayout.findViewById(R.id.fphc_nclass);
					if (!nm.getThumb().get(i).getNewsclass().equals("")) {
						newsclass.setText("["+nm.getThumb().get(i).getNewsclass()+"]");
					}
					pageViews.add(imglayout);
				}
				imageViews = new ImageView[nm.getThumb().size()];
				dotview = (ViewGroup) header.findViewById(R.id.fph_dotview);
				// One dot per slide, each given a 10 px left margin by the params passed to
				// addView; the first starts focused to match setCurrentItem(0).
				for (int j = 0; j < nm.getThumb().size(); j++) {
					LinearLayout.LayoutParams margin=new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
					margin.setMargins(10, 0, 0, 0);
					ImageView imageView = new ImageView(context);
					imageView.setLayoutParams(new   ViewGroup.LayoutParams(15,15));
					imageViews[j] = imageView;
					if (j ==0) {
						imageViews[j].setBackgroundResource(R.drawable.banner_dian_focus);  
					}else {  
						imageViews[j].setBackgroundResource(R.drawable.banner_dian_blur);  
					}
					dotview.addView(imageViews[j], margin);  
				}
				
				GuideAdapter = new GuidePageAdapter(nm.getThumb(), pageViews);
				imglistpager.setAdapter(GuideAdapter);
				imglistpager.setCurrentItem(0);
				GuidePageChangeListener pagechangelistener = new GuidePageChangeListener(nm.getThumb(), imglistpager);
				imglistpager.setOnPageChangeListener(pagechangelistener);
			}else{
				// Without slides the whole header is taken off the list, and with it the act-image
				// tiles, which are inside the same header.
				if (header!=null) {
					NewsListView.removeHeaderView(header);
				}
			}
			//Newslist
			nm = nlist.get(1);
			// Newslist drives the rows; the maps built next only feed count after the loop.
			Newslist.addAll(nm.getNews());
			// Everything below, including the tiles, the adapter and the listeners, runs only when
			// this page has news items.
			if (nm.getNews().size() > 0) {
			for (int l = 0; l < nm.getNews().size(); l++) {
				news = nm.getNews().get(l);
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
			//ActImages
			nm = nlist.get(2);
			Actimglist.clear();
			Actimglist.addAll(nm.getActimg());
			if (Actimglist.size()!=0) {
				actview.setVisibility(View.VISIBLE);
				// Marks the first Actimglist.size() slots as shown. Slots 1 and 2 drop their
				// captions when fewer than three images came. With two images, slots 1 and 2 show
				// images only and slots 3 and 4 are hidden; with three, slots 1 to 3 show
				// captions.
				boolean[] visible=new boolean[]{false,false,false,false};
				for (int i = 0; i < Actimglist.size(); i++) {
					visible[i]=true;
				}
				if (visible[0]) {
					actview1.setVisibility(View.VISIBLE);
					acttxt1.setText(Actimglist.get(0).getTitle());
					if (Actimglist.size()<3) acttxt1.setVisibility(View.GONE);
					imageLoader.displayImage(Actimglist.get(0).getImgurl(), actimg1, options, animateFirstListener);
					setintent(actview1, Actimglist.get(0).getTitle(), Actimglist.get(0).getUrl(), Actimglist.get(0).getNewstype(), Actimglist.get(0).getImgurl());
				}else actview1.setVisibility(View.GONE);
				if (visible[1]) {
					actview2.setVisibility(View.VISIBLE);
					acttxt2.setText(Actimglist.get(1).getTitle());
					if (Actimglist.size()<3) acttxt2.setVisibility(View.GONE);
					imageLoader.displayImage(Actimglist.get(1).getImgurl(), actimg2, options, animateFirstListener);
					setintent(actview2, Actimglist.get(1).getTitle(), Actimglist.get(1).getUrl(), Actimglist.get(1).getNewstype(), Actimglist.get(1).getImgurl());
				}else actview2.setVisibility(View.GONE);
				if (visible[2]) {
					actview3.setVisibility(View.VISIBLE);
					acttxt3.setText(Actimglist.get(2).getTitle());
					imageLoader.displayImage(Actimglist.get(2).getImgurl(), actimg3, options, animateFirstListener);
					setintent(actview3, Actimglist.get(2).getTitle(), Actimglist.get(2).getUrl(), Actimglist.get(2).getNewstype(), Actimglist.get(2).getImgurl());
				}else actview3.setVisibility(View.GONE);
				if (visible[3]) {
					actview4.setVisibility(View.VISIBLE);
					acttxt4.setText(Actimglist.get(3).getTitle());
					imageLoader.displayImage(Actimglist.get(3).getImgurl(), actimg4, options, animateFirstListener);
					setintent(actview4, Actimglist.get(3).getTitle(), Actimglist.get(3).getUrl(), Actimglist.get(3).getNewstype(), Actimglist.get(3).getImgurl());
				}else actview4.setVisibility(View.GONE);
			}else{
				actview.setVisibility(View.GONE);
			}
			news=null;
			count = list.size();
			// The adapter is set on every pass, cached or from the server, and always reads the
			// same Newslist.
			NewsListView.setAdapter(itemadapter);
			itemadapter.notifyDataSetChanged();
			if (!cacehe) {
				refreshing.setVisibility(View.GONE);
			}
			onLoad();
			NewsListView.setFooterText(context.getString(R.string.nodata));
			NewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Header and footer rows report id -1 through ListView's header wrapper; other
					// rows report ItemAdapter's getItemId, which is their index in Newslist.
					if(id>-1) {
						News_Model_Dljy.news mnews = Newslist.get((int) id);
						Intent intent = new Intent();
						// A URL containing either host at an index above zero opens the in-app
						// content screen with the item's id. Any other URL, including one that
						// begins with the host, opens the external-link screen.
						if (mnews.getUrl().indexOf("news.example")>0||mnews.getUrl().indexOf("forum.example")>0) {
							intent.setClass(getActivity(),News_Content_Activity.class);
							intent.putExtra("newsid", mnews.getId());
							intent.putExtra("catid", category_id);
							intent.putExtra("title", mnews.getTitle());
							intent.putExtra("thumb", mnews.getThumb());
							intent.putExtra("model", model);
							intent.putExtra("catname", cname);
							intent.putExtra("pubtime", mnews.getWytime());
							intent.putExtra("videourl", mnews.getVideourl());
						}else{
					    	   intent.setClass(getActivity(),Outurl_Activity.class);
					    	   intent.putExtra("url", mnews.getUrl());
					    	   intent.putExtra("title",mnews.getTitle());
					    	   intent.putExtra("thumb",mnews.getThumb());
						}
						startActivity(intent);
					}
				}
			});

			NewsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (lastItem == count ) {
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Index of the last visible row, less two; with firstVisibleItem 0 and 8 rows
					// visible it is 6.
					lastItem = firstVisibleItem + visibleItemCount - 2;
				}
			});
			}
    	}else{
    		Toast.makeText(context,context.getString(R.string.qsfykjwl),Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Tiles of type news open the content screen with the tile's url value as newsid, and type
	 * outurl opens the outside-link screen. Any other type makes the tap do nothing.
	 */
	private void setintent(View iv, final String title,final String url,final String type,final String thumb) {
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				if (type.equals("news")) {
					i.setClass(context, News_Content_Activity.class);
					i.putExtra("title", title);
					i.putExtra("newsid",url);
					i.putExtra("thumb",thumb);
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

	/**
	 * Moves the focused dot to the selected slide. It reads the fragment's current imageViews, so
	 * it is set after the dots for the same slides are built, as puttolistview does.
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		private List<News_Model_Dljy.thumb> mythumb;
		private ViewPager imglistpager;
		
		public GuidePageChangeListener(List<News_Model_Dljy.thumb> mythumb,ViewPager imglistpager){
			this.mythumb=mythumb;
			this.imglistpager=imglistpager;
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int arg0) {
			// The pages are the bare thumbs, with no wrap-around copies: page p lights dot p.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[i].setBackgroundResource(i == arg0 ? R.drawable.banner_dian_focus : R.drawable.banner_dian_blur);
			}
		}
		
	}

	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here empties the list the adapter shares, so a recreated view starts from the
        // cache and the server rather than appending to old rows.
        if(Newslist!=null) Newslist.clear();
        if(list!=null) list.clear();
       
    }
	
	//判断当前fragment是否可见
	@Override  
    public boolean getUserVisibleHint() {  
        return super.getUserVisibleHint();
    }

	@Override
	public void onRefresh() {
		// During a pull refresh only the pull-down header shows, so the full overlay is hidden
		// before page 1 is reloaded.
		refreshing.setVisibility(View.GONE);
		initDate(category_id, true, "");
	}

	private void initMoreDate() {
		loadmoretxt.setText(R.string.loading);
		loadmoreprogressbar.setVisibility(View.VISIBLE);
		// The page number is advanced before the request and stepped back on failure, so the next
		// load-more asks for the failed page again.
		page=page+1;
		// Same endpoint as the first load, with the raised page number; category_id and model stay
		// fixed.
		String url =MyConstants.Config.appcms+"appapi/ajn/newslist_android.php?model="+model+"&catid="+category_id+"&page="+page;
		fh.get(url, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
            	addtolistview(t.toString());
            }
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                page=page-1;
                onLoad();
                // The page may have been left before the answer came: no activity, no toast.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), context.getString(R.string.qsfykjwl), Toast.LENGTH_LONG).show();
            }
        });	
	}
	private void addtolistview(String morestr) {
		// Only index 1, the news items, is used here, and the slider and act images stay as they
		// were. An answer without it (empty, not the list's JSON) counts as a page without news.
		nlist = JsonUtils_News.parseJsonBackStrDljy(morestr);
		nm = nlist.size()>1 ? nlist.get(1) : null;
		if (nm!=null && nm.getNews().size()!=0) {
			Newslist.addAll(nm.getNews());
			// count grows by one per appended item, so it stays equal to list.size() as it was set
			// in puttolistview.
			for (int m = 0; m < nm.getNews().size(); m++) {
				news = nm.getNews().get(m);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("newsid", news.getId());
				map.put("title", news.getTitle());
				map.put("processtime", news.getProcesstime());
				map.put("thumb", news.getThumb());
				map.put("description", news.getDescription());
				list.add(map);
				count++; 
		    }
			news=null;
			if (itemadapter!=null) {
				itemadapter.notifyDataSetChanged();
			}
			// The loaded text and the hidden spinner go to the inflated footer fields before
			// onLoad stops the list's own indicator.
			loadmoretxt.setText(R.string.loadmoreok);
			loadmoreprogressbar.setVisibility(View.GONE);
			onLoad();
		}else{
			onLoad();
			// An empty page keeps page advanced, so the next load-more asks for the page after it.
			NewsListView.setFooterText(context.getString(R.string.meiyougengduole));
		}
	}
	/**
	 * Serves the slide views built in puttolistview, one page per thumb and in the same order as
	 * mythumb, so page p opens thumb p.
	 */
	class GuidePageAdapter extends PagerAdapter{
		private List<News_Model_Dljy.thumb> mythumb;
		private ArrayList<View> pageViews;
		public GuidePageAdapter(List<News_Model_Dljy.thumb> mythumb,ArrayList<View> pageViews){
			this.mythumb=mythumb;
			this.pageViews=pageViews;
		}
		//返回界面数  
		public int getCount() {
			return pageViews.size();
		}
		
		//判断对象是否生成界面  
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override  
		public int getItemPosition(Object object) {  
			return super.getItemPosition(object);  
		}  
		//销毁page界面  
		public void destroyItem(View container, int position, Object object) {
			 View view = pageViews.get(position);  
	         ((ViewPager) container).removeView(view);  
		}
		
		//返回指定下标的页面
		public Object instantiateItem(View container, final int position) {
			// Position modulo the page count; for a position below getCount this is the position
			// itself, so position 2 of 3 pages gives 2.
			final int myarg = position%pageViews.size();
	        View view = pageViews.get(position%pageViews.size());  
	        // The click handler is set again on each instantiation and reads the thumb at myarg,
	        // opening the content screen with its id, title, image, time and video URL.
	        view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		        	Intent intent = new Intent();
					intent.setClass(getActivity(), News_Content_Activity.class);
					intent.putExtra("newsid", mythumb.get(myarg).getId());
					intent.putExtra("catid", category_id);
					intent.putExtra("title", mythumb.get(myarg).getTitle());
					intent.putExtra("thumb", mythumb.get(myarg).getImgurl());
					intent.putExtra("model", model);
					intent.putExtra("catname", cname);
					intent.putExtra("pubtime", mythumb.get(myarg).getWytime());
					intent.putExtra("videourl", mythumb.get(myarg).getVideourl());
					startActivity(intent);
				}
			});
	        // Slide views are the same objects each time, and any exception from adding one is
	        // ignored so that the page object is still returned.
	        try {  
	             ((ViewPager) container).addView(view,0);  
	        }catch(Exception e) {
	        }  
	        return pageViews.get(position%pageViews.size()); 
		}
		
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * No pager state is saved or restored; the slides are rebuilt from each answer.
		 */
		public Parcelable saveState() {
		return null;

		}

		public void startUpdate(View arg0) {
		}

		public void finishUpdate(View arg0) {
		}

	}
	
	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading. displayedImages is
	 * static and synchronized, so all listener instances share it across threads, and each URI
	 * fades only once while the process lives.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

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
	
	/**
	 * Draws Newslist rows; the list is the fragment's own object passed in the constructor, and
	 * the position returned by getItemId is what the click handler uses as an index into it.
	 */
	private class ItemAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private Context context = null;
 		private List<News_Model_Dljy.news> Newslist = new ArrayList<News_Model_Dljy.news>();

		public ItemAdapter(Context context, List<News_Model_Dljy.news> newslist) {
			this.context = context;
			this.Newslist = newslist;
		}
		@Override
		public int getCount() {
			return Newslist.size();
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
			final News_Model_Dljy.news news = Newslist.get(position);
			ViewHolder holder = null;
			View view = convertView;
			// A new row is inflated and its views are cached in a ViewHolder tag. A recycled row
			// reuses the holder, so each branch below sets every view's visibility again.
			if (convertView == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.fp_content_listitem, parent, false);
				holder = new ViewHolder();
				holder.tgimg = (ImageView) view.findViewById(R.id.fpc_li_tgimg);
				holder.title = (TextView) view.findViewById(R.id.fpc_li_title);
				holder.desc = (TextView) view.findViewById(R.id.fpc_li_desc);
				holder.taidu = (TextView) view.findViewById(R.id.fpc_li_taidu);
				holder.processtime = (TextView) view.findViewById(R.id.fpc_li_processtime);
				holder.newsimg = (ImageView) view.findViewById(R.id.fpc_li_newsimg);
				holder.newsclass = (TextView) view.findViewById(R.id.fpc_li_nclass);
				holder.writer = (TextView) view.findViewById(R.id.fpc_li_writer);
				// Screens 480 px wide or narrower get a 15 sp title; the size is set once per
				// inflated row and kept when the row is recycled.
				if (MyConstants.Config.s_width<=480) {
					holder.title.setTextSize(15);
				}
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.title.setText(news.getTitle());
			holder.newsclass.setText(news.getNewsclass());
			holder.writer.setText(news.getWriter());
			// Type "3" rows show only the description and a thumbnail image; all other rows show
			// title, time, writer and a class badge.
			if(!news.getNewstype().equals("3")){
				holder.desc.setText(news.getDescription());
				holder.processtime.setText(news.getProcesstime());
				// a recycled row may have had its title hidden by a type "3" item
				holder.title.setVisibility(View.VISIBLE);
				holder.writer.setVisibility(View.VISIBLE);
				holder.processtime.setVisibility(View.VISIBLE);
				holder.tgimg.setVisibility(View.GONE);
				holder.newsimg.setVisibility(View.VISIBLE);
				holder.newsimg.setVisibility(View.GONE);
				if (news.getNewsclass().equals("")) {
					holder.newsclass.setBackground(null);
					holder.newsclass.setVisibility(View.GONE);
				}else{
					holder.newsclass.setVisibility(View.VISIBLE);
					// These four class labels get a red badge; any other non-empty label gets a
					// blue one.
					if (news.getNewsclass().equals("独家") || news.getNewsclass().equals("微刊") || news.getNewsclass().equals("爆料") || news.getNewsclass().equals("抢楼")) {
						holder.newsclass.setTextColor(Color.RED);
						holder.newsclass.setBackgroundResource(R.drawable.fp_cli_nclass_shape);
					}else{
						holder.newsclass.setTextColor(Color.BLUE);
						holder.newsclass.setBackgroundResource(R.drawable.fp_cli_nclass_shape1);
					}
				}
				holder.taidu.setVisibility(View.GONE);
				holder.writer.setVisibility(View.VISIBLE);
				// An empty writer hides the writer field.
				if(news.getWriter().equals("")) holder.writer.setVisibility(View.GONE);
			}else{
				holder.desc.setText(news.getDescription());
				holder.processtime.setText(news.getProcesstime());
				holder.title.setVisibility(View.GONE);
				holder.processtime.setVisibility(View.GONE);
				holder.newsimg.setVisibility(View.GONE);
				holder.tgimg.setVisibility(View.VISIBLE);
				// An empty thumb URL hides the image instead of showing the placeholder.
				if(news.getThumb().equals("")){
					holder.tgimg.setVisibility(View.GONE);
				}else{
					holder.tgimg.setVisibility(View.VISIBLE);
					imageLoader.displayImage(news.getThumb(), holder.tgimg, options,animateFirstListener);
				}
			}
			return view;
		}

		private class ViewHolder {
			public TextView title, desc, writer, processtime, newsclass, taidu;
			public ImageView newsimg,tgimg;
		}
	}

}
