/*
 * Shows one category's items in a grid. The fragment reads a catid from its arguments and, when
 * its view is created, fetches that category's list over HTTP. It parses the reply with
 * JsonUtils_Gwm and hands the result to a new GwmAdapter. No network, a failed request or an empty
 * list switches to an error layout, and tapping that layout shows the spinner and fetches again.
 */
package com.e23.ajn.gwm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.utils.Util;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/*
 * 类别列表页面
 */
public class GwmList extends Fragment {
	private View rootview;
	private GridView gview;
	private ProgressBar loading;
	private TextView reload;
	private LinearLayout errlayout;
	FinalHttp fh = new FinalHttp();
	private List<Gwm_Model> NewsDataList = new ArrayList<Gwm_Model>();
	private GwmAdapter adapter;
	/**
	 * Stores catid in the arguments bundle, which the system keeps when it recreates the fragment;
	 * onCreateView reads it back.
	 */
	public static GwmList newInstance(String catid) {
		GwmList newFragment = new GwmList();
		Bundle bundle = new Bundle();
		bundle.putString("catid", catid);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	private String catid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Without arguments catid is empty, and the request still goes out with an empty catid
		// parameter.
		catid = args != null ? args.getString("catid") : "";
		rootview = inflater.inflate(R.layout.fragment_gwm, container, false);

		initview();
		refresh();
		return rootview;
	}

	private void initview() {
		errlayout = (LinearLayout) rootview.findViewById(R.id.err_layout);
		// The listener uses loading, reload and gview, which are only assigned below, so it
		// depends on initview having finished before any tap. It puts the layout back into its
		// loading state before calling refresh.
		errlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				errlayout.setVisibility(View.VISIBLE);
				loading.setVisibility(View.VISIBLE);
				reload.setVisibility(View.GONE);
				gview.setVisibility(View.GONE);
				refresh();
			}
		});

		loading = (ProgressBar) rootview.findViewById(R.id.loading);
		reload = (TextView) rootview.findViewById(R.id.reload);

		gview = (GridView) rootview.findViewById(R.id.gview);

	}

	private void refresh() {
		if (Util.isNetworkAvailable(getActivity())) {
			String url = MyConstants.Config.appc + "index.php?m=content&c=index&a=lists&catid=" + catid;
			fh.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					// A reply that arrives after the fragment has left its activity is dropped.
					if (getActivity() == null) {
						return;
					}
					parsedata(t.toString());
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					if (getActivity() == null) {
						return;
					}
					showerrorlayout();
					Toast.makeText(getActivity(), "网络通讯异常", Toast.LENGTH_LONG).show();
				}
			});
		} else {
			showerrorlayout();
			Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_LONG).show();
		}

	}

	private void parsedata(String str) {
		// The field is replaced with a new list on each reply and a new adapter is built on it, so
		// an earlier adapter keeps the previous list.
		NewsDataList = JsonUtils_Gwm.parseJsonGwmStr(str);
		if (NewsDataList.size() > 0) {
			errlayout.setVisibility(View.GONE);
			gview.setVisibility(View.VISIBLE);
			adapter = new GwmAdapter(getActivity(), NewsDataList);
			gview.setAdapter(adapter);
		}else{
			showerrorlayout();
			Toast.makeText(getActivity(), "数据异常", Toast.LENGTH_LONG).show();
		}
	}

	private void showerrorlayout() {
		errlayout.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
		reload.setVisibility(View.VISIBLE);
		gview.setVisibility(View.GONE);
	}
}
