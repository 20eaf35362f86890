/*
 * Lists a user's forum threads page by page and opens one on tap. getdata builds the forum request
 * from gettype() and reads the "list" field of the reply. It parses that field into Postlist and
 * keeps a display map for each row, in the same order, in postlistmap for the SimpleAdapter.
 * Subclasses change only gettype and gettitle, and page tracks the last page loaded for
 * onLoadMore.
 */
package com.e23.ajn.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.R;
import com.e23.ajn.bbs.Bbs_Content_Activity;
import com.e23.ajn.bbs.JsonUtils_Bbs;
import com.e23.ajn.bbs.Post_List_Model;
import com.e23.ajn.utils.BaseActivity;
import com.e23.ajn.utils.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户在论坛的主贴（extra uid，可带 uname），分页取自论坛接口；点一行打开该帖。My_Posts 以同样方式列出回帖。
 */
public class My_Threads extends BaseActivity implements XListView.IXListViewListener {
	private Context context;
	private XListView PostListView;
	private View refreshing;
	private String uid;
	private int page = 1;
	private FinalHttp fh = new FinalHttp();
	private List<Post_List_Model> Postlist = new ArrayList<Post_List_Model>();
	private ArrayList<HashMap<String, String>> postlistmap = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_threads);
		context = this;
		uid = getIntent().getStringExtra("uid");
		CharSequence uname = getIntent().getCharSequenceExtra("uname");
		// Responses from the forum are decoded as GBK text.
		fh.configCharset("gbk");
		ImageView backbutton = (ImageView) findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.topbar_textview);
		// The title is the name from the extras, or the "me" string when none is given, followed
		// by the hook's title text.
		title.setText((uname == null ? getString(R.string.pc_me) : uname) + getString(gettitle()));
		refreshing = findViewById(R.id.refreshing);
		PostListView = (XListView) findViewById(R.id.list_view);
		PostListView.setPullLoadEnable(true);
		PostListView.setXListViewListener(this);
		listAdapter = new SimpleAdapter(this, postlistmap, R.layout.mythreads_item,
				new String[] { "subject", "author", "lastpost", "replies" },
				new int[] { R.id.subject, R.id.author, R.id.lastpost, R.id.replies });
		PostListView.setAdapter(listAdapter);
		PostListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id, not position, indexes Postlist; rows outside the adapter report a negative
				// id and are ignored.
				if (id < 0) {
					return;
				}
				Post_List_Model plm = Postlist.get((int) id);
				Intent intent = new Intent();
				intent.setClass(context, Bbs_Content_Activity.class);
				intent.putExtra("tid", plm.getTid());
				intent.putExtra("replies", plm.getReplies());
				intent.putExtra("title", plm.getSubject());
				// No thumbnail is passed for forum posts, only an empty string.
				intent.putExtra("thumb", "");
				startActivity(intent);
			}
		});
		getdata(1);
	}

	/** 列表种类：thread 主贴，reply 回帖 */
	protected String gettype() {
		return "thread";
	}

	/**
	 * Read once in onCreate to build the title; My_Posts overrides it together with gettype, which
	 * is read on every fetch.
	 */
	protected int gettitle() {
		return R.string.pc_threads_title;
	}

	private void getdata(final int p) {
		String url = "http://bbs.forum.example/source/plugin/zywx/rpc/home.php?mod=space&do=thread&type="
				+ gettype() + "&uid=" + uid + "&page=" + p;
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// If the reply isn't a JSON object with a "list" string, list stays empty and is
				// passed on as it is.
				String list = "";
				try {
					list = new JSONObject(t.toString()).getString("list");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				List<Post_List_Model> rows = JsonUtils_Bbs.parseJsonPostlist(list);
				// Page 1 clears both lists, so a refresh replaces the rows rather than appending
				// to them.
				if (p == 1) {
					Postlist.clear();
					postlistmap.clear();
				}
				page = p;
				for (Post_List_Model plm : rows) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("subject", plm.getSubject());
					map.put("author", plm.getAuthor());
					map.put("lastpost", plm.getLastpost());
					// The reply count is shown with the pc_replies text in front of it.
					map.put("replies", context.getString(R.string.pc_replies) + plm.getReplies());
					postlistmap.add(map);
				}
				Postlist.addAll(rows);
				listAdapter.notifyDataSetChanged();
				onLoad();
				// An empty page sets the footer: the nothing-found text on page 1, the all-loaded
				// text on later pages.
				if (rows.size() == 0) {
					PostListView.setFooterText(context.getString(p == 1 ? R.string.pc_nothing : R.string.loadmorequanbudao));
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				onLoad();
				Toast.makeText(context, context.getString(R.string.Network_Error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Runs after both success and failure, so the spinners always stop.
	 */
	private void onLoad() {
		refreshing.setVisibility(View.GONE);
		PostListView.stopRefresh();
		PostListView.stopLoadMore();
		PostListView.setRefreshTime("");
	}

	@Override
	public void onRefresh() {
		getdata(1);
	}

	@Override
	public void onLoadMore() {
		getdata(page + 1);
	}
}
