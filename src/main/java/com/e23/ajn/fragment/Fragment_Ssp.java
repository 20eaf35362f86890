/*
 * Shows a paged list of items for one fixed category, keeping the last page-1 answer in MyDataBase
 * as raw text with a seconds timestamp. onCreate reads that cache row and either saves the cached
 * text for view creation or starts a network fetch at once. Cached or fetched text goes through
 * puttolistview, which parses it with JsonUtils_Ssp into Alllist (the list ItemAdapter reads) and
 * sets count, which the adapter reports as its size. Pull-to-refresh reloads page 1 and replaces
 * the rows, while load-more fetches the next page and appends it through addtolistview. Taps on a
 * row open its content or send a ding or cai request, and the header text opens login or
 * publishing depending on a stored username.
 */
package com.e23.ajn.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.bbs.Bbs_Content_Activity;
import com.e23.ajn.bbs.Login_Activity;
import com.e23.ajn.ssp.JsonUtils_Ssp;
import com.e23.ajn.ssp.PublishedActivity;
import com.e23.ajn.ssp.Sspdata_Model;
import com.e23.ajn.utils.BaseFragment;
import com.e23.ajn.utils.MyDataBase;
import com.e23.ajn.utils.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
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

public class Fragment_Ssp extends BaseFragment implements XListView.IXListViewListener{
	/**
	 * Built once in onCreate over Alllist; the same instance is attached again whenever the list
	 * is refilled or the view is made again.
	 */
	private ItemAdapter itemadapter;
	private LayoutInflater inflater; 
	private XListView SspListView;
	/**
	 * Sent as catid in every list request and used as the key of this screen's cache row.
	 */
	private final String category_id = "11543";
	// 定义全局变量
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener ;
	private TextView refreshtxt;
	private ProgressBar refreshbar;
	/**
	 * Index of the last visible row, kept up to date by the scroll listener set in puttolistview.
	 */
	private int lastItem;
	/**
	 * Row count the adapter reports instead of Alllist's size, so it must change together with
	 * Alllist: it is reset to list.size() on a refill and raised by one per appended item.
	 */
	private int count;
	private Context context;
	private FinalHttp fh = new FinalHttp();
	/**
	 * One id/title/imgurl map per row, filled in step with Alllist; only its size is read, to set
	 * count.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private List<Sspdata_Model> imglist = new ArrayList<Sspdata_Model>();
	/**
	 * The same object is handed to ItemAdapter, so clearing or adding here is exactly what the
	 * list shows.
	 */
	private List<Sspdata_Model> Alllist = new ArrayList<Sspdata_Model>();
	private Sspdata_Model sspm = new Sspdata_Model();
	private String dcurl;
	private int page=1; //翻页
	private String username;
	private MyDataBase dataBase;
	/**
	 * Seconds since the epoch of the last stored answer; 0 means no usable cache.
	 */
	private int lastupdate;
	/**
	 * True when onCreate found cached text to show on the first view creation.
	 */
	private boolean loadcache=true;
	private String cachecontent;
	private ProgressBar loadmoreprogressbar;
	private TextView loadmoretxt;
	private View refreshing;
	private View rootView;
	private TextView sspft;
	/**
	 * Images are stretched to the view, cached in memory and on disk, and fade in on first display
	 * through the listener below.
	 */
	public Fragment_Ssp() {
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.build();
		animateFirstListener = new AnimateFirstDisplayListener();
	}
	/**
	 * Reads the cache row before any view exists. Example: a row with lastupdate "1000" and
	 * non-empty result keeps loadcache true, so findviewbyid shows it; a row with an empty
	 * timestamp counts as 0 and starts a fetch here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		itemadapter = new ItemAdapter(context,Alllist);
		fh.configCharset("gbk");
		dataBase = new MyDataBase(context);
		Cursor cr = dataBase.query(category_id);
		if(!cr.moveToFirst()){
			// A missing row is created empty so that later modMethod calls have a row to update.
			dataBase.addMethod(category_id, "", "");
			lastupdate = 0;
			cachecontent = "";
		}else{
			cachecontent = cr.getString(cr.getColumnIndex("result"));
			// An empty timestamp is mapped to 0 rather than passed to parseInt, which would throw
			// on "".
			if(cr.getString(cr.getColumnIndex("lastupdate")).equals("")){
				lastupdate = 0;
			}else{
				lastupdate = (Integer.parseInt(cr.getString(cr.getColumnIndex("lastupdate"))));
			}
		}
		
		// The cache is used only when it has both a timestamp and text; otherwise page 1 is
		// fetched at once.
		if(lastupdate!=0&&!cachecontent.equals("")){
			loadcache = true;
		}else{
			loadcache = false;
			initDate(category_id,true,"");
		}
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for inflating the footer in findviewbyid.
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.maintab_5,null);
		 findviewbyid();
		return rootView;
	}
	/**
	 * Ends both the pull-to-refresh and the load-more indicators once any request finishes.
	 */
	private void onLoad() { 
		SspListView.stopRefresh(); 
		SspListView.stopLoadMore(); 
		SspListView.setRefreshTime(""); 
		}
	@Override
	public void onRefresh() {
		// Clearing the flag makes a view made again afterwards use the rows held rather than the
		// old cached text.
		loadcache = false;
		initDate(category_id,true,"");
	}
	@Override
	public void onLoadMore() {
		initMoreDate();
		
	} 
	/**
	 * Looks up the views, then picks what to show: the cached text (once), the rows already held
	 * when count > 0, or nothing, leaving the refreshing indicator until a fetch ends.
	 */
	private void findviewbyid(){
		sspft = (TextView) rootView.findViewById(R.id.sspfadaointxt);
		sspft.setOnClickListener(ftlistener);
		refreshing = rootView.findViewById(R.id.ssp_refreshing);
		SspListView = (XListView) rootView.findViewById(R.id.ssplistview);
		SspListView.setPullLoadEnable(true); 
		SspListView.setXListViewListener(this);
		// The footer's text and progress bar are what initMoreDate updates when loading a further
		// page.
		View footer = inflater.inflate(R.layout.myfooterview, null);
		loadmoretxt = (TextView) footer.findViewById(R.id.more_text);
		loadmoreprogressbar  = (ProgressBar) footer.findViewById(R.id.more_progress);
		refreshtxt = (TextView) rootView.findViewById(R.id.ssp_refreshingtxt);
		refreshbar = (ProgressBar) rootView.findViewById(R.id.ssp_refreshbar);
		if(loadcache){
			initDate(category_id,false,cachecontent);
			// The stored copy is shown once; a view made again (the tab left and come back to)
			// shows the rows already held, below.
			loadcache = false;
			// A cache older than 120 seconds is refetched after being shown. Example: lastupdate
			// 1000 and now 1121 gives 121 > 120, so it reloads. A newer one is all there is to show.
			if(System.currentTimeMillis()/1000-lastupdate>120){
				initDate(category_id,true,"");
			}else{
				refreshing.setVisibility(View.GONE);
			}
		}else if(count>0){
			SspListView.setAdapter(itemadapter);
			refreshing.setVisibility(View.GONE);
		}
	}
	/**
	 * With updated true, requests page 1 and resets page so load-more continues from 2; with
	 * updated false, parses result directly as cached text.
	 */
	private void initDate(String cateid,boolean updated,String result){
		if(updated){
			page = 1;
			String url = MyConstants.Config.appcms+"index.php?m=content&a=lists&&catid="+cateid+"&page="+page;
			fh.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					// Passing false marks a network answer, so it is stored and replaces the rows
					// held.
					puttolistview(t.toString(),false,category_id);
				}
				@Override
				public void onFailure(Throwable t, int errorNo,String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					refreshing.setVisibility(View.GONE);
					onLoad();
					// The page may have been left before the answer came: no activity, no toast.
					if (getActivity() == null) {
						return;
					}
					Toast.makeText(getActivity(),context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
				}
			});
		}else{
			puttolistview(result,true,cateid);
		}
		
	}
	/**
	 * Turns one answer into rows. A network answer (cacehe false) first clears both lists and
	 * rewrites the cache row and lastupdate with the current seconds; cached text is added to
	 * whatever is held, which is nothing at startup.
	 */
	public void puttolistview(String result,boolean cacehe,String catid){
		if(!cacehe){
			if(list!=null){
				list.clear();
			}
			if(Alllist!=null){
				Alllist.clear();
			}
			// The raw text is stored before parsing, so the next start shows whatever this answer
			// was.
			dataBase.modMethod(catid, result, System.currentTimeMillis()/1000+"");
			lastupdate = (int) (System.currentTimeMillis()/1000);
		}
		
		imglist = JsonUtils_Ssp.parseJsonBackStr(result);
		Alllist.addAll(imglist);
		//数据是使用Map进行存储 
		if(imglist.size()>0){
			for (int i=0 ; i< imglist.size() ; i++){ 
				sspm = imglist.get(i); 
				 HashMap<String, String> map = new HashMap<String, String>();
				 //将对象传入list中 
				 map.put("id",sspm.getId());
				 map.put("title",sspm.getTitle());
				 map.put("imgurl",sspm.getImgurl());
				 list.add(map); 
				 }
			sspm=null;
			// Both lists were cleared and filled with the same items, so count matches Alllist's
			// size.
			count = list.size();
			SspListView.setAdapter(itemadapter);
			itemadapter.notifyDataSetChanged();
			if(!cacehe){
				refreshing.setVisibility(View.GONE);
			}
			
			onLoad();
			// Resets the footer after an end-of-data or error message left by load-more.
			SspListView.setFooterText(context.getString(R.string.more));
			SspListView.setOnScrollListener(new AbsListView.OnScrollListener() { 
				@Override 
				public void onScrollStateChanged(AbsListView view,int scrollState) { 
					if(lastItem==count){
						
					}
				} 
				@Override 
				public void onScroll(AbsListView view, int firstVisibleItem, 
				int visibleItemCount,int totalItemCount) { 
					// Example: first visible row 3 with 5 rows on screen gives lastItem 7.
					lastItem = firstVisibleItem+visibleItemCount -1; 
				}
				}); 
		}else{
			// An empty answer of a refresh leaves no rows: count follows the rows kept, and the
			// indicators end as on any answer.
			count = list.size();
			itemadapter.notifyDataSetChanged();
			if(!cacehe){
				refreshing.setVisibility(View.GONE);
			}
			onLoad();
		}
	}
	/**
	 * Sends a ding or cai request; the answer body is not read, and the counter already raised on
	 * screen stays raised when the request fails.
	 */
	private void dodingcai(String url){
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo,String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(),context.getString(R.string.dingcaioft), Toast.LENGTH_LONG).show();
			}
		});
		
	}
	
	 /**
	  * The list is static, so each image URI fades in only the first time it is shown by any
	  * instance in this process; later displays appear without animation.
	  */
	 private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		   static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		   @Override
		   public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
	   * Reads rows from the outer Alllist through its own reference and takes its size from the
	   * outer count.
	   */
	  class ItemAdapter extends BaseAdapter {
		  private Context context=null;
		  private List<Sspdata_Model> Alllist = new ArrayList<Sspdata_Model>();
			  public ItemAdapter(Context context,List<Sspdata_Model> Alllist){
				  this.context=context;
				  this.Alllist=Alllist;
			  }
			
			  private class ViewHolder { 
			        public TextView sspitemtxt; 
			        public ImageView sspitemimg;
			        public TextView dingsum;
			        public TextView caisum;
			  }
			  @Override
		public int getCount() {
			return count;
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
	    public View getView(final int position,View convertView,ViewGroup parent){ 
	        final ViewHolder holder; 
	        Sspdata_Model sspm = Alllist.get(position);
	        if(convertView==null){ 
	            convertView=LayoutInflater.from(context).inflate(R.layout.sspitem,parent,false); 
	            holder=new ViewHolder(); 
	            holder.sspitemtxt=(TextView)convertView.findViewById(R.id.sspitemtxt); 
	            holder.sspitemimg=(ImageView)convertView.findViewById(R.id.sspitemimg);
	            holder.dingsum=(TextView)convertView.findViewById(R.id.sspding);
	            holder.caisum=(TextView)convertView.findViewById(R.id.sspcai);
	            convertView.setTag(holder); 
	        }else{ 
	            holder=(ViewHolder)convertView.getTag(); 
	        } 
	      holder.sspitemtxt.setText(sspm.getTitle()); 
	      holder.dingsum.setText(sspm.getDing());
	      holder.caisum.setText(sspm.getCai());
	      imageLoader.displayImage(sspm.getImgurl(), holder.sspitemimg,options, animateFirstListener);
	      // Opens the content screen, passing the item id under the "url" extra together with its
	      // title and thumbnail.
	      holder.sspitemimg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Sspdata_Model sspm = Alllist.get(position);
				Intent intent = new Intent();
				intent.setClass(getActivity(), Bbs_Content_Activity.class);
				intent.putExtra("url", sspm.getId());
				intent.putExtra("title", sspm.getTitle());
				intent.putExtra("thumb", sspm.getImgurl());
				startActivity(intent);
			}
	    });
	      // Raises the ding count by one in both model and view, then sends the request. Example:
	      // "12" becomes "13"; a non-numeric count makes parseInt throw NumberFormatException.
	      holder.dingsum.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Sspdata_Model sspm = Alllist.get(position);
					int dd = Integer.parseInt(sspm.getDing());
					dd++;
					
					Alllist.get(position).setDing(dd+"");
					holder.dingsum.setText(dd+"");
					// dcurl is a field shared by ding and cai clicks and is rebuilt on each click.
					dcurl = MyConstants.Config.appcms + "app_dingcai.php?id="+sspm.getNewsid()+"&action=ding";
					dodingcai(dcurl);
				}
		    	});
	      // Same as the ding click, for the cai count and action=cai.
	      holder.caisum.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Sspdata_Model sspm = Alllist.get(position);
					int dd = Integer.parseInt(sspm.getCai());
					dd++;
					Alllist.get(position).setCai(dd+"");
					holder.caisum.setText(dd+"");
					dcurl = MyConstants.Config.appcms + "app_dingcai.php?id="+sspm.getNewsid()+"&action=cai";
					dodingcai(dcurl);
				}
		    	});
	        return convertView; 
	        } 
		  }
	    /**
	     * Shows the footer's loading state, then asks for the page after the last one requested.
	     */
	    private void initMoreDate(){
			loadmoretxt.setText(R.string.loadmore);
			loadmoreprogressbar.setVisibility(View.VISIBLE);
		    // The page is advanced before the request, so the URL names the page after the last
		    // one requested; a failed request steps it back, so the same page is asked again.
		    page++;
		    String url = MyConstants.Config.appcms+"index.php?m=content&a=lists&&catid="+category_id+"&page="+page;
			fh.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					// A successful answer appends its rows; it never replaces them.
					addtolistview(t.toString());
				}
				@Override
				public void onFailure(Throwable t, int errorNo,String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					page--;
					onLoad();
					// The footer tells of the error; the rows already shown stay.
					SspListView.setFooterText(context.getString(R.string.loadmorecuo));
				}
			});
			
		}
		/**
		 * Appends a further page. Example: count 20 and a 10-item page give count 30. An empty
		 * parse means no more items, so the footer says everything is loaded.
		 */
		private void addtolistview(String morestr){
			imglist = JsonUtils_Ssp.parseJsonBackStr(morestr);
			if(imglist.size()!=0){
				Alllist.addAll(imglist);
				for (int i=0 ; i< imglist.size() ; i++){ 
					sspm = imglist.get(i); 
					 HashMap<String, String> map = new HashMap<String, String>();
					 map.put("id",sspm.getId());
					 map.put("title",sspm.getTitle());
					 map.put("imgurl",sspm.getImgurl());
					 list.add(map); 
					 count++;
					 }
				sspm=null;
				if(itemadapter!=null){
					itemadapter.notifyDataSetChanged();
					onLoad();
				}
			}else{
				onLoad();
				SspListView.setFooterText(context.getString(R.string.loadallmore));
			}
		}
		/**
		 * With no stored username, opens login with action "ssp"; otherwise opens the publishing
		 * screen.
		 */
		private View.OnClickListener ftlistener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				username = preferences.getString("username", "");
				if(username.equals("")){
					Intent ftintent = new Intent();
					ftintent.setClass(getActivity(), Login_Activity.class);
					ftintent.putExtra("action", "ssp");
					startActivity(ftintent);
				}else{
					Intent intent = new Intent();
					intent.setClass(getActivity(), PublishedActivity.class);
					startActivity(intent);
				}
			}};
			/**
			 * Page statistics are paired: onResume here starts the page and onPause below ends it.
			 */
			@Override
			public void onResume(){
				super.onResume();
				StatService.onResume(this);
			}
			@Override
			public void onPause(){
				super.onPause();
				StatService.onPause(this);
			}
			@Override
			public void onDestroyView() {
				
				super.onDestroyView();
			}
}
