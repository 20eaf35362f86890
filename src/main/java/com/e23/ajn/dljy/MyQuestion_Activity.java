/*
 * Shows a pager of saved questions for one channel, either the favorites or the wrong-answer set,
 * chosen by the act extra. onCreate reads that set's id list from the userinfo preferences, joins
 * the ids into a comma-separated string, and separately loads the favorites list. findviewbyid
 * binds the views and calls getdata, which posts the ids to the server. On success initvp parses
 * the questions, builds one fragment per question, and wires the bottom buttons and the page
 * listener. Every button listener is attached inside initvp, so pos, qlist and FragmentList are
 * filled before any of them can run.
 */
package com.e23.ajn.dljy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class MyQuestion_Activity extends FragmentActivity {
	private FinalHttp fh = new FinalHttp();

	private TextView backbtn,cname,pre,answer,progress;
	private TextView faverate,next;
	private String channelid="",channelname="",act="",chaptername="";
	private String faverids="",ids="",idstr="";
	private ViewPager vp;
	private ArrayList<Fragment> FragmentList;
	
	private RelativeLayout refreshing;
	
	private List<Model_Question> qlist = new ArrayList<Model_Question>();
	private Model_Question qm = new Model_Question();

	private int pos = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dljy_muti_question);
		channelid = getIntent().getStringExtra("channelid");
		channelname = getIntent().getStringExtra("channelname");
		act = getIntent().getStringExtra("act");
		
		// Keys are per channel: channelid "5" gives "faverids5" and "errorids5".
		favkey = "faverids"+channelid;
		errkey = "errorids"+channelid;
		
		preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		if(act.equals("fav")){
			chaptername = "收藏夹";
			ids = preferences.getString(favkey, "[]");
		}
		if(act.equals("err")){
			chaptername = "错题集";
			ids = preferences.getString(errkey, "[]");
		}
		// For any act other than fav or err, ids stays empty, so the parse returns an empty list
		// and idstr stays empty.
		idlist = JsonUtils_Dljy.parseJsonId(ids);
		// Joins the ids with commas and no trailing comma: [{"id":"3"},{"id":"8"}] becomes "3,8".
		for(int i=0;i<idlist.size();i++){
			idstr+=idlist.get(i).getId();
			if(i+1<idlist.size()){
				idstr+=",";
			}
		}
		// Favorites are parsed into their own list even when act is fav. favlist is edited by the
		// favorite button, while idlist only fixes which questions were requested.
		faverids = preferences.getString(favkey, "[]");
		favlist = JsonUtils_Dljy.parseJsonId(faverids);
		findviewbyid();
	}
	
	private void findviewbyid(){
		backbtn = (TextView) findViewById(R.id.tv_left);
		backbtn.setText(channelname);
		backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		cname = (TextView) findViewById(R.id.question_position);
		cname.setText(chaptername);
		
		refreshing = (RelativeLayout) findViewById(R.id.refreshing);
		
		vp = (ViewPager) findViewById(R.id.vp);
		pre = (TextView) findViewById(R.id.pre);
		answer = (TextView) findViewById(R.id.answer);
		progress = (TextView) findViewById(R.id.progress);
		faverate = (TextView) findViewById(R.id.faverate);
		next = (TextView) findViewById(R.id.next);
		
		getdata();
	}
	
	/**
	 * favkey and errkey are set in onCreate. favlist is the in-memory copy of the favorites that
	 * both favorite listeners edit and write back under favkey.
	 */
	private String favkey = "";
	private List<Model_Id> idlist = new ArrayList<Model_Id>();
	private List<Model_Id> favlist = new ArrayList<Model_Id>();
	private SharedPreferences preferences;
	private String errkey="";
	
	private void getdata(){
		// The channel id travels in the query string; the joined id list goes in the POST body
		// under ids.
		String url = MyConstants.Config.appc+"index.php?m=content&c=dljy&a=qlistbyids&channelid="+channelid;
		AjaxParams params = new AjaxParams();
		params.put("ids", idstr);
		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				initvp(t.toString());
				refreshing.setVisibility(View.GONE);
				super.onSuccess(t);
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				t.printStackTrace();
				// On failure initvp never runs, so the pager stays empty and the bottom buttons
				// keep no listeners.
				refreshing.setVisibility(View.GONE);
				Toast.makeText(MyQuestion_Activity.this, getString(R.string.net_error), Toast.LENGTH_LONG).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	private void initvp(String str){
		// An unparseable response yields an empty qlist and therefore zero pages.
		qlist = JsonUtils_Dljy.parseJsonQuestion(str);
		
		FragmentList = new ArrayList<Fragment>();

	    for(int i = 0; i < qlist.size(); i++){
	    	qm = qlist.get(i);
	    	// Option texts aa to ad go out under the keys da to dd, and ca goes out under correct.
	    	Bundle args = new Bundle();
	    	args.putString("id", qm.getId());
	    	args.putString("title", qm.getQtitle());
	    	args.putString("title", qm.getQtitle());
	    	args.putString("da", qm.getAa());
	    	args.putString("db", qm.getAb());
	    	args.putString("dc", qm.getAc());
	    	args.putString("dd", qm.getAd());
	    	args.putString("correct", qm.getCa());
	    	args.putString("channelid", channelid);
	    	args.putString("act", act);
	    	// qtype "1" picks F_Danxuan, "2" picks F_Duoxuan, and any other value picks F_Panduan.
	    	// FragmentList index i always matches qlist index i, which the answer and favorite
	    	// listeners rely on.
	    	if(qm.getQtype().equals("1")){
	    		Fragment fragment = new F_Danxuan();
	    		fragment.setArguments(args);
	    		FragmentList.add(fragment);
	    	}else if(qm.getQtype().equals("2")){
	    		Fragment fragment = new F_Duoxuan();
	    		fragment.setArguments(args);
	    		FragmentList.add(fragment);
	    	}else{
	    		Fragment fragment = new F_Panduan();
	    		fragment.setArguments(args);
	    		FragmentList.add(fragment);
	    	}
		}
	    
	    // initbottom runs after the list is filled because it reads FragmentList.size() for the
	    // progress text.
	    initbottom();
	    
		vp.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
		vp.setCurrentItem(0);
		
		setListener();
		
		//判断当前题是否被收藏
		Boolean b=false;
		// onPageSelected is not called for the initial page, so page 0's favorite state is set
		// here. The size checks keep an empty result from indexing qlist: with no question the
		// button gets no listener.
		for(int i=0;i<favlist.size();i++){
			if(qlist.size()>0 && qlist.get(0).getId().equals(favlist.get(i).getId())){
				b=true;
			}
		}
		if(b){
			Drawable unfaverate = getResources().getDrawable(R.drawable.favered);
			unfaverate.setBounds(0, 0, unfaverate.getMinimumWidth(), unfaverate.getMinimumHeight());
			faverate.setCompoundDrawables(null,unfaverate,null,null);
			faverate.setText("取消收藏");
			faverate.setOnClickListener(cancellistener);
		}else if(qlist.size()>0){
			Drawable faverate1 = getResources().getDrawable(R.drawable.favernormal);
			faverate1.setBounds(0, 0, faverate1.getMinimumWidth(), faverate1.getMinimumHeight());
			faverate.setCompoundDrawables(null,faverate1,null,null);
			faverate.setText("收藏此题");
			faverate.setOnClickListener(faverlistener);
		}
	}
	
	private void initbottom(){
		pre.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// On the first page the target stays 0; otherwise it moves back by one.
				int prepos = pos;
				if(pos>0){
					prepos = pos-1;
				}
				vp.setCurrentItem(prepos);
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With 5 questions and pos 4, nextpos becomes 5. ViewPager clamps that to the last
				// item, so on the last page the tap changes nothing.
				int nextpos = pos;
				if(pos<FragmentList.size()){
					nextpos = pos+1;
				}
				vp.setCurrentItem(nextpos);
			}
		});
		
		if(qlist.size()>0){
			// Shows 1/N, for example 1/12. With no questions the laid-out text is left unchanged.
			progress.setText("1/"+FragmentList.size());
		}
		
		answer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(qlist.size()==0) return;
				// Each cast matches the fragment class that initvp built for the same qtype. A
				// qtype other than 1, 2 or 3 built an F_Panduan but matches no branch here, so the
				// tap shows nothing.
				if(qlist.get(pos).getQtype().equals("1")){
    				((F_Danxuan)FragmentList.get(pos)).showcorrect();
    			}
    			if(qlist.get(pos).getQtype().equals("2")){
    				((F_Duoxuan)FragmentList.get(pos)).showcorrect();
    			}
    			if(qlist.get(pos).getQtype().equals("3")){
    				((F_Panduan)FragmentList.get(pos)).showcorrect();
    			}
			}
		});
	}
	
	private void setListener(){
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// pos is the shared index every button listener reads, so updating it here keeps
				// them on the visible question.
				MyQuestion_Activity.this.pos = position;
				// position is zero-based, so the first of 12 pages shows 1/12.
				progress.setText(position+1+"/"+FragmentList.size());
				
				//判断当前题是否被收藏
				Boolean b=false;
				// Re-checks the favorites for the newly selected question, then swaps the button's
				// icon, text and listener to the matching state.
				for(int i=0;i<favlist.size();i++){
					if(qlist.get(pos).getId().equals(favlist.get(i).getId())){
						b=true;
					}
				}
				if(b){
					Drawable unfaverate = getResources().getDrawable(R.drawable.favered);
					unfaverate.setBounds(0, 0, unfaverate.getMinimumWidth(), unfaverate.getMinimumHeight());
					faverate.setCompoundDrawables(null,unfaverate,null,null);
					faverate.setText("取消收藏");
					faverate.setOnClickListener(cancellistener);
				}else{
					Drawable faverate1 = getResources().getDrawable(R.drawable.favernormal);
					faverate1.setBounds(0, 0, faverate1.getMinimumWidth(), faverate1.getMinimumHeight());
					faverate.setCompoundDrawables(null,faverate1,null,null);
					faverate.setText("收藏此题");
					faverate.setOnClickListener(faverlistener);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	private OnClickListener cancellistener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Finds the current question's id in favlist, removes it, and writes the whole
			// remaining list back as JSON under favkey. It then switches the button to the
			// add-favorite state.
			for(int i=0;i<favlist.size();i++){
				if(qlist.get(pos).getId().equals(favlist.get(i).getId())){
					favlist.remove(i);
					Gson gson = new Gson();
					String s = gson.toJson(favlist);
					Editor edit = preferences.edit();
					edit.putString(favkey, s);
					// commit writes synchronously. The stored JSON is what parseJsonId reads the
					// next time onCreate runs.
					edit.commit();
					
					Drawable faverate1 = getResources().getDrawable(R.drawable.favernormal);
					faverate1.setBounds(0, 0, faverate1.getMinimumWidth(), faverate1.getMinimumHeight());
					faverate.setCompoundDrawables(null,faverate1,null,null);
					faverate.setText("收藏此题");
					faverate.setOnClickListener(faverlistener);
				}
			}
		}
	};
	
	private OnClickListener faverlistener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Appends the current question's id and persists the full list. For example,
			// [{"id":"3"}] becomes [{"id":"3"},{"id":"8"}] when the question with id 8 is
			// favorited.
			Model_Id mi = new Model_Id();
			mi.setId(qlist.get(pos).getId());
			favlist.add(mi);
			Gson gson = new Gson();
			String s = gson.toJson(favlist);
			Editor edit = preferences.edit();
			edit.putString(favkey, s);
			edit.commit();
			
			Drawable unfaverate = getResources().getDrawable(R.drawable.favered);
			unfaverate.setBounds(0, 0, unfaverate.getMinimumWidth(), unfaverate.getMinimumHeight());
			faverate.setCompoundDrawables(null,unfaverate,null,null);
			faverate.setText("取消收藏");
			faverate.setOnClickListener(cancellistener);
		}
	};
	
	/**
	 * Serves pages straight from FragmentList, so page i shows the fragment built for qlist entry
	 * i.
	 */
	class MyFragmentPagerAdapter extends FragmentPagerAdapter{

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return FragmentList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return FragmentList.get(position);
		}
		
	}
}
