/*
 * Builds the forum screen: a strip of radio-button tabs over a ViewPager of child fragments, plus
 * a second mode that shows an expandable list of all forums. The tab definitions come from a
 * gbk-encoded response that is fetched once and cached in MyConstants.Config.bbsformstr. initcat
 * parses that response, makes one child fragment per entry according to its type, then sizes the
 * tabs, fills the pager and attaches the listeners, in that order. Page changes and tab checks
 * drive each other: selecting a page clicks its radio button, and checking a button moves the
 * indicator, sets the pager item and scrolls the strip. The all-forums list is also cached after
 * one fetch, in MyConstants.Config.allforumstr, and a tapped child forum opens Bbs_List_Activity.
 */
package com.e23.ajn.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.e23.ajn.bbs.Bbs_Juhe_Index;
import com.e23.ajn.bbs.Bbs_Juhe_List;
import com.e23.ajn.bbs.Bbs_Juhe_List_N;
import com.e23.ajn.bbs.Bbs_List_Activity;
import com.e23.ajn.bbs.Forum_List_Model;
import com.e23.ajn.bbs.JsonUtils_Bbs;
import com.e23.ajn.bbs.MyFragmentPagerAdapter;
import com.e23.ajn.bbs.MyexpandableListAdapter;
import com.e23.ajn.utils.BaseFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;

@SuppressLint("InflateParams")
public class Fragment_Bbs extends BaseFragment{

	/**
	 * Root view inflated in onCreateView; every view lookup in findViewById goes through it.
	 */
	private View contextView;
	private ParentViewpager BbsViewPager;
	private ArrayList<Fragment> BbsFragmentList;
	private View navone;
	private ImageView allforum;
	private ExpandableListView allforumlist;
	private ImageView juheban;
	private RelativeLayout rl_nav;
	private SyncHorizontalScrollView mHsv;
	private RadioGroup rg_nav_content;
	private ImageView iv_nav_indicator;
	private View rl_tab;
	private ImageView iv_nav_left;
	private ImageView iv_nav_right;
	/**
	 * Width in pixels shared by each tab button and the indicator. It is set in initView before
	 * initNavigationHSV builds the buttons.
	 */
	private int indicatorWidth;
	
	private LayoutInflater mInflater;
	/**
	 * Scratch holder reused by the loops, which reassign it to each entry in turn.
	 */
	private Bbs_Nav_Model bnm=new Bbs_Nav_Model();
	/**
	 * Parsed tab entries. Index i matches fragment i in BbsFragmentList, radio button id i and
	 * pager page i.
	 */
	private List<Bbs_Nav_Model> Catelist=new ArrayList<Bbs_Nav_Model>();
	private FinalHttp fh=new FinalHttp();
	private MyexpandableListAdapter fladapter;
	private ArrayList<Forum_List_Model> flm=new ArrayList<Forum_List_Model>();
	private RelativeLayout refreshing;
	private View navtwo;
	private ProgressDialog pd;
	
