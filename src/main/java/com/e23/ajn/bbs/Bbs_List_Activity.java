/*
 * Lists the entries of one forum, named by the fid and fname extras, with pull-to-refresh and
 * load-more. getnewdata fetches the first page, and initview parses the value under the key "1"
 * into Postlist plus a parallel list of display maps bound through a SimpleAdapter. initMoreDate
 * adds "&page=N" to the same base URL and appends the results to both lists. Tapping a row opens
 * Bbs_Content_Activity for that entry, and the back image finishes the activity. The posting
 * button goes to login or to FatieActivity, depending on the stored username, and the two static
 * filters clean the subject and last-post text.
 */
package com.e23.ajn.bbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.R;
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

public class Bbs_List_Activity extends Activity implements XListView.IXListViewListener{
	private Context context;
	private Intent intent;
	private String fid;
	private String fname;
	private String interurl;
	/**
	 * One FinalHttp shared by the first-page and later-page requests; no charset is configured on
	 * it.
	 */
	FinalHttp fh=new FinalHttp();
	private TextView loadmoretxt;
	private ProgressBar loadmoreprogressbar;
	private View refreshing;
	private TextView ftitle;
	private TextView fatie;
	/**
	 * Rows in postlistmap: the first page's size, plus one for each appended row.
	 */
	private int count;
	private int lastItem;
	private ImageView backbotton;
	private View footer;
	/**
	 * Page last requested: getnewdata resets it to 1 and initMoreDate raises it before each extra
	 * request.
	 */
	private int page=1;
	ArrayList<HashMap<String, String>> postlistmap;
	/**
	 * Null until the first page is parsed, which initMoreDate uses to fall back to getnewdata.
	 */
	private List<Post_List_Model> Postlist;
	private List<Post_List_Model> PostAddlist;
	private XListView PostListView;
	private SimpleAdapter listAdapter;
	private Post_List_Model plm;
	private String username;
	SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postlist);
		context=this;
		intent=getIntent();
		fid=intent.getStringExtra("fid");
		fname=intent.getStringExtra("fname");
		// The fid extra is concatenated as is, so a missing extra gives "fid=null".
		interurl="http://bbs.forum.example/source/plugin/zywx/rpc/forum.php?jsoncallback=?&mod=forumdisplay&app=1&fid="+fid;
		findviewbyid();
		getnewdata();
	}
	
	/**
	 * Resets to page one, rebuilds the base URL and passes the body to initview; on failure only
	 * the spinners stop and no message is shown.
	 */
	private void getnewdata(){
		page=1;
		interurl="http://bbs.forum.example/source/plugin/zywx/rpc/forum.php?jsoncallback=?&mod=forumdisplay&app=1&fid="+fid;
		fh.get(interurl,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						initview(t.toString());
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						onLoad();
					}

				});
	}
	
	/**
	 * Must run after setContentView, since every lookup except the footer's goes through the
	 * activity layout. It also registers this activity as the XListView listener, so onRefresh and
	 * onLoadMore get called.
	 */
	private void findviewbyid(){
		ftitle=(TextView) findViewById(R.id.ftitle);
		ftitle.setText(fname);
		backbotton=(ImageView) findViewById(R.id.leftbutton);
		backbotton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bbs_List_Activity.this.finish();
			}
		});
		PostListView=(XListView) findViewById(R.id.postlistview);
		PostListView.setPullLoadEnable(true);
		PostListView.setXListViewListener(this);
		fatie=(TextView) findViewById(R.id.fatie);
		fatie.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A missing or empty stored username counts as logged out; the login screen gets
				// an action tag and the fid.
				preferences = getSharedPreferences("userinfo",Context.MODE_PRIVATE);
				username = preferences.getString("username", "");
				if(username.equals("")){
					Intent ftintent=new Intent();
					ftintent.setClass(Bbs_List_Activity.this, Login_Activity.class);
					ftintent.putExtra("action", "fatie");
					ftintent.putExtra("fid", fid);
					startActivity(ftintent);
				}
				else{
					Intent ftintent=new Intent();
					ftintent.setClass(Bbs_List_Activity.this, FatieActivity.class);
					ftintent.putExtra("fid", fid);
					startActivity(ftintent);
				}
			}
		});
		refreshing=findViewById(R.id.refreshing);
		
		//列表底部"正在加载"
		footer=((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loadmore_footview, null);
		// The footer was inflated without a parent; its text and progress bar are read from it.
		loadmoretxt=(TextView) footer.findViewById(R.id.loadmoretxt);
		loadmoreprogressbar=(ProgressBar) footer.findViewById(R.id.loadmoreprogressbar);
	}
	
	
	/**
	 * Ends the refresh and load-more states and clears the refresh-time text; every response path
	 * calls it.
	 */
	private void onLoad() {
		PostListView.stopRefresh();
		PostListView.stopLoadMore();
		PostListView.setRefreshTime("");
	}
	
	@Override
	public void onRefresh() {
		getnewdata();
	}
	@Override
	public void onLoadMore() {
		initMoreDate();
	}
	
	/**
	 * Replaces the whole list with the first page. If the body is not JSON with a string under
	 * "1", the exception is printed and the raw body is parsed instead.
	 */
	private void initview(String jsonbbs){
		try {
			JSONObject mjson = new JSONObject(jsonbbs);
			jsonbbs=mjson.getString("1");
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		Postlist = new ArrayList<Post_List_Model>();
		Postlist = JsonUtils_Bbs.parseJsonPostlist(jsonbbs);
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
		
		listAdapter = new SimpleAdapter(this,
				postlistmap, R.layout.intercell, new String[] { "subject",
						"author","lastpost","replies" }, new int[] {R.id. subject,R.id.
						  author,R.id.lastpost,R.id.replies });
		PostListView.setAdapter(listAdapter);
		refreshing.setVisibility(View.GONE);
		
		onLoad();
		PostListView.setFooterText(context.getString(R.string.loading));
		
		// Listeners are set again on every refresh, replacing the earlier ones.
		PostListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		  @Override
		  public void onItemClick(AdapterView<?> arg0, View view, int arg2,
		    long id) {
		    // SimpleAdapter ids equal positions in postlistmap, which matches Postlist; negative
		    // ids, given by ListView to header and footer rows, are ignored here.
		    if(id<0)
		    	return;
		    Post_List_Model plm=new Post_List_Model();
		    plm=Postlist.get((int)id);
		    Intent intent=new Intent();
			intent.setClass(Bbs_List_Activity.this, Bbs_Content_Activity.class);
			intent.putExtra("tid", plm.getTid());
			intent.putExtra("replies", plm.getReplies());
			intent.putExtra("title", filterquto(plm.getSubject()));
			intent.putExtra("thumb", "");
			startActivity(intent);
		    
		  }
		 });

		PostListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (lastItem == count) {
					//ListView滚动到底部
				} 
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// E.g. rows 10 to 13 on screen: 10 + 4 - 1 = 13.
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}
			});
	}
	
	private void initMoreDate() {
    	// No first page yet (it failed or is still on its way): load that instead.
    	if(Postlist==null){
    		getnewdata();
    		return;
    	}
    	loadmoretxt.setText(R.string.loadingtxt);
    	loadmoreprogressbar.setVisibility(View.VISIBLE);
    	// page is raised before the request (and lowered again when it fails). Page 2 requests
    	// "...&fid=<fid>&page=2".
    	page++;
    	interurl="http://bbs.forum.example/source/plugin/zywx/rpc/forum.php?jsoncallback=?&mod=forumdisplay&app=1&fid="+fid+"&page="+page;
		fh.get(interurl,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						String json=t.toString();
						try {
							JSONObject mjson = new JSONObject(json);
							// Same fallback as initview: a body without a string under "1" is
							// parsed whole.
							json=mjson.getString("1");
						} catch (JSONException e) {
							e.printStackTrace();
						}			
						PostAddlist = new ArrayList<Post_List_Model>();
						PostAddlist = JsonUtils_Bbs.parseJsonPostlist(json);
						// New entries go to Postlist and postlistmap in the same order, so a
						// tapped position still indexes Postlist.
						if(PostAddlist.size()>0){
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
							 listAdapter.notifyDataSetChanged();
							 // After a page with entries, the footer text returns to its load-more
							 // label and its spinner is hidden.
							 loadmoretxt.setText(R.string.loadmoretxt);
							 loadmoreprogressbar.setVisibility(View.GONE);
							 onLoad();
						}else{
							// An empty page stops the spinners and sets the list's footer text to
							// say there is no more data.
							onLoad();
							PostListView.setFooterText(context.getString(R.string.nomoredata));
						}
					}
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// The page was not loaded: the next load-more asks for it again.
						page--;
						onLoad();
						Toast.makeText(Bbs_List_Activity.this, context.getString(R.string.failedload), Toast.LENGTH_LONG).show();
					}
				});
    }
	
	/**
	 * Same as Bbs_Juhe_List.filterHtml. "&nbsp;" is removed unless it is the whole string, then
	 * all <...> tags go. "<p>a</p>" becomes "a".
	 */
	public static String filterHtml(String str) {
		if(!str.equals("&nbsp;")){
		  str=str.replace("&nbsp;", "");
		}
		Pattern pattern = Pattern.compile("<([^>]*)>");
		Matcher matcher = pattern.matcher(str);
		StringBuffer sb = new StringBuffer();
		boolean result1 = matcher.find();
		while (result1) {
		 matcher.appendReplacement(sb, "");
		 result1 = matcher.find();
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Same as Bbs_Juhe_List.filterquto. &amp; is decoded first, so "&amp;gt;" becomes ">".
	 */
	public static String filterquto(String str) {
		// Each check compares against the string as earlier steps left it: "&amp;quot;" becomes
		// "&quot;" in the first step, and since that is now the whole string, the third step
		// leaves it as is.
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
		// Activity-level resume and pause calls to the statistics service are paired, so each
		// visit is timed from onResume to onPause.
		StatService.onResume(this);
		
	}
		@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
