/*
 * Lists the user's favourites page by page and opens one on tap. getdata fetches a page and keeps
 * the models in celllist. It also keeps a title/catname/wytime map for each model in cellmap,
 * which the SimpleAdapter shows. The two lists grow in step, so a row's index finds its model.
 * page records the last page loaded so onLoadMore can ask for the next, and onRefresh starts again
 * at page 1.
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

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.news.News_Content_Activity;
import com.e23.ajn.news.Outurl_Activity;
import com.e23.ajn.utils.BaseActivity;
import com.e23.ajn.utils.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 我的收藏（extras uid、uname）：分页列出 Cell_Model；atype 为 news 的打开文章页，其余按 url 打开外部页面。
 */
public class My_Cell extends BaseActivity implements XListView.IXListViewListener {
	private Context context;
	private XListView listview;
	private View refreshing;
	private String uid;
	/**
	 * Moves only on a successful fetch, so a failed load-more retries the same page.
	 */
	private int page = 1;
	private FinalHttp fh = new FinalHttp();
	private List<Cell_Model> celllist = new ArrayList<Cell_Model>();
	private ArrayList<HashMap<String, String>> cellmap = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_threads);
		context = this;
		uid = getIntent().getStringExtra("uid");
		ImageView backbutton = (ImageView) findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.topbar_textview)).setText(R.string.pc_mycell);
		refreshing = findViewById(R.id.refreshing);
		listview = (XListView) findViewById(R.id.list_view);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		adapter = new SimpleAdapter(this, cellmap, R.layout.mycell_item,
				new String[] { "title", "catname", "wytime" },
				new int[] { R.id.cell_title, R.id.cell_catname, R.id.cell_time });
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id, not position, indexes celllist, because position also counts rows the list
				// adds around the adapter. Those rows report a negative id and are ignored.
				if (id < 0) {
					return;
				}
				Cell_Model cm = celllist.get((int) id);
				Intent intent = new Intent();
				// Any atype other than "news", null included, takes the external-page branch with
				// the stored url.
				if ("news".equals(cm.getAtype())) {
					intent.setClass(context, News_Content_Activity.class);
					intent.putExtra("newsid", cm.getNewsid());
					intent.putExtra("catid", cm.getCatid());
					intent.putExtra("title", cm.getTitle());
					intent.putExtra("thumb", cm.getThumb());
					intent.putExtra("catname", cm.getCatname());
					intent.putExtra("pubtime", cm.getWytime());
				} else {
					intent.setClass(context, Outurl_Activity.class);
					intent.putExtra("url", cm.getUrl());
					intent.putExtra("title", cm.getTitle());
					intent.putExtra("thumb", cm.getThumb());
				}
				startActivity(intent);
			}
		});
		getdata(1);
	}

	private void getdata(final int p) {
		String url = MyConstants.Config.appc + "index.php?m=member&c=favorite&a=lists&app=1&uid=" + uid + "&page=" + p;
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				List<Cell_Model> rows = JsonUtils_Pc.parseJsonCelllist(t.toString());
				// Page 1 clears both lists before adding, so a refresh replaces the rows instead
				// of appending duplicates.
				if (p == 1) {
					celllist.clear();
					cellmap.clear();
				}
				page = p;
				for (Cell_Model cm : rows) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("title", cm.getTitle());
					map.put("catname", cm.getCatname());
					map.put("wytime", cm.getWytime());
					cellmap.add(map);
				}
				celllist.addAll(rows);
				adapter.notifyDataSetChanged();
				onLoad();
				// An empty page sets the footer text: the nothing-found text on page 1, the
				// all-loaded text on later pages.
				if (rows.size() == 0) {
					listview.setFooterText(context.getString(p == 1 ? R.string.pc_nothing : R.string.loadmorequanbudao));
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
	 * Shared by success and failure: hides the first-load indicator and stops whichever spinner
	 * started the fetch.
	 */
	private void onLoad() {
		refreshing.setVisibility(View.GONE);
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("");
	}

	@Override
	public void onRefresh() {
		getdata(1);
	}

	@Override
	public void onLoadMore() {
		// For example, after pages 1 and 2 have loaded this asks for page 3.
		getdata(page + 1);
	}
}
