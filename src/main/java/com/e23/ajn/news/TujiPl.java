/*
 * Loads the comments of one item page by page from the comment service and posts new ones.
 * onCreate builds commentid from the extras and fetches page 1. getpl fills pllist, which
 * PlAdapter draws, and records the page it loaded so onLoadMore can ask for the next one. sendpl
 * checks the stored sign-in and the text, posts, and on success reloads from page 1. Both requests
 * go through the one FinalHttp instance and report back on callbacks that touch the views.
 */
package com.e23.ajn.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.pc.UserLogin;
import com.e23.ajn.utils.XListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comments of one article or gallery (extras newsid, catid, title, thumb), 20 a page, newest
 * first, and a box where a signed-in user writes one. Every comment posted is counted in
 * Config.returnpl / returnplsum; the screen that opened this one adds them to its count when it
 * comes back.
 */
public class TujiPl extends Activity implements XListView.IXListViewListener {

	private Context context;
	private SharedPreferences preferences;
	private FinalHttp fh = new FinalHttp();
	/**
	 * commentid joins catid and newsid; for example, catid 12 and newsid 345 give
	 * "content_12-345-1". Every fetch and post uses it.
	 */
	private String newsid, catid, title, thumb, commentid;
	private XListView listview;
	private TextView emptyview;
	private EditText plet;
	private List<News_Pl_Model> pllist = new ArrayList<News_Pl_Model>();
	private PlAdapter adapter;
	/**
	 * Last page loaded successfully. It only moves in getpl's success callback, so a failed
	 * load-more asks for the same page again.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tujipl);
		context = this;
		preferences = getSharedPreferences("userinfo", MODE_PRIVATE);
		newsid = getIntent().getStringExtra("newsid");
		catid = getIntent().getStringExtra("catid");
		// title and thumb fall back to empty strings, so the title view and the post parameters
		// never get null.
		title = getIntent().getStringExtra("title") == null ? "" : getIntent().getStringExtra("title");
		thumb = getIntent().getStringExtra("thumb") == null ? "" : getIntent().getStringExtra("thumb");
		commentid = "content_" + catid + "-" + newsid + "-1";

		((ImageView) findViewById(R.id.pl_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.pl_title)).setText(title);
		emptyview = (TextView) findViewById(R.id.pl_empty);
		plet = (EditText) findViewById(R.id.pl_et);
		findViewById(R.id.pl_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendpl();
			}
		});
		listview = (XListView) findViewById(R.id.pl_list);
		// Pull-to-refresh stays off; load-more is turned on only after a fetch returns a full
		// page.
		listview.setPullRefreshEnable(false);
		listview.setPullLoadEnable(false);
		listview.setXListViewListener(this);
		adapter = new PlAdapter();
		listview.setAdapter(adapter);
		getpl(1);
	}

	/**
	 * Page 1 replaces the list and any other page appends to it; for example, 20 rows then 7 rows
	 * give 27 rows and turn load-more off.
	 */
	private void getpl(final int p) {
		String url = MyConstants.Config.appc + "index.php?m=comment&c=newscomment&a=getpl&commentid=" + commentid
				+ "&page=" + p;
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				ArrayList<News_Pl_Model> l = JsonUtils_News.parseJsonPlStr(t.toString());
				if (p == 1) {
					pllist.clear();
				}
				pllist.addAll(l);
				page = p;
				adapter.notifyDataSetChanged();
				// a full page may have more after it
				listview.setPullLoadEnable(l.size() >= 20);
				// The empty notice follows the whole list, not the last page, so an empty later
				// page leaves the existing comments shown.
				emptyview.setVisibility(pllist.isEmpty() ? View.VISIBLE : View.GONE);
				onLoad();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				onLoad();
				Toast.makeText(context, R.string.get_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void sendpl() {
		// A uid of "0" (the default when nothing is stored) or an empty uid counts as signed out;
		// the user is sent to UserLogin and nothing is posted.
		String uid = preferences.getString("uid", "0");
		if (uid.equals("0") || uid.equals("")) {
			Toast.makeText(context, R.string.news_login_first, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(context, UserLogin.class);
			intent.putExtra("layoutshow", "1");
			startActivity(intent);
			return;
		}
		String content = plet.getText().toString().trim();
		if (content.equals("")) {
			Toast.makeText(context, R.string.news_pl_need_text, Toast.LENGTH_SHORT).show();
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("commentid", commentid);
		params.put("userid", uid);
		params.put("username", preferences.getString("username", ""));
		params.put("content", content);
		params.put("title", title);
		params.put("thumb", thumb);
		fh.post(MyConstants.Config.appc + "index.php?m=comment&c=newscomment&a=addpl", params,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						boolean ok = false;
						try {
							// Success needs a JSON object whose "succeed" is "1". A body that
							// isn't such JSON leaves ok false and shows the failure toast.
							ok = new JSONObject(t.toString()).getString("succeed").equals("1");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (ok) {
							MyConstants.Config.returnpl = true;
							MyConstants.Config.returnplsum += 1;
							plet.setText("");
							Toast.makeText(context, R.string.news_pl_ok, Toast.LENGTH_SHORT).show();
							// Reloads from page 1 and drops any later pages already loaded, so the
							// list is rebuilt including the posted comment.
							getpl(1);
						} else {
							Toast.makeText(context, R.string.news_pl_fail, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						Toast.makeText(context, R.string.news_pl_fail, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Ends both the refresh and the load-more spinners, whichever one started the fetch.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		getpl(1);
	}

	@Override
	public void onLoadMore() {
		getpl(page + 1);
	}

	private class PlAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pllist.size();
		}

		@Override
		public Object getItem(int position) {
			return pllist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list offers one and inflates tujipl_item only otherwise;
			// the text views are looked up again on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tujipl_item, parent, false);
			}
			News_Pl_Model pl = pllist.get(position);
			((TextView) convertView.findViewById(R.id.pl_username)).setText(pl.getUsername());
			((TextView) convertView.findViewById(R.id.pl_time)).setText(pl.getCreat_at());
			((TextView) convertView.findViewById(R.id.pl_content)).setText(pl.getContent());
			return convertView;
		}
	}
}
