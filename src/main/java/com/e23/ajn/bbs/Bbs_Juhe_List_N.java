package com.e23.ajn.bbs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.R;
import com.e23.ajn.utils.BaseFragment;
import com.e23.ajn.utils.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 论坛"b"类版块页：帖子带内容摘要、图片和赞数。"arg"为列表地址，加载更多时页码直接接在地址后。
 */
public class Bbs_Juhe_List_N extends BaseFragment implements XListView.IXListViewListener {
	private View rootView;
	private Context context;
	private String interurl;
	private int page = 1;
	private FinalHttp fh;
	private ArrayList<Bbs_List_Model_N> Postlist = new ArrayList<Bbs_List_Model_N>();
	private ListAdapter listAdapter;
	private XListView BbsListView;
	private RelativeLayout refreshing;
	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		interurl = getArguments().getString("arg");
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.bbsindexfragment, container, false);
		BbsListView = (XListView) rootView.findViewById(R.id.bbsindexlistview);
		BbsListView.setPullLoadEnable(true);
		BbsListView.setXListViewListener(this);
		refreshing = (RelativeLayout) rootView.findViewById(R.id.refreshing);
		rootView.findViewById(R.id.fatieimg).setVisibility(View.GONE);
		listAdapter = new ListAdapter();
		BbsListView.setAdapter(listAdapter);
		BbsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表头尾的id为-1
				if (id > -1) {
					Bbs_List_Model_N blm = Postlist.get((int) id);
					Intent intent = new Intent();
					intent.setClass(getActivity(), Bbs_Content_Activity.class);
					intent.putExtra("tid", blm.getTid());
					intent.putExtra("replies", blm.getReplies());
					intent.putExtra("title", Bbs_Juhe_List.filterquto(blm.getSubject()));
					intent.putExtra("thumb", "");
					startActivity(intent);
				}
			}
		});
		getdata(1);
		return rootView;
	}

	/** page为1时替换列表，否则追加 */
	private void getdata(final int mypage) {
		fh = new FinalHttp();
		fh.configCharset("gbk");
		fh.get(mypage == 1 ? interurl : interurl + mypage, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				ArrayList<Bbs_List_Model_N> addlist = JsonUtils_Bbs.parseJsonPostlist_N(t.toString());
				if (mypage == 1) {
					Postlist.clear();
				}
				page = mypage;
				Postlist.addAll(addlist);
				listAdapter.notifyDataSetChanged();
				refreshing.setVisibility(View.GONE);
				onLoad();
				BbsListView.setFooterText(context.getString(addlist.size() > 0 ? R.string.loading : R.string.nomoredata));
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				onLoad();
				Toast.makeText(context, context.getString(R.string.failedload), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void onLoad() {
		BbsListView.stopRefresh();
		BbsListView.stopLoadMore();
		BbsListView.setRefreshTime("");
	}

	@Override
	public void onRefresh() {
		if (BbsListView != null) {
			getdata(1);
		}
	}

	@Override
	public void onLoadMore() {
		getdata(page + 1);
	}

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Postlist.size();
		}

		@Override
		public Object getItem(int position) {
			return Postlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.bbs_juhe_list_n_item, parent, false);
			}
			Bbs_List_Model_N blm = Postlist.get(position);
			((TextView) convertView.findViewById(R.id.subject)).setText(Bbs_Juhe_List.filterquto(blm.getSubject()));
			((TextView) convertView.findViewById(R.id.message)).setText(Bbs_Juhe_List.filterHtml(blm.getMessage()));
			((TextView) convertView.findViewById(R.id.author)).setText(blm.getAuthor() + "  " + blm.getDateline());
			((TextView) convertView.findViewById(R.id.replies)).setText(context.getString(R.string.reply_count) + blm.getReplies());
			((TextView) convertView.findViewById(R.id.zan)).setText(context.getString(R.string.bbs_zan) + blm.getZan());
			ImageView img = (ImageView) convertView.findViewById(R.id.attachimg);
			// attaches：图片地址，多张以"|"分隔，显示第一张
			if (blm.getAttaches() == null || blm.getAttaches().equals("")) {
				img.setVisibility(View.GONE);
			} else {
				img.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(blm.getAttaches().split("\\|")[0], img, options);
			}
			return convertView;
		}
	}
}
