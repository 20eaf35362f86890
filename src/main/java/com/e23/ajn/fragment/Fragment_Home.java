/*
 * Builds the home screen from a channel list fetched from the server, with one radio-button tab
 * and one page fragment per channel kept in step. getcate downloads and parses the list. On
 * success initpager rebuilds the tabs, the fragment list and the ViewPager adapter. An empty list
 * or a failed request leaves the loading text showing a failure message, and tapping it retries.
 * Tab clicks move the pager, and page changes check the matching tab, scroll the tab strip and
 * save the position. That saved position is restored whenever the pager is built.
 */
package com.e23.ajn.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.gwm.GwmList;
import com.e23.ajn.hd.Hd_List;
import com.e23.ajn.news.News_List;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 首页：频道标签（服务器的栏目表）加左右滑动的频道页，每个频道的页面按它的 ftype 选择。
 * 当前页记在 appset 的 homeposition 里（退出时 MainActivity 把它置 0）。
 */
public class Fragment_Home extends Fragment {

	private Context context;
	private View rootView;
	private HorizontalScrollView hsv;
	private RadioGroup rg;
	private ViewPager vp;
	private TextView loadtext;
	private LayoutInflater inflater;
	private SharedPreferences tspreferences;
	/**
	 * One HTTP client serves the first load and every retry.
	 */
	private FinalHttp fh = new FinalHttp();
	/**
	 * catelist, fragments and the RadioGroup's children share indices: position i in each is the
	 * same channel.
	 */
	private List<News_Cate_Model> catelist = new ArrayList<News_Cate_Model>();
	private List<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		context = getActivity();
		tspreferences = context.getSharedPreferences("appset", Context.MODE_PRIVATE);
		rootView = inflater.inflate(R.layout.fragment_home, container, false);
		hsv = (HorizontalScrollView) rootView.findViewById(R.id.home_hsv);
		rg = (RadioGroup) rootView.findViewById(R.id.home_rg);
		vp = (ViewPager) rootView.findViewById(R.id.home_vp);
		loadtext = (TextView) rootView.findViewById(R.id.home_loading);
		loadtext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getcate();
			}
		});
		getcate();
		return rootView;
	}

	private void getcate() {
		loadtext.setText(R.string.loading);
		loadtext.setVisibility(View.VISIBLE);
		// The response body is decoded as gbk before it reaches the JSON parser.
		fh.configCharset("gbk");
		fh.get(MyConstants.Config.appc + "index.php?m=content&c=index&a=catelist&os=android", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// The reply can arrive after the fragment has left its activity. getActivity is
				// then null, and the callback returns without touching views or context.
				if (getActivity() == null) {
					return;
				}
				// The new list replaces the old one outright. initpager clears the old tabs and
				// pages first, so a retry after an earlier success rebuilds the tabs rather than
				// appending to them.
				catelist = JsonUtils_Fragment.parseJsonNewsCate(t.toString());
				if (catelist.size() > 0) {
					loadtext.setVisibility(View.GONE);
					initpager();
				} else {
					loadtext.setText(R.string.loading_failed);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if (getActivity() == null) {
					return;
				}
				loadtext.setText(R.string.loading_failed);
				Toast.makeText(context, context.getString(R.string.loading_failed), Toast.LENGTH_LONG).show();
			}
		});
	}

	/** 每种频道的页面 */
	private Fragment newpage(News_Cate_Model cate) {
		// A missing ftype becomes "" and so falls through to F_Building, as does any type not
		// listed below.
		String ftype = cate.getFtype() == null ? "" : cate.getFtype();
		Bundle args = new Bundle();
		// Every page class except the gwm one receives these same four arguments.
		args.putString("catid", cate.getCatid());
		args.putString("cname", cate.getCname());
		args.putString("model", cate.getModel());
		args.putString("qianglou", cate.getQianglou());
		Fragment f;
		if (ftype.equals("news")) {
			f = new News_List();
		} else if (ftype.equals("hd")) {
			f = new Hd_List();
		} else if (ftype.equals("gwm")) {
			// The gwm page builds its own arguments from catid alone, so it returns here and skips
			// the shared bundle.
			return GwmList.newInstance(cate.getCatid());
		} else if (ftype.equals("bbs")) {
			f = new Fragment_Bbs();
		} else if (ftype.equals("dljy")) {
			f = new Fragment_Dljy();
		} else if (ftype.equals("dljy2")) {
			f = new Fragment_Dljy2();
		} else if (ftype.equals("ssp")) {
			f = new Fragment_Ssp();
		} else if (ftype.equals("square")) {
			f = new Fragment_Square();
		} else if (ftype.equals("pc")) {
			f = new Fragment_Pc();
		} else {
			f = new F_Building();
		}
		f.setArguments(args);
		return f;
	}

	private void initpager() {
		rg.removeAllViews();
		fragments.clear();
		for (int i = 0; i < catelist.size(); i++) {
			RadioButton rb = (RadioButton) inflater.inflate(R.layout.home_tab_item, rg, false);
			// Generated ids keep the tab ids unique, so check(id) and findViewById(checkedId) each
			// find exactly one tab.
			rb.setId(View.generateViewId());
			rb.setText(catelist.get(i).getCname());
			rg.addView(rb);
			fragments.add(newpage(catelist.get(i)));
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The tab's child index is also the page index. The inequality test stops a loop
				// when onPageSelected checks the tab of the page the pager already shows.
				int index = group.indexOfChild(group.findViewById(checkedId));
				if (index >= 0 && vp.getCurrentItem() != index) {
					vp.setCurrentItem(index);
				}
			}
		});
		// 频道页放在 activity 的 FragmentManager 里（首页只会被隐藏、不会被移除），
		// 这样页面 startActivityForResult 的结果（我的页的登录、头像）能回到页面自己
		vp.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}
		});
		vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				View tab = rg.getChildAt(position);
				rg.check(tab.getId());
				// Centres the chosen tab in the strip. For a 1080 px strip and a 200 px tab
				// starting at 1500, it scrolls to 1500 - (1080 - 200) / 2 = 1060. smoothScrollTo
				// keeps the target within the scrollable range, so tabs near either end stop at
				// the edge.
				hsv.smoothScrollTo(tab.getLeft() - (hsv.getWidth() - tab.getWidth()) / 2, 0);
				SharedPreferences.Editor e = tspreferences.edit();
				e.putInt("homeposition", position);
				// commit writes the position to disk synchronously on every page change, so the
				// last page seen is stored even if the process ends soon after.
				e.commit();
			}
		});
		int position = tspreferences.getInt("homeposition", 0);
		// The saved position may come from a longer list in an earlier run. A list too short for
		// it starts again at the first channel.
		if (position >= fragments.size()) {
			position = 0;
		}
		// The tab is checked here rather than left to onPageSelected, so the tab matches the page
		// even when the pager reports no page change, such as when it already stands at that
		// position.
		rg.check(rg.getChildAt(position).getId());
		vp.setCurrentItem(position);
	}
}
