/*
 * Lets the user search news by keyword, shows the results in a list that loads more pages, and
 * opens the content screen for a tapped row. The search button runs search(), which sends the
 * first query and hands the reply to zhutiepulltolv to replace the shown rows. Load-more runs
 * initmorezhutie, which asks for the next page and hands the reply to addtozhutie to append it.
 * Both paths share keystr, page and zhutiealllist, the list the adapter reads. The adapter also
 * uses keystr to mark the keyword in titles.
 */
package com.e23.ajn.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.utils.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class Search extends Activity implements XListView.IXListViewListener{

	private EditText searchet;
	private ImageView clearbtn;
	private TextView dosearch;
	private ImageView backbutton;
	private Context context;
	private InputMethodManager imm;

	/**
	 * Holds the row most recently bound or clicked; both getView and its click handler overwrite
	 * it.
	 */
	private Search_Model hlm;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Loading, an empty URI and a failed load all show the same placeholder; images are cached in
	 * memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.placeimg) // resource or drawable
		.showImageForEmptyUri(R.drawable.placeimg) // resource or drawable
		.showImageOnFail(R.drawable.placeimg) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.build();

	private FinalHttp fh = new FinalHttp();
	/**
	 * Number of the last page fetched for the current keyword; a new search yields page 1, so it
	 * starts there.
	 */
	private int page = 1;

	private XListView PostListView;
	/**
	 * zhutielist holds only the latest parsed batch, while zhutiealllist accumulates every shown
	 * row and is the same list the adapter reads, so it is changed in place and never reassigned.
	 */
	private List<Search_Model> zhutielist = new ArrayList<Search_Model>();
	private List<Search_Model> zhutiealllist = new ArrayList<Search_Model>();
	private ItemAdapterWt zhutieadapter;
	private ProgressDialog pd;
	/**
	 * Trimmed keyword of the last search; an empty value means no request is sent and no
	 * highlighting is done.
	 */
	private String keystr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		context = this;
		// The adapter is built before any data arrives but is only attached to the list after the
		// first non-empty result.
		zhutieadapter = new ItemAdapterWt(context, zhutiealllist);
		findviewbyid();
	}
	//事件绑定
	private void findviewbyid() {
		backbutton = (ImageView) findViewById(R.id.leftbtn);
		
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Search.this.finish();
				
			}
		});
		searchet = (EditText) findViewById(R.id.search_et);
		clearbtn = (ImageView) findViewById(R.id.search_clear_btn);
		clearbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				searchet.setText("");
				keystr = "";
			}
		});
		dosearch = (TextView) findViewById(R.id.search_btndo);
		dosearch.setOnClickListener(searchlistener);

		// Pull-to-refresh is off and load-more is on, so only the footer triggers paging.
		PostListView = (XListView) findViewById(R.id.news_list);
		PostListView.setXListViewListener(this);
		PostListView.setDividerHeight(0);
		PostListView.setPullRefreshEnable(false);// 刷新
		PostListView.setPullLoadEnable(true);// 加载
	}

	//点击搜索按钮监听
	private View.OnClickListener searchlistener = new View.OnClickListener() {
		public void onClick(View v) {
			search();
		}		
	};
	//搜索函数
	private void search(){
		// A blank or all-space entry leaves keystr empty, so nothing is sent and no dialog is
		// shown.
		keystr = searchet.getText().toString().trim();
		if(!keystr.equals("")){
			showdialog();
			// The first page comes from the appsearch2 action; URLEncoder.encode turns a keyword
			// such as "a b" into "a+b".
			String url = MyConstants.Config.appc+"index.php?m=search&c=index&a=appsearch2&q="+URLEncoder.encode(keystr);
			System.out.println(url);
			fh.get(url, 
					new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							zhutiepulltolv(t.toString());
							// This toggles the soft keyboard, which hides it when it is still open
							// from typing.
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
							dismiassdialog();
						}
	
						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							dismiassdialog();
							Toast.makeText(context, context.getString(R.string.get_error), Toast.LENGTH_LONG).show();
						}
					});
		}
	}
	private void showdialog(){
			// pd is replaced on every search; dismiassdialog depends on it having been set here
			// before a callback arrives.
			pd = ProgressDialog.show(Search.this, "", context.getString(R.string.loading));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				    // Back closes the dialog but returns false, so the key is not consumed and the
				    // request keeps running; its callback still fills the list.
				    if (keyCode == KeyEvent.KEYCODE_BACK) 
				    	pd.dismiss();
					return false;
				}
			});
	}
	private void dismiassdialog(){
		// The dialog may already be gone because back dismissed it.
		if(pd.isShowing()){
			pd.dismiss();
		}
	}
	private void zhutiepulltolv(String str) {

		zhutielist = JsonUtils_News.parseJsonSearch(str);
		// A new search pages from its own first page.
		page = 1;
		// A non-empty result replaces the shown rows instead of appending to them; an empty one
		// clears them.
		if (zhutielist.size() > 0) {
			zhutiealllist.clear();
			zhutiealllist.addAll(zhutielist);
			// Setting the adapter again re-attaches the list, so the shown rows start from the
			// top.
			PostListView.setAdapter(zhutieadapter);
			zhutieadapter.notifyDataSetChanged();
			// A batch of fewer than 20 is taken as the last page and turns load-more off; exactly
			// 20 turns it on.
			if (zhutielist.size() < 20) {
				PostListView.setPullLoadEnable(false);
			} else {
				PostListView.setPullLoadEnable(true);
				PostListView.setFooterText(context
						.getString(R.string.click_loadmore));
				// Ends any running refresh or load-more state so the footer is ready for the next
				// tap.
				onLoad();
			}
		}else{
			zhutiealllist.clear();
			zhutieadapter.notifyDataSetChanged();
			PostListView.setPullLoadEnable(false);
			Toast.makeText(Search.this, "暂无您搜索的相关信息", Toast.LENGTH_LONG).show();
		}

	}
	private void onLoad() {

		PostListView.stopRefresh();
		PostListView.stopLoadMore();
		PostListView.setRefreshTime("");

	}
	@Override
	public void onRefresh() {
		// With pull-to-refresh turned off in findviewbyid, this only resets the page counter.
		page = 1;
	}
	private void initmorezhutie() {

		PostListView.setFooterText("正在获取数据...");
		// The counter advances before the request; after a first search page is 1, so the first
		// load-more asks for page 2.
		page++;
		// Later pages come from the appsearch action, not appsearch2, and use whatever keystr
		// holds at this moment.
		String url = MyConstants.Config.appc+"index.php?m=search&c=index&a=appsearch&page="+page+"&q="+URLEncoder.encode(keystr);
		
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				addtozhutie(t.toString());
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// The same page is asked for again on the next try.
				page--;
				onLoad();
				PostListView.setFooterText(context
						.getString(R.string.click_loadmore));
				Toast.makeText(context,context.getString(R.string.get_error),
						Toast.LENGTH_LONG).show();
			}
		});

	}
	private void addtozhutie(String morestr) {

		// The new batch is appended after the existing rows; page was already advanced when the
		// request was sent.
		zhutielist = JsonUtils_News.parseJsonSearch(morestr);
		onLoad();
		zhutiealllist.addAll(zhutielist);
		zhutieadapter.notifyDataSetChanged();
		// The same threshold as the first page applies: a batch of 7 ends paging, while a full 20
		// keeps the footer active.
		if (zhutielist.size() < 20) {
			PostListView.setPullLoadEnable(false);
		} else {
			PostListView.setFooterText(context
					.getString(R.string.click_loadmore));
		}
	}
	@Override
	public void onLoadMore() {
		initmorezhutie();
	}
	//主题适配器
	private class ItemAdapterWt extends BaseAdapter {
		private Context context = null;
		private List<Search_Model> alllist = new ArrayList<Search_Model>();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private class ViewHolderWt {
			public TextView title;
			public TextView showtime;
			public ImageView newsimg;
		}
		public ItemAdapterWt(Context context, List<Search_Model> hdlist) {
			super();
			this.context = context;
			alllist = hdlist;
		}

		public int getCount() {
			return alllist.size();
		}

		/**
		 * Returns the position itself rather than the model; rows are read from the list directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// zhutiealllist is the same list object as alllist, so both name the same rows.
			hlm = zhutiealllist.get(position);
			ViewHolderWt wtholder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.news_search_list_item, parent, false);
				wtholder = new ViewHolderWt();
				wtholder.newsimg = (ImageView)convertView.findViewById(R.id.news_item_img);
				wtholder.title = (TextView) convertView.findViewById(R.id.news_item_title);
				wtholder.showtime = (TextView) convertView.findViewById(R.id.showtime);
				convertView.setTag(wtholder);
			}else{
				wtholder = (ViewHolderWt) convertView.getTag();
			}
			String title = hlm.getTitle();
			// Every exact, case-sensitive occurrence is wrapped in a red font tag and the whole
			// title is then read as HTML; for example, keyword "news" in "news today" yields
			// "<font color=red>news</font> today".
			if(!keystr.equals("") && title.indexOf(keystr)>-1){
				title = title.replace(keystr, "<font color=red>"+keystr+"</font>");
			}
			wtholder.title.setText(Html.fromHtml(title));
			wtholder.showtime.setText(hlm.getWytime()); //显示更新时间
			//显示缩略图，没有缩略图就隐藏
			if(hlm.getThumb().equals("")){
				wtholder.newsimg.setVisibility(View.GONE);
			}else{
				wtholder.newsimg.setVisibility(View.VISIBLE);
				imageLoader.displayImage(hlm.getThumb(), wtholder.newsimg , options, animateFirstListener);
			}
			//点击跳转到内容页
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The model is read again at click time because hlm may have been overwritten
					// by later binds.
					hlm = alllist.get(position);
					Intent pi = new Intent();
					pi.setClass(context, News_Content_Activity.class);
					pi.putExtra("newsid", hlm.getId());
					pi.putExtra("catid", hlm.getCatid());
					pi.putExtra("title", hlm.getTitle());
					pi.putExtra("thumb", hlm.getThumb());
					pi.putExtra("catname", hlm.getCatname());
					startActivity(pi);
				}
			 });			
			return convertView;
		}
	}
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every listener instance and keeps growing with each new URI;
		 * an image fades in only the first time its URI finishes loading.
		 */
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
}
