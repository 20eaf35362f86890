/*
 * Shows a list of channels in an XListView. When the view is created it fetches a gbk-encoded
 * channel list from an endpoint built on MyConstants.Config.appc and turns each Model_Channel into
 * a one-key row for a SimpleAdapter. Tapping a row opens Chapter_Activity with that channel's id
 * and name. The refreshing overlay shows from view creation until the fetch succeeds or fails.
 * Pull-to-refresh and load-more are switched off, and their callbacks do nothing.
 */
package com.e23.ajn.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.dljy.Chapter_Activity;
import com.e23.ajn.dljy.JsonUtils_Dljy;
import com.e23.ajn.dljy.Model_Channel;
import com.e23.ajn.utils.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class Fragment_Dljy2 extends Fragment implements XListView.IXListViewListener{

	private XListView NewsListView;
	private View rootView;
	/**
	 * Activity saved in onCreateView; used for the adapter, the failure message and the intent.
	 */
	private Context context;

	private RelativeLayout refreshing;
	private FinalHttp fh=new FinalHttp();
	private Model_Channel mc=new Model_Channel();
	private List<Model_Channel> mclist=new ArrayList<Model_Channel>();
	private SimpleAdapter listAdapter;
	private ArrayList<HashMap<String, String>> postlistmap=new ArrayList<HashMap<String,String>>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragmentc_dljy2, container,false);
		// The charset is set here, before findviewbyid starts the fetch.
		fh.configCharset("gbk");
		context = getActivity();
		findviewbyid();
		return rootView;
	}
	private void findviewbyid() {
		NewsListView = (XListView)rootView.findViewById(R.id.newslist);
		// With both pulls disabled, gestures do not trigger onRefresh or onLoadMore.
		NewsListView.setPullLoadEnable(false);
		NewsListView.setPullRefreshEnable(false);
		NewsListView.setXListViewListener(this);
		refreshing=(RelativeLayout) rootView.findViewById(R.id.refreshing);
		refreshing.setVisibility(View.VISIBLE);
		getchanneldata();
	}
	private void getchanneldata() {
		String url=MyConstants.Config.appc+"index.php?m=content&c=dljy&a=channellist";
		fh.get(url,new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				addtolistview(t.toString());
				// Hides the overlay after the adapter has been set.
				onLoad();
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				onLoad();
				// The page may have been left before the answer came: no activity, no toast.
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), context.getString(R.string.loading_failed),Toast.LENGTH_LONG).show();
			}
		});
	}
	private void addtolistview(String str) {
		mclist=JsonUtils_Dljy.parseJsonChannel(str);
		// The rows of an earlier fetch (a view made again) go, and rows are added in mclist order
		// so that a row index maps back to its channel.
		postlistmap.clear();
		for(int i=0;i<mclist.size();i++){
			mc=mclist.get(i);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("channel", mc.getChannel());
            postlistmap.add(map);
		}
		listAdapter = new SimpleAdapter(context,
				postlistmap,
				R.layout.newslistitem,
				new String[]{
						"channel"
						},
				new int[]{
						R.id.chanleltext
						});
        NewsListView.setAdapter(listAdapter);
        NewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// SimpleAdapter's item id is the row index in postlistmap, which is in mclist
				// order, so id selects the tapped channel.
				mc=mclist.get((int)id);
				Intent intent=new Intent();
				intent.setClass(context, Chapter_Activity.class);
				intent.putExtra("channelid", mc.getId());
				intent.putExtra("channelname", mc.getChannel());
				startActivity(intent);
			}
		});
	}
	/**
	 * Its only job is to hide the loading overlay, on both success and failure.
	 */
	private void onLoad() {
		refreshing.setVisibility(View.GONE);
	}

	/**
	 * Left empty because pull-to-refresh is disabled in findviewbyid.
	 */
	@Override
	public void onRefresh() {
	
	}
	@Override
	public void onLoadMore() {
	
	}
}
