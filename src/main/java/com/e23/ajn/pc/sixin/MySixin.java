/*
 * Lists the inbox page by page, marks each unread row, and then reports the unread ones. getdata
 * parses a page into sixinlist and a display map in sixinmap, kept in the same order. Unread ids
 * collected from that page go to setread after the list is drawn, and setread's success lowers the
 * shared Config.mymessage count. Tapping a row opens Sixin with the sender's uid and name.
 */
package com.e23.ajn.pc.sixin;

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
import com.e23.ajn.pc.JsonUtils_Pc;
import com.e23.ajn.utils.BaseActivity;
import com.e23.ajn.utils.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 我的私信（extra uid）：分页列出发给我的私信，未读的报给服务器标为已读，并相应减少 Config.mymessage；点一行进入与发信人的对话。
 */
public class MySixin extends BaseActivity implements XListView.IXListViewListener {
	private Context context;
	private XListView listview;
	private View refreshing;
	private String uid;
	/**
	 * Moves only on a successful fetch; a failed load-more asks for the same page again.
	 */
	private int page = 1;
	private FinalHttp fh = new FinalHttp();
	private List<Sixin_Model> sixinlist = new ArrayList<Sixin_Model>();
	private ArrayList<HashMap<String, String>> sixinmap = new ArrayList<HashMap<String, String>>();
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
		((TextView) findViewById(R.id.topbar_textview)).setText(R.string.pc_mysixin);
		refreshing = findViewById(R.id.refreshing);
		listview = (XListView) findViewById(R.id.list_view);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		adapter = new SimpleAdapter(this, sixinmap, R.layout.sixin_item,
				new String[] { "name", "content", "time" },
				new int[] { R.id.sixin_name, R.id.sixin_text, R.id.sixin_time });
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id indexes sixinlist; rows outside the adapter report a negative id and are
				// ignored.
				if (id < 0) {
					return;
				}
				Sixin_Model sm = sixinlist.get((int) id);
				Intent intent = new Intent();
				intent.setClass(context, Sixin.class);
				intent.putExtra("uid", sm.getFromuid());
				intent.putExtra("uname", sm.getFromuname());
				startActivity(intent);
			}
		});
		getdata(1);
	}

	private void getdata(final int p) {
		String url = MyConstants.Config.appc + "index.php?m=message&c=index&a=inbox&app=1&uid=" + uid + "&page=" + p;
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				List<Sixin_Model> rows = JsonUtils_Pc.parseJsonSixinlist(t.toString());
				// Page 1 clears both lists, so a refresh replaces the rows.
				if (p == 1) {
					sixinlist.clear();
					sixinmap.clear();
				}
				page = p;
				ArrayList<String> unread = new ArrayList<String>();
				for (Sixin_Model sm : rows) {
					HashMap<String, String> map = new HashMap<String, String>();
					// A readed value of "0" marks a row unread: its name gets the unread prefix
					// and its id is queued for setread. Any other value, null included, counts as
					// read.
					map.put("name", ("0".equals(sm.getReaded()) ? context.getString(R.string.pc_unreadmark) : "") + sm.getFromuname());
					map.put("content", sm.getContent());
					map.put("time", sm.getCreat_at());
					sixinmap.add(map);
					if ("0".equals(sm.getReaded())) {
						unread.add(sm.getId());
					}
				}
				sixinlist.addAll(rows);
				adapter.notifyDataSetChanged();
				onLoad();
				if (rows.size() == 0) {
					listview.setFooterText(context.getString(p == 1 ? R.string.pc_nothing : R.string.loadmorequanbudao));
				}
				// Called after the rows are drawn and only with this page's ids, so loading more
				// reports only the newly loaded unread rows.
				setread(unread);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				onLoad();
				Toast.makeText(context, context.getString(R.string.Network_Error), Toast.LENGTH_LONG).show();
			}
		});
	}

	// 报告已读，成功后未读数减去报告的条数
	private void setread(final ArrayList<String> ids) {
		if (ids.size() == 0) {
			return;
		}
		// The ids are joined with commas and closed with "0"; for example, ids 5 and 7 give
		// "5,7,0".
		String idstr = "";
		for (String id : ids) {
			idstr = idstr + id + ",";
		}
		idstr = idstr + "0";
		fh.get(MyConstants.Config.appc + "index.php?m=message&c=index&a=setread&app=1&uid=" + uid + "&ids=" + idstr,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// The count is clamped at zero; for example, a count of 2 with 3 ids
						// reported gives 0. Only the success callback changes the count.
						MyConstants.Config.mymessage = Math.max(0, MyConstants.Config.mymessage - ids.size());
					}
				});
	}

	/**
	 * Shared by success and failure, so the spinners always stop.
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
		getdata(page + 1);
	}
}
