/*
 * Shows the current user's private messages as a pull-to-refresh, load-more list, fetched page by
 * page from a forum endpoint keyed by the "uid" intent extra. Refresh resets to page 1 and
 * rebuilds the whole list with a new adapter. Load-more requests the next page and appends its
 * rows to the same backing list. Both paths finish by calling onLoad to stop the list's
 * indicators. The shared fields page, count, Postlist and postlistmap must stay in step across the
 * two paths.
 */
package com.e23.ajn.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.R;
import com.e23.ajn.utils.BaseActivity;
import com.e23.ajn.utils.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class My_Pm extends BaseActivity implements XListView.IXListViewListener {

	private ImageView backbutton;
	private XListView PostListView;
	private View refreshing;
	private SimpleAdapter listAdapter;
	private Context context;
	private Intent intent;
	private String interurl;
	private String uid;
	FinalHttp fh = new FinalHttp();
	/**
	 * Rows backing the adapter, one map per message; load-more appends to this same list so
	 * notifyDataSetChanged can show the new rows.
	 */
	ArrayList<HashMap<String, String>> postlistmap;
	private View footer;
	/**
	 * Number of rows shown, set after a refresh and raised once per appended row, so it equals
	 * postlistmap.size().
	 */
	private int count;
	private int lastItem;
	/**
	 * 1-based page of the last successful request; load-more raises it before asking and lowers it
	 * again if the request fails.
	 */
	private int page = 1;
	private TextView loadmoretxt;
	private ProgressBar loadmoreprogressbar;
	private MyPm_model plm;
	private String listJson;
	private List<MyPm_model> Postlist;
	private List<MyPm_model> PostAddlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_pm);
		context = My_Pm.this;
		intent = getIntent();
		uid = intent.getStringExtra("uid");
		findviewbyid();
		interurl = "http://bbs.forum.example/source/plugin/zywx/rpc/home.php?jsoncallback=?&mod=space&do=pm&page=1&uid="
				+ uid + "&app=1";
		getnewdata();

	}

	/**
	 * 刷新数据
	 */
	private void getnewdata() {
		// Resetting the page here means the next load-more asks for page 2, whatever was loaded
		// before.
		page = 1;
		interurl = "http://bbs.forum.example/source/plugin/zywx/rpc/home.php?jsoncallback=?&mod=space&do=pm&page=1&uid="
				+ uid + "&app=1";
		fh.get(interurl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// A successful refresh discards all rows and rebuilds from this response alone.
				initview(t.toString());
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Without stopping the indicators, a failed pull would leave the header or footer
				// spinning.
				onLoad();
				Toast.makeText(My_Pm.this,
						context.getString(R.string.Network_Error),
						Toast.LENGTH_LONG).show();
			}

		});
	}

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
	 * 初始化控件
	 */
	private void findviewbyid() {
		refreshing = findViewById(R.id.refreshing);
		backbutton = (ImageView) findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		PostListView = (XListView) findViewById(R.id.list_view);
		PostListView.setPullLoadEnable(true);
		// This activity receives onRefresh and onLoadMore from the list.
		PostListView.setXListViewListener(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footer = inflater.inflate(R.layout.list_footer, null);
		loadmoretxt = (TextView) footer.findViewById(R.id.loadmoretxt);
		loadmoreprogressbar = (ProgressBar) footer
				.findViewById(R.id.loadmoreprogressbar);
	}

	/**
	 * 初始化数据
	 */
	private void initview(String json) {
		/**
		 * 获取初始化的列表信息
		 */
		try {
			JSONObject jsonObject = new JSONObject(json);
			// If the response isn't a JSON object with "list", the exception is only logged and
			// the raw response text goes to the parser unchanged.
			json = jsonObject.getString("list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Postlist = new ArrayList<MyPm_model>();
		Postlist = JsonUtils_Pc.parseJsonMyPmlist(json);
		/**
		 * 将获得的信息转换到适应listview的list
		 */
		postlistmap = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < Postlist.size(); i++) {
			plm = Postlist.get(i);
			HashMap<String, String> map = new HashMap<String, String>();
			// The keys used here must match the from-array given to the SimpleAdapter below, or
			// the row views stay empty.
			map.put("msgfrom",
					context.getString(R.string.forum_name) + plm.getMsgfrom());
			map.put("datetime", plm.getDatetime());
			map.put("subject",
					context.getString(R.string.subject) + plm.getSubject());
			postlistmap.add(map);
		}

		/**
		 * 绑定一组数据
		 */
		count = postlistmap.size();
		// A new adapter is set on every refresh, so pages appended earlier are dropped from view.
		listAdapter = new SimpleAdapter(this, postlistmap,
				R.layout.mypmlist_item, new String[] { "msgfrom", "datetime",
						"subject" }, new int[] { R.id.msgfrom, R.id.datetime,
						R.id.subject });
		PostListView.setAdapter(listAdapter);
		refreshing.setVisibility(View.GONE);
		onLoad();
		PostListView.setFooterText(context.getString(R.string.loadmorejiazai));
		// An empty first page replaces the load-more footer text with the empty-list message.
		if (count == 0) {
			PostListView.setFooterText(context.getString(R.string.loadmorecuo));
			loadmoretxt.setText(context.getString(R.string.loadmorecuo));
		}
		PostListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (lastItem == count) {
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Index of the last visible row; for example, firstVisibleItem 3 with 5 visible
				// gives 7.
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}
		});

	}

	private void initMoreDate() {
		loadmoretxt.setText(R.string.loadmore_loading);
		loadmoreprogressbar.setVisibility(View.VISIBLE);
		// Incremented before the request, so after a refresh the first load-more asks for page 2.
		page++;
		interurl = "http://bbs.forum.example/source/plugin/zywx/rpc/home.php?jsoncallback=?&mod=space&do=pm&page="
				+ page + "&uid=" + uid + "&app=1";
		fh.get(interurl, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				onLoad();
				try {
					JSONObject datajson = new JSONObject(t.toString());
					// A JSON null for "list" reads back as the text "null", which is mapped to an
					// empty string here.
					if (!datajson.getString("list").equals("null")) {
						listJson = datajson.getString("list");
					} else
						listJson = "";

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// An empty array means there are no more pages, so only the footer text changes
				// and nothing is appended.
				if (!listJson.equals("[]")) {

					PostAddlist = new ArrayList<MyPm_model>();
					PostAddlist = JsonUtils_Pc.parseJsonMyPmlist(listJson);
					// 将获得的信息转换到适应listview的list
					Postlist.addAll(PostAddlist);
					for (int i = 0; i < PostAddlist.size(); i++) {
						plm = PostAddlist.get(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("msgfrom", context.getString(R.string.forum_name)
								+ plm.getMsgfrom());
						map.put("datetime", plm.getDatetime());
						map.put("subject", context.getString(R.string.subject)
								+ plm.getSubject());
						postlistmap.add(map);
						// Each appended row raises count, keeping it equal to the number of rows
						// in postlistmap.
						count++;
					}
					plm = null;
					// The items are already copied into Postlist and postlistmap, so clearing this
					// list leaves the shown data intact.
					PostAddlist.clear();
					listAdapter.notifyDataSetChanged();
					loadmoretxt.setText(R.string.loadmore);
					loadmoreprogressbar.setVisibility(View.GONE);
				} else {
					PostListView.setFooterText(context
							.getString(R.string.loadmorequanbudao));
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Undoing the increment makes the next load-more retry the page that failed, e.g.
				// page 3 again rather than 4.
				page--;
				onLoad();
				Toast.makeText(My_Pm.this,
						context.getString(R.string.Network_Error),
						Toast.LENGTH_LONG).show();
			}

		});
	}

}
