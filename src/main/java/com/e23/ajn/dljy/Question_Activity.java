/*
 * Shows one chapter's questions as swipeable pages fetched over HTTP, and keeps two JSON lists per
 * channel in the "userinfo" preferences: favourite question ids and the last page viewed in each
 * chapter. onCreate reads the intent extras and stored lists, findviewbyid binds views and starts
 * the request, and the success callback's initvp builds one fragment per question, wires the
 * bottom buttons and page listener, and offers to resume. The shared pos field, updated by the
 * page listener, is what previous/next, answer and both favourite listeners act on. Each change to
 * either list is written back in full through Gson.
 */
package com.e23.ajn.dljy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class Question_Activity extends FragmentActivity {

	private ViewPager vp;
	private ArrayList<Fragment> FragmentList;
	private FinalHttp fh = new FinalHttp();
	private TextView backbtn, cname, pre, next, answer, progress, faverate;
	private RelativeLayout refreshing;
	private String channelid = "", channelname = "", chapterid = "",
			chaptername = "", faverids = "", chapposs = "";
    private SharedPreferences preferences;
    /**
     * Saved page index for this chapter, read in initvp; it stays 0 when the chapter has no entry,
     * which also suppresses the resume dialog.
     */
    private int oldpos=0;
	private List<Model_Question> qlist = new ArrayList<Model_Question>();
	private Model_Question qm = new Model_Question();
	/**
	 * Index of the page on screen; only onPageSelected changes it, and 0 matches the
	 * setCurrentItem(0) in initvp.
	 */
	private int pos = 0;
	private List<Model_Id> favlist = new ArrayList<Model_Id>();
	/**
	 * One entry per chapter of this channel, holding the last page index as a string.
	 */
	private List<Model_Pos> mplist = new ArrayList<Model_Pos>();
	private String favkey = "", chapkey = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		channelid = getIntent().getStringExtra("channelid");
	    preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	    // Keys carry the channel id, so each channel has separate lists, e.g. channel "5" uses
	    // "faverids5" and "chapposs5"; the "[]" defaults parse to empty lists.
	    favkey = "faverids" + channelid;
	    faverids = preferences.getString(favkey, "[]");
	    chapkey = "chapposs" + channelid;
	    chapposs = preferences.getString(chapkey, "[]");
	    favlist = JsonUtils_Dljy.parseJsonId(faverids);
		channelname = getIntent().getStringExtra("channelname");
		chapterid = getIntent().getStringExtra("chapterid");
		chaptername = getIntent().getStringExtra("chaptername");
		findviewbyid();
	}

	private void findviewbyid() {
		backbtn = (TextView) findViewById(R.id.topofq_btn);
		backbtn.setText(channelname);
		backbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Question_Activity.this.finish();
			}
		});
		cname = (TextView) findViewById(R.id.channelname);
		cname.setText(chaptername);
		refreshing = (RelativeLayout) findViewById(R.id.wait);
		vp = (ViewPager) findViewById(R.id.viewpager);
		pre = (TextView) findViewById(R.id.breakdowm);
		answer = (TextView) findViewById(R.id.answer);
		progress = (TextView) findViewById(R.id.progress);
		faverate = (TextView) findViewById(R.id.faverate);
		next = (TextView) findViewById(R.id.next);
		getdata();
	}

	/**
	 * The wait overlay is hidden on both outcomes; on failure initvp never runs, so no pages exist
	 * and the bottom buttons get no listeners.
	 */
	private void getdata() {
		String url = MyConstants.Config.appc
				+ "index.php?m=content&c=dljy&a=qlist&channelid=" + channelid
				+ "&chapterid=" + chapterid;
		fh.get(url, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                
                // The response body is parsed as the question list for this channel and chapter.
                initvp(t.toString());
                refreshing.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                refreshing.setVisibility(View.GONE);
                Toast.makeText(Question_Activity.this, getString(R.string.resterror), Toast.LENGTH_LONG).show();
            }
           
        });
	}

	private void initvp(String json) {
		// Restore the last viewed question of this chapter, or register the chapter at position 0
		Boolean b=false;
	    mplist = JsonUtils_Dljy.parseJsonCp(chapposs);
	    // The whole list is scanned, so if a chapter id appears twice the last entry's position
	    // wins.
	    for(int i=0;i<mplist.size();i++){
	    	if(mplist.get(i).getChapid().equals(chapterid)){
	           // Positions are stored as strings written by this class as pos+"", so they parse
	           // back to the page index.
	           oldpos=Integer.parseInt(mplist.get(i).getPos()); 
	           b=true;
	    	}
	    }
	    // A first visit adds the chapter at position "0", giving onPageSelected an entry to
	    // update.
	    if(!b){
	    	Model_Pos mp= new  Model_Pos();
	    	mp.setChapid(chapterid);
	    	mp.setPos("0");
	    	mplist.add(mp);
	    }
	    // The list is saved even when unchanged, so a new chapter entry persists before any page
	    // change.
	    Gson gson = new Gson();
		String s= gson.toJson(mplist);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(chapkey, s);
		editor.commit();
		qlist = JsonUtils_Dljy.parseJsonQuestion(json);
		FragmentList = new ArrayList<Fragment>();
		for (int i = 0; i < qlist.size(); i++) {
			qm = qlist.get(i);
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
			args.putString("act", "");
			// Type "1" builds F_Danxuan, "2" F_Duoxuan and any other value F_Panduan; the answer
			// button casts by the same codes, matching "3" for F_Panduan.
			if (qm.getQtype().equals("1")) {
				Fragment fragment = new F_Danxuan();
				fragment.setArguments(args);
				FragmentList.add(fragment);
			} else if (qm.getQtype().equals("2")) {
				Fragment fragment = new F_Duoxuan();
				fragment.setArguments(args);
				FragmentList.add(fragment);
			} else {
				Fragment fragment = new F_Panduan();
				fragment.setArguments(args);
				FragmentList.add(fragment);
			}
		}
		initbottom();
		vp.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
		// The page listener is attached after this call, so showing page 0 here does not go
		// through onPageSelected: page 0's favourite button is set here.
		vp.setCurrentItem(0);
		setListener();
		// showfaver indexes qlist at pos, so it only runs when at least one question exists.
		if (qlist.size() > 0) showfaver();
		// The dialog appears only for a stored page above 0; e.g. oldpos 4 asks about question 5.
		if(oldpos>0){
			showalert(oldpos);
		}
	}
	private void showalert(final int mypos){
		// Converts the 0-based index to the 1-based number shown to the user.
		int cp=mypos+1;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("")
				.setMessage("您上次答到了第" + cp + "题，是否继续？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Jumping fires onPageSelected, which saves the position, updates progress
						// and refreshes the favourite button.
						vp.setCurrentItem(mypos);
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alert.create().show();
	}
	private void initbottom() {
		pre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the first page the target stays at 0.
				int prepos = pos;
				if (pos > 0) {
					prepos = pos - 1;
				}
				vp.setCurrentItem(prepos);
			}
		});
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target is derived from pos, which onPageSelected keeps in step with the
				// pager.
				int nextpos = pos;
				if (pos < FragmentList.size()) {
					nextpos = pos + 1;
				}
				vp.setCurrentItem(nextpos);
			}
		});
		// Initial counter, e.g. 20 questions shows "1/20"; later values come from onPageSelected.
		progress.setText("1/" + FragmentList.size());
		answer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to reveal when the request returned no questions.
				if (qlist.size() == 0) return;
				// The casts rely on initvp having built the fragment class that matches each
				// question's type code.
				if (qlist.get(pos).getQtype().equals("1")) {
					((F_Danxuan) FragmentList.get(pos)).showcorrect();
				}
				if (qlist.get(pos).getQtype().equals("2")) {
					((F_Duoxuan) FragmentList.get(pos)).showcorrect();
				}
				if (qlist.get(pos).getQtype().equals("3")) {
					((F_Panduan) FragmentList.get(pos)).showcorrect();
				}
			}
		});
	}

	private void setListener() {
		vp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// pos is set first because the progress text, showfaver and the buttons all read
				// it.
				pos = position;
				// Records the current page in this chapter's entry and commits, so reopening the
				// chapter offers to resume; e.g. index 7 is stored as "7" and the dialog later
				// names question 8.
				for (int i=0;i<mplist.size();i++){
					if(mplist.get(i).getChapid().equals(chapterid)){
						mplist.get(i).setPos(pos+"");
					}
				}
			    Gson gson = new Gson();
				String s= gson.toJson(mplist);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(chapkey, s);
				editor.commit();
				progress.setText((pos + 1) + "/" + FragmentList.size());
				showfaver();
			}
		});
	}

	/** Sets the favourite button's look and listener for the current question. */
	private void showfaver() {
		// Compares the id of the question at pos with every saved favourite id; swapping the click
		// listener along with icon and text is how the single button toggles between adding and
		// removing.
		Boolean b = false;
		for (int i = 0; i < favlist.size(); i++) {
			if (qlist.get(pos).getId()
					.equals(favlist.get(i).getId())) {
				b = true;
			}
		}
		if (b) {
			Drawable drawable = getResources().getDrawable(
					R.drawable.cancelfaverate);
			// setCompoundDrawables draws using the drawable's own bounds, so they are set to its
			// intrinsic minimum size before placing it above the text.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			faverate.setCompoundDrawables(null, drawable, null, null);
			faverate.setText("取消收藏");
			faverate.setOnClickListener(cancellistener);
		} else {
			Drawable drawable = getResources().getDrawable(
					R.drawable.faverate);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			faverate.setCompoundDrawables(null, drawable, null, null);
			faverate.setText("收藏此题");
			faverate.setOnClickListener(faverlistener);
		}
	}

	/**
	 * Serves the fragments prebuilt in initvp, so the page count always follows FragmentList.
	 */
	class MyFragmentPagerAdapter extends FragmentPagerAdapter {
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

	/**
	 * Removes the current question's id from favlist, rewrites the stored JSON under favkey and
	 * puts the button back in its add state.
	 */
	private View.OnClickListener cancellistener = new View.OnClickListener() {
		public void onClick(View v) {

			for (int i = 0; i < favlist.size(); i++) {
				if (qlist.get(pos).getId().equals(favlist.get(i).getId())) {
				   favlist.remove(i);
				   Gson gson = new Gson();
				   String json= gson.toJson(favlist);
				   SharedPreferences.Editor editor = preferences.edit();
				   editor.putString(favkey, json);
				   editor.commit();
			       Drawable drawable = getResources().getDrawable(R.drawable.faverate);
			       drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		           faverate.setCompoundDrawables(null, drawable, null, null);
			       faverate.setText("收藏此题");
			       faverate.setOnClickListener(faverlistener);
				}
			}
		}
	};
	/**
	 * Appends the current question's id, saves the whole list under favkey, and switches the
	 * button to its remove state so a second tap undoes it.
	 */
	private View.OnClickListener faverlistener = new View.OnClickListener() {
		public void onClick(View v) {
		
			Model_Id mi= new Model_Id();
			mi.setId(qlist.get(pos).getId());
			favlist.add(mi);
			   Gson gson = new Gson();
			   String json= gson.toJson(favlist);
			   SharedPreferences.Editor editor = preferences.edit();
			   editor.putString(favkey, json);
			   editor.commit();
		       Drawable drawable = getResources().getDrawable(R.drawable.cancelfaverate);
		       drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	           faverate.setCompoundDrawables(null, drawable, null, null);
		       faverate.setText("取消收藏");
		       faverate.setOnClickListener(cancellistener);
		}
	};
}
