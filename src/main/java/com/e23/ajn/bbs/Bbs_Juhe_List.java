/*
 * Shows a scrolling list of entries (subject, author, last-post text, reply count) inside a
 * fragment. The data is fetched as GBK text from the URL passed in the "arg" argument. getdata
 * fetches the first page, and initData parses its "hotThread" value into Postlist plus a parallel
 * list of display maps bound through a SimpleAdapter. initMoreDate appends later pages to both
 * lists, reusing the FinalHttp that getdata created. Pull-to-refresh and load-more on the
 * XListView reach this code through onRefresh and onLoadMore. The posting image sends the fixed
 * fid either to the login screen or straight to FatieActivity, depending on whether a username is
 * stored.
 */
package com.e23.ajn.bbs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.R;
import com.e23.ajn.utils.BaseFragment;
import com.e23.ajn.utils.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class Bbs_Juhe_List extends BaseFragment implements XListView.IXListViewListener{
	private View rootView;
	private Context context;
	private String interurl;
	private Bundle mBundle;
	
	/**
	 * Number of rows in postlistmap: set to the list size after the first page and raised by one
	 * for each appended row.
	 */
	private int count;
	private String fid;

	/**
	 * Page last requested: getdata resets it to 1 and initMoreDate raises it before each extra
	 * request.
	 */
	private int page=1;
	private TextView loadmoretxt;
	private ProgressBar loadmoreprogressbar;
	private RelativeLayout refreshing;
	private ProgressBar refreshbar;
	
	private TextView refreshtxt;
	private FinalHttp fh;
	/**
	 * Display rows built from Postlist in the same order and length, so a row's position in the
	 * adapter is also its index in Postlist.
	 */
	ArrayList<HashMap<String, String>> postlistmap;
	/**
	 * Null until the first page has been parsed; initMoreDate checks this to decide whether to
	 * fetch page one instead.
	 */
	private List<Post_List_Model> Postlist;
	private List<Post_List_Model> PostAddlist;
	private Post_List_Model plm;
	private SimpleAdapter listAdapter; 
	private XListView BbsIndexListView;
	private View footer;
	private ImageView fatieimg;
	/**
	 * Index of the last visible row, rewritten on every scroll callback.
	 */
	private int lastItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context=getActivity();
		mBundle = getArguments();
		interurl=mBundle.getString("arg");
		// The forum id given to the posting screens is fixed here rather than read from the
		// arguments.
		fid="183";
		plm=new Post_List_Model();
		// The request starts before any view exists; initData, which runs when the response
		// arrives, uses the views that onCreateView sets up through findviewbyid.
		getdata();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		rootView = inflater.inflate(R.layout.bbsindexfragment, container, false);
		// Inflated without a parent; findviewbyid reads the load-more text and progress bar from
		// it.
		footer=inflater.inflate(R.layout.loadmore_footview, null);
		findviewbyid();
		// The view is made again without onCreate (e.g. paging back): load its list again.
		if(listAdapter!=null){
			getdata();
		}
		return rootView;
	}
	/**
	 * Starts over from page one: resets page, rereads the URL and creates a new FinalHttp set to
	 * GBK, which initMoreDate then reuses for later pages.
	 */
	private void getdata() {
		page=1;
		interurl=mBundle.getString("arg");
		fh = new FinalHttp();
		fh.configCharset("gbk");
		fh.get(interurl,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						initData(t.toString());
					}
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						onLoad();
						if(getActivity()==null){
							return;
						}
						// The toast needs an attached activity, so a response that arrives after
						// detaching only stops the spinners.
						Toast.makeText(getActivity(), context.getString(R.string.failedload), Toast.LENGTH_LONG).show();
					}

				});
	}

	/**
	 * Replaces the whole list with the first page. If the body is not JSON holding a "hotThread"
	 * string, the exception is printed and the raw body goes to the parser unchanged. Each row
	 * keeps the raw tid and author, decodes entities in the subject, strips tags from the
	 * last-post text and puts a label before the reply count. A new adapter is then set, the
	 * loading overlay hidden and the spinners stopped.
	 */
	private void initData(String json) {
		
		try {
			JSONObject mjson = new JSONObject(json);
			json=mjson.getString("hotThread");
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		Postlist = new ArrayList<Post_List_Model>();
		Postlist = JsonUtils_Bbs.parseJsonPostlist(json);
		postlistmap=new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < Postlist.size(); i++) {
			plm = Postlist.get(i);
			HashMap<String,String> map=new HashMap<String, String>();
			map.put("tid", plm.getTid());
			map.put("subject", filterquto(plm.getSubject()));
			map.put("lastpost", filterHtml(plm.getLastpost()));
			map.put("author", plm.getAuthor());
			map.put("replies", context.getString(R.string.reply_count)+plm.getReplies());
			postlistmap.add(map);
		}
		count=postlistmap.size();
		
		listAdapter = new SimpleAdapter(context,
				postlistmap, R.layout.intercell, new String[] { "subject",
						"author","lastpost","replies" }, new int[] {R.id. subject,R.id.
						  author,R.id.lastpost,R.id.replies });
		BbsIndexListView.setAdapter(listAdapter);
		refreshing.setVisibility(View.GONE);
		onLoad();
		BbsIndexListView.setFooterText(context.getString(R.string.loading));
		
		
		// Both listeners are set again on every refresh, replacing the earlier ones.
		BbsIndexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position,
		    long id) {
			  // SimpleAdapter ids equal positions, so a non-negative id indexes Postlist directly.
			  // A negative id, which ListView gives to header and footer rows, starts a load-more
			  // instead of opening an entry.
			  if(id>-1){
				    plm=Postlist.get((int)id);
		    		Intent intent=new Intent();
					intent.setClass(getActivity(), Bbs_Content_Activity.class);
					intent.putExtra("tid", plm.getTid());
					intent.putExtra("replies", plm.getReplies());
					intent.putExtra("title", filterquto(plm.getSubject()));
					intent.putExtra("thumb", "");
					startActivity(intent);
		    		  }else{
		    			  initMoreDate();
		    		  }
		    
		  }
		 });

		BbsIndexListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (lastItem == count) {
					//ListView滚动到底部
				} 
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// E.g. rows 3 to 7 on screen: 3 + 5 - 1 = 7.
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}
			});
	}


	 /**
	  * page is raised before the request (and lowered again when it fails), and the number is
	  * concatenated straight onto the "arg" URL. That URL must end where the page value belongs, e.g.
	  * "...page=" becomes "...page=2".
	  */
	 private void initMoreDate() {
	    	// No first page yet (it failed or is still on its way): load that instead.
	    	if(Postlist==null){
	    		getdata();
	    		return;
	    	}
	    	// The footer shows the loading text and spinner while the request runs.
	    	loadmoretxt.setText(R.string.loadingtxt);
	    	loadmoreprogressbar.setVisibility(View.VISIBLE);
	    	page++;
			fh.get(interurl + page,
					new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							Log.v("Bbs_Juhe_List", "initMoreDate onSuccess");
							String json=t.toString();
							try {
								JSONObject mjson = new JSONObject(json);
								// Same fallback as initData: a body without a "hotThread" string
								// is parsed whole.
								json=mjson.getString("hotThread");
							} catch (JSONException e) {
								e.printStackTrace();
							}			
							PostAddlist = new ArrayList<Post_List_Model>();
							PostAddlist = JsonUtils_Bbs.parseJsonPostlist(json);
							if(PostAddlist.size()>0){
								// New entries go to Postlist and postlistmap in the same order,
								// keeping the two lists parallel for the click handler.
								Postlist.addAll(PostAddlist);
								for (int i = 0; i < PostAddlist.size(); i++) {
									plm=PostAddlist.get(i);
									HashMap<String,String> map=new HashMap<String, String>();
									map.put("tid", plm.getTid());
									map.put("subject", filterquto(plm.getSubject()));
									map.put("lastpost", filterHtml(plm.getLastpost()));
									map.put("author", plm.getAuthor());
									map.put("replies", context.getString(R.string.reply_count)+plm.getReplies());
									postlistmap.add(map);
									count=count+1;
								 }
								plm=null;
								PostAddlist.clear();
								 // The adapter reads postlistmap itself, so notifying it is enough
								 // to show the appended rows.
								 listAdapter.notifyDataSetChanged();
								 onLoad();
							}else{
								onLoad();
								BbsIndexListView.setFooterText(context.getString(R.string.nomoredata));
							}
						}
						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							// The page was not loaded: the next load-more asks for it again.
							page--;
							onLoad();
							if(getActivity()==null){
								return;
							}
							Toast.makeText(getActivity(), context.getString(R.string.failedload), Toast.LENGTH_LONG).show();
						}

					});
	    }

	    /**
	     * Ends both the pull-to-refresh and load-more states of the XListView and clears its
	     * refresh-time text; every response path calls it, success or failure.
	     */
	    private void onLoad() {
	    	BbsIndexListView.stopRefresh();
	    	BbsIndexListView.stopLoadMore();
	    	BbsIndexListView.setRefreshTime("");
	    }


	@Override
	public void onRefresh() {
		getdata();
	}


	@Override
	public void onLoadMore() {
		initMoreDate();		
	}

	/**
	 * Needs rootView and footer already inflated. Enables pull-up loading and registers this
	 * fragment as the XListView listener so that onRefresh and onLoadMore get called, and draws
	 * the posting image partly transparent (alpha 200 of 255).
	 */
	private void findviewbyid() {
		BbsIndexListView = (XListView) rootView.findViewById(R.id.bbsindexlistview);
		BbsIndexListView.setPullLoadEnable(true);
		BbsIndexListView.setXListViewListener(this);
		refreshing = (RelativeLayout) rootView.findViewById(R.id.refreshing);
		
		loadmoretxt=(TextView) footer.findViewById(R.id.loadmoretxt);
		loadmoreprogressbar=(ProgressBar) footer.findViewById(R.id.loadmoreprogressbar);
		
		refreshtxt = (TextView) rootView.findViewById(R.id.refreshtxt);
		refreshbar = (ProgressBar) rootView.findViewById(R.id.refreshbar);
		
		fatieimg = (ImageView) rootView.findViewById(R.id.fatieimg);
		fatieimg.setAlpha(200);
		fatieimg.setOnClickListener(fatielistener);
	}
	
	View.OnClickListener fatielistener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A missing or empty stored username counts as logged out; the login screen then gets
			// an action tag and the fid to continue with.
			SharedPreferences preferences=getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
			String username=preferences.getString("username", "");
			if(username.equals("")){
				Intent ftintent=new Intent();
				ftintent.setClass(getActivity(), Login_Activity.class);
				ftintent.putExtra("action", "cdzfatie");
				ftintent.putExtra("fid", fid);
				startActivity(ftintent);
			}
			else{
				Intent ftintent=new Intent();
				ftintent.setClass(getActivity(), FatieActivity.class);
				ftintent.putExtra("fid", fid);
				startActivity(ftintent);
			}
			
		}
	};

	/**
	 * Drops every "&nbsp;" unless the whole string is exactly "&nbsp;", then removes every <...>
	 * tag. "<b>hi</b>&nbsp;all" becomes "hiall". A "<" with no closing ">" is kept. A null str
	 * throws.
	 */
	public static String filterHtml(String str) {
		// A string that is exactly "&nbsp;" holds no tag either, so it comes back unchanged.
		if(!str.equals("&nbsp;")){
		  str=str.replace("&nbsp;", "");
		}
		Pattern pattern = Pattern.compile("<([^>]*)>");
		Matcher matcher = pattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		boolean result1 = matcher.find();
		while (result1) {
		 // Each tag is replaced with nothing while the text before it is copied, and appendTail
		 // adds whatever follows the last tag, e.g. "a<br>b" gives "ab".
		 matcher.appendReplacement(sb, "");
		 result1 = matcher.find();
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Decodes a few entities in a fixed order. &amp; goes first, so "&amp;lt;" ends up as "<". A
	 * string that is exactly one entity, such as "&amp;", skips that entity's replacement.
	 */
	public static String filterquto(String str) {
		if (!str.equals("&amp;")) {
			str = str.replace("&amp;", "&");
		}
		if (!str.equals("&nbsp;")) {
			str = str.replace("&nbsp;", "");
		}
		if (!str.equals("&quot;")) {
			str = str.replace("&quot;", "\"");
		}
		if (!str.equals("&lt;")) {
			str = str.replace("&lt;", "<");
		}
		if (!str.equals("&gt;")) {
			str = str.replace("&gt;", ">");
		}
		if (!str.equals("&mdash;")) {
			str = str.replace("&mdash;", "-");
		}
		
		return str;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Start and end use the same label, so the time between onResume and onPause is counted
		// under it.
		StatService.onPageStart(getActivity(), "qcyh");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(getActivity(), "qcyh");
	}
}