	/**
	 * Left x of the last selected tab, used as the start point of the next indicator animation.
	 */
	private int currentIndicatorLeft = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so no layout params from the container apply to the root.
		contextView=inflater.inflate(R.layout.fragmentc_bbs,null);
		findViewById();
		// When nothing is cached, the tabs are built later in the network callback; until then the
		// refreshing overlay stays up.
		initviewpager();
		return contextView;
	}

	private void findViewById() {
		BbsViewPager=(ParentViewpager)contextView.findViewById(R.id.bbsviewpager);
		navone=contextView.findViewById(R.id.navone);
		rl_tab=contextView.findViewById(R.id.linearlayout3);
		navtwo=contextView.findViewById(R.id.navtwo);
		allforum=(ImageView)contextView.findViewById(R.id.navallforumbt);
		allforumlist=(ExpandableListView)contextView.findViewById(R.id.bbs_fllist);
		allforumlist.setAdapter(fladapter);
		juheban=(ImageView)contextView.findViewById(R.id.navjuhebt);
		rl_nav = (RelativeLayout) contextView.findViewById(R.id.rl_nav);
		mHsv =  (SyncHorizontalScrollView)contextView.findViewById(R.id.mHsv);
		rg_nav_content = (RadioGroup) contextView.findViewById(R.id.rg_nav_content);
		iv_nav_indicator = (ImageView) contextView.findViewById(R.id.iv_nav_indicator);
		iv_nav_left = (ImageView)contextView.findViewById(R.id.iv_nav_left);
		iv_nav_right = (ImageView)contextView.findViewById(R.id.iv_nav_right);
		refreshing=(RelativeLayout) contextView.findViewById(R.id.refreshing);
	}
	@SuppressWarnings("deprecation")
	private void initviewpager() {
		// An empty cache means the tab data has not been fetched yet. Otherwise the cached string
		// builds the tabs synchronously.
		if(MyConstants.Config.bbsformstr.equals("")){
			fh.configCharset("gbk");
			fh.get("http://appcms.portal.example/appbbsform3.html",new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					MyConstants.Config.bbsformstr=t.toString();
					// Left meanwhile: the cached copy builds the tabs next time.
					if(getActivity()==null){
						return;
					}
					initcat(t.toString());
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					if(getActivity()==null){
						return;
					}
					Toast.makeText(getActivity(), getActivity().getString(R.string.loading_failed),Toast.LENGTH_LONG).show();
				}
			});
		}else{
			initcat(MyConstants.Config.bbsformstr);
		}

	}

	private void initcat(String catstr) {
		// The empty list made here is replaced at once by the parser's result.
		Catelist=new ArrayList<Bbs_Nav_Model>();
		Catelist=JsonUtils_Fragment.parseJsonBbsNav(catstr);
		Fragment bif;
		BbsFragmentList =new ArrayList<Fragment>();
		// Type "a" gets a Bbs_Juhe_Index, "b" a Bbs_Juhe_List_N, and any other value a
		// Bbs_Juhe_List. Each fragment receives the entry's URL under the key "arg".
		for(int i=0;i<Catelist.size();i++){
			bnm=Catelist.get(i);
			if(bnm.getType().equals("a")){
				bif=new Bbs_Juhe_Index();
				Bundle bundle=new Bundle();
				bundle.putString("arg", bnm.getUrl());
				bif.setArguments(bundle);
				BbsFragmentList.add(bif);
			}else if(bnm.getType().equals("b")){
				bif=new Bbs_Juhe_List_N();
				Bundle bundle=new Bundle();
				bundle.putString("arg", bnm.getUrl());
				bif.setArguments(bundle);
				BbsFragmentList.add(bif);
			}else{
				bif=new Bbs_Juhe_List();
				Bundle bundle=new Bundle();
				bundle.putString("arg", bnm.getUrl());
				bif.setArguments(bundle);
				BbsFragmentList.add(bif);
			}
		}
		refreshing.setVisibility(View.GONE);
		// initView has to run before the adapter and the listeners are set. It sets indicatorWidth
		// and mInflater, which initNavigationHSV uses to create the buttons that the check
		// listener later reads.
		initView();
		// The child fragment manager nests the pages inside this fragment.
		BbsViewPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), BbsFragmentList));
		BbsViewPager.setCurrentItem(0);
		setListener();
	}

	private void initView() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // On a 720 px wide display this gives (720-16)/4 = 176 px, so about four tabs are visible
        // at once. Each tab also gets 2 px margins on both sides.
        indicatorWidth = (dm.widthPixels-16) / 4; 
        ViewGroup.LayoutParams cursor_Params = iv_nav_indicator.getLayoutParams();
        cursor_Params.width = indicatorWidth;
        iv_nav_indicator.setLayoutParams(cursor_Params);
        mHsv.setSomeParam(rl_nav, iv_nav_left, iv_nav_right, getActivity());
        mInflater = (LayoutInflater)getActivity().getSystemService
    			(Context.LAYOUT_INFLATER_SERVICE);
        initNavigationHSV();
	}

	private void initNavigationHSV() {
		// Clears old buttons so that a rebuild does not add a second set.
		rg_nav_content.removeAllViews();
        for (int i = 0; i < Catelist.size(); i++) {
        	bnm=Catelist.get(i);
        	RadioGroup.LayoutParams rbparams=new RadioGroup.LayoutParams(indicatorWidth,RadioGroup.LayoutParams.MATCH_PARENT);
        	rbparams.setMargins(2, 0, 2, 0);
        	RadioButton rb=(RadioButton)mInflater.inflate(R.layout.tab_item, null);
        	// The id equals the index, so checkedId in the check listener serves both as a child
        	// index and as a pager page.
        	rb.setId(i);
        	rb.setText(bnm.getCname());
        	rb.setLayoutParams(rbparams);
            // The first button is checked before setListener runs, so no animation or page change
            // follows from it.
            if(i==0)
            	rb.setChecked(true);
            rg_nav_content.addView(rb);
        }
	}

	private void setListener() {
		BbsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Selecting a page refreshes its fragment. Each cast matches the class initcat
				// made for the same type. A type other than "a", "b" or "c" gets a Bbs_Juhe_List
				// but is not refreshed here.
				if(Catelist.get(position).getType().equals("a")){
					try {
						((Bbs_Juhe_Index)BbsFragmentList.get(position)).refreshdata();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(Catelist.get(position).getType().equals("b")){
					((Bbs_Juhe_List_N)BbsFragmentList.get(position)).onRefresh();
				}
				if(Catelist.get(position).getType().equals("c")){
					((Bbs_Juhe_List)BbsFragmentList.get(position)).onRefresh();
				}
				// performClick checks the button, which triggers onCheckedChanged. That calls
				// setCurrentItem for the page already showing, so the two listeners stay in step.
				if(rg_nav_content!=null&&rg_nav_content.getChildCount()>position){
					MyConstants.Config.home_vp_index=position;
					((RadioButton)rg_nav_content.getChildAt(position)).performClick();
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		rg_nav_content.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Skips ids that have no child, such as -1 when the group's check is cleared.
				if(rg_nav_content.getChildAt(checkedId)!=null){
					MyConstants.Config.home_vp_index=checkedId;
					TranslateAnimation animation = new TranslateAnimation(
							currentIndicatorLeft,
							((RadioButton)rg_nav_content.getChildAt(checkedId)).getLeft(),
							0f, 0f);
					animation.setInterpolator(new LinearInterpolator());
					animation.setDuration(100);
					// The animation does not move the view itself, so fillAfter keeps the
					// indicator drawn at the new tab.
					animation.setFillAfter(true);
					iv_nav_indicator.startAnimation(animation);
					BbsViewPager.setCurrentItem(checkedId);
					// Recorded after the animation starts so the next move begins from this tab.
					currentIndicatorLeft = ((RadioButton)rg_nav_content.getChildAt(checkedId)).getLeft();	
					// For tabs past index 1, the strip scrolls so that two tabs stay visible to
					// the left of the selected one. With each tab taking w+4 px, tab 5 scrolls by
					// 3(w+4). Tabs 0 and 1 put the scroll at the start (there may be no third tab).
					mHsv.smoothScrollTo((checkedId > 1)?((RadioButton)rg_nav_content.getChildAt(checkedId)).getLeft()
							-((RadioButton)rg_nav_content.getChildAt(2)).getLeft():0, 0);
				}
			}
		});
		juheban.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns from the all-forums mode to the tab strip and pager.
				navone.setVisibility(View.VISIBLE);
				navtwo.setVisibility(View.GONE);
				rl_tab.setVisibility(View.VISIBLE);
				BbsViewPager.setVisibility(View.VISIBLE);
				allforumlist.setVisibility(View.GONE);
			}
		});
		allforum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navone.setVisibility(View.GONE);
				navtwo.setVisibility(View.VISIBLE);
				rl_tab.setVisibility(View.GONE);
				BbsViewPager.setVisibility(View.GONE);
				allforumlist.setVisibility(View.VISIBLE);
				// Each tap reloads the list: it shows a progress dialog and either fetches or
				// reparses the cached string.
				initforumlistData();
			}
		});
	}
	@SuppressLint("ResourceAsColor")
	private void initforumlistData() {
		// Dismissed later in setallformlistener on success or cached data, or in onFailure.
		pd=ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.loading));
		if(MyConstants.Config.allforumstr.equals("")){
			// The forum list is gbk too, also when the tabs came from the cached copy.
			fh.configCharset("gbk");
			fh.get("http://bbs.portal.example/source/plugin/zywx/rpc/forum.php?type=app&app=1",new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					MyConstants.Config.allforumstr=t.toString();
					flm=JsonUtils_Bbs.parseJsonForumlist(t.toString());
					setallformlistener(flm);
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					pd.dismiss();
					Toast.makeText(getActivity(), getActivity().getString(R.string.loading_failed),Toast.LENGTH_LONG).show();
				}
			});		
		}else{
			flm=JsonUtils_Bbs.parseJsonForumlist(MyConstants.Config.allforumstr);
			setallformlistener(flm);
	    }
	}
	private void setallformlistener(final ArrayList<Forum_List_Model> myflm) {
	    fladapter = new MyexpandableListAdapter(getActivity(),myflm);
	    allforumlist.setAdapter(fladapter);
	    allforumlist.setGroupIndicator(null);
	    // Read right after a new adapter is set, while every group is collapsed, so the count
	    // equals the number of groups and the loop expands all of them.
	    int groupCount = allforumlist.getCount(); 
	    for (int i=0; i<groupCount; i++) { 
	        allforumlist.expandGroup(i); 
	    } 
	    allforumlist.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){ 
	        public boolean onGroupClick(ExpandableListView arg0, View arg1, int arg2, long arg3) { 
	            // Returning false lets the default handling expand or collapse the group.
	            return false; 
	        } 
	    }); 
	    allforumlist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() { 
	        @Override
	        public boolean onChildClick(ExpandableListView parent, 
	                View v, int groupPosition, int childPosition, long id) { 
	        	Intent intent=new Intent();
	    		intent.setClass(getActivity(), Bbs_List_Activity.class);
	    		// groupPosition indexes myflm and childPosition indexes that group's forum list.
	    		// The chosen forum's id and name are passed to the list activity.
	    		intent.putExtra("fid", myflm.get(groupPosition).getFclist().get(childPosition).getFid());
	    		intent.putExtra("fname", myflm.get(groupPosition).getFclist().get(childPosition).getFname());
	    		startActivity(intent);
	            // Returning false does not stop the list's own default handling of the click.
	            return false; 
	        }
	    });
	    pd.dismiss();
	}
	
    @Override  
    public void onDetach() {  
        super.onDetach();  
        try {  
            // Clears the support library's private child fragment manager field by reflection, so
            // the next attach starts without the old one. A missing or inaccessible field is
            // rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");  
            childFragmentManager.setAccessible(true);  
            childFragmentManager.set(this, null);  
        } catch (NoSuchFieldException e) {  
            throw new RuntimeException(e);  
        } catch (IllegalAccessException e) {  
            throw new RuntimeException(e);  
        }  
    }
    public void onResume() {
		super.onResume();
		// Reports this page to StatService; paired with the StatService.onPause call in onPause.
		StatService.onResume(this);
		}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		}
}
