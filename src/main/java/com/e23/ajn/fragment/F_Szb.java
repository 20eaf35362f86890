/*
 * Fragment that fetches a JSON list of pages for the cname argument and shows each page as a
 * VerFragment inside a ViewPager. onCreateView binds the views and calls loaddata. loaddata checks
 * the network and sends a GET request, and on success parsedata replaces Bmlist, installs the
 * pager adapter and wires the previous and next buttons. Bmlist and currentIndex are shared by the
 * adapter, the page-selection dialog and the buttons. Tapping the error layout reruns the load.
 * onDetach clears the framework's child manager field by reflection.
 */
package com.e23.ajn.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.szb.Bm_Model;
import com.e23.ajn.szb.JsonUtils_Szb;
import com.e23.ajn.szb.VerFragment;
import com.e23.ajn.utils.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class F_Szb extends Fragment {
	/**
	 * A single client is reused for the first load and every retry.
	 */
	private FinalHttp finalHttp = new FinalHttp();
	private LinearLayout errorlayout;
	private ProgressBar loading;
	private TextView reload;
	/**
	 * Comes from the arguments set in newInstance. It is sent as the bz query value and passed to
	 * every page fragment.
	 */
	private String cname;// 传值
	private ViewPager viewpager;
    private FragmentManager mChildFragmentManager;
	/**
	 * Replaced on each successful parse. The adapter, the dialog and the buttons all read this
	 * field, so they always see the latest list.
	 */
	private List<Bm_Model> Bmlist = new ArrayList<Bm_Model>();
	MyFragmentPagerAdapter fragmentPagerAdp;
	/**
	 * Changed only by onPageSelected. It starts at 0 to match the first page shown once the
	 * adapter is set.
	 */
	private  int currentIndex =0;
	private RelativeLayout jumplayout;
	private Button prever;
	private Button vershow;

	private Button nextver;
	/**
	 * Stores cname in the arguments bundle, which Android keeps when it re-creates the fragment.
	 */
	public static F_Szb newInstance(String cname) {
        F_Szb newFragment = new F_Szb();
        Bundle bundle = new Bundle();
        bundle.putString("cname", cname);
        newFragment.setArguments(bundle);
        return newFragment;
    }
	
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Sets the private child-manager field of the support Fragment to null after detach.
			// If the field is absent, the method throws a RuntimeException instead of continuing.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} 
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Page fragments are added through this child manager, so they nest under this fragment.
		mChildFragmentManager = getChildFragmentManager();
		Bundle bundle = getArguments();
        // With no arguments, cname is empty and the request goes out with an empty bz value.
        cname = bundle != null ? bundle.getString("cname") : "";
		View v = inflater.inflate(R.layout.fragment_szb, container, false);
		errorlayout = (LinearLayout) v.findViewById(R.id.ll_error);
		// A tap shows the spinner, hides the reload text and loads again. The views used here are
		// assigned below, before any click can happen.
		errorlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				loading.setVisibility(View.VISIBLE);
				reload.setVisibility(View.GONE);
				loaddata();
			}
		});
		loading = (ProgressBar) v.findViewById(R.id.pb_loading);
		reload = (TextView) v.findViewById(R.id.tv_reload);
		viewpager = (ViewPager) v.findViewById(R.id.vp_show);
		jumplayout = (RelativeLayout) v.findViewById(R.id.rv_jump);
		prever = (Button) v.findViewById(R.id.btn_prever);
		vershow = (Button) v.findViewById(R.id.btn_vershow);
		vershow.setOnClickListener(verlistener);
		nextver = (Button) v.findViewById(R.id.btn_nextver);
		loaddata();
		return v;
	}
    
	/**
	 * Lists the pages as "order.name" in a dialog. Picking entry n calls setCurrentItem(n), which
	 * fires onPageSelected to update the label and currentIndex.
	 */
	View.OnClickListener verlistener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
				LinearLayout linearLayoutMain = new LinearLayout(getActivity()); // 自定义一个布局文件
				linearLayoutMain.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				ListView listview = new ListView(getActivity()); // 此处相当于布局文件的Context上下文
				listview.setFadingEdgeLength(0);
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < Bmlist.size(); i++) {
					list.add(Bmlist.get(i).getVerOrder() + "." + Bmlist.get(i).getVerName());
				}
				listview.setAdapter(new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_expandable_list_item_1, list));
				linearLayoutMain.addView(listview);
				final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("选择版面").setView(linearLayoutMain).setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				// Set after show. It uses the final dialog reference to close the dialog once an
				// entry is chosen.
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						viewpager.setCurrentItem(position);
						dialog.cancel();
					}
				});
		}
	};

	private void loaddata() {
		if (Util.isNetworkAvailable(getActivity()
				.getApplicationContext())) {
			// For example, cname "A" gives square +
			// "index.php?m=content&c=index&a=bzpiclistjson&bz=A".
			String url = MyConstants.Config.square
					+ "index.php?m=content&c=index&a=bzpiclistjson&bz="
					+ cname;
			finalHttp.get(url, new AjaxCallBack<Object>() {

				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					// The pager and jump bar are shown before parsing, and parsedata hides them
					// again if the list comes back empty.
					viewpager.setVisibility(View.VISIBLE);
					jumplayout.setVisibility(View.VISIBLE);
					errorlayout.setVisibility(View.GONE);
					parsedata(t.toString());
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					loading.setVisibility(View.GONE);
					reload.setVisibility(View.VISIBLE);
					// The page may have been left before the answer came: no activity, no toast.
					if (getActivity() == null) {
						return;
					}
					Toast.makeText(getActivity(), "网络通讯异常",
							Toast.LENGTH_LONG).show();
				}
			});
		} else {
			// Gives the same screen state as a failed request, so a tap on the error layout can
			// retry.
			loading.setVisibility(View.GONE);
			reload.setVisibility(View.VISIBLE);
			Toast.makeText(getActivity(), "网络异常",
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void parsedata(String str) {
		Bmlist = JsonUtils_Szb.parseJsonBmStr(str);
		if (Bmlist.size() > 0) {
			// A new adapter is built on every successful load, on the child manager taken in
			// onCreateView.
			fragmentPagerAdp = new MyFragmentPagerAdapter(mChildFragmentManager);
			viewpager.setAdapter(fragmentPagerAdp);
			// The first label shows only the name, while later page changes show "order.name".
			vershow.setText(Bmlist.get(0).getVerName());
			
			// Keeps the label and currentIndex in step with the visible page. The buttons and the
			// dialog rely on this.
			viewpager.setOnPageChangeListener(new  ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					vershow.setText(Bmlist.get(arg0).getVerOrder()+"."+Bmlist.get(arg0).getVerName());
					currentIndex = arg0;
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
		} else {
			// An empty result hides the pager and the jump bar and shows the error layout, so a
			// tap reloads.
			viewpager.setVisibility(View.GONE);
			jumplayout.setVisibility(View.GONE);
			errorlayout.setVisibility(View.VISIBLE);
		}
		// Wired after both branches on every parse, replacing the earlier listeners. At index 0 it
		// only shows a toast; otherwise it moves back one page.
		prever.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (currentIndex ==0) {
					Toast.makeText(getActivity(), "已经是第一版", Toast.LENGTH_LONG).show();
				}else {
					viewpager.setCurrentItem(currentIndex-1) ;
				}
			}
		});
		nextver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With 4 pages, index 3 shows the last-page toast, and index 1 moves to page 2.
				if (currentIndex ==Bmlist.size()-1) {
					Toast.makeText(getActivity(), "已经是最后一版", Toast.LENGTH_LONG).show();
				}else {
					viewpager.setCurrentItem(currentIndex+1) ;
				} 
			}
		});
	}

	/**
	 * The page count follows Bmlist. FragmentPagerAdapter calls getItem only for a position that
	 * has no fragment yet, and builds it from that page's fields plus cname.
	 */
	class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return Bmlist.size();
		}

		@Override
		public Fragment getItem(int position) {
			return VerFragment.newInstance(
					Bmlist.get(position).getBm(),
					Bmlist.get(position).getPaperid(),
					Bmlist.get(position).getVerName(),
					Bmlist.get(position).getVerOrder(), cname);
		}
	}

}
