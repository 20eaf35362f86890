/*
 * Single-choice question page as a fragment: the question id, title, four option texts, correct
 * letter, act mode and channelid all arrive as arguments. Picking a radio button compares its
 * letter A to D with correct and shows a verdict. A wrong pick also reveals the correct answer and
 * adds the question id to the channel's stored error list; a right pick in "err" mode removes the
 * id from that list. The list is a Gson JSON array of Model_Id in the "userinfo" preferences, and
 * it is read again from storage before each change.
 */
package com.e23.ajn.dljy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.e23.ajn.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class F_Danxuan extends Fragment {

	private View rootView;

	private RadioGroup question;
	private RadioButton aa;
	private RadioButton ab;
	private RadioButton ac;
	private RadioButton ad;
	private TextView qtitle;
	private TextView result;
	private TextView ca;
	
	private String id;
	private String title;
	private String da;
	private String db;
	private String dc;
	private String dd;
	private String correct;
	private String act;
	
	private String errorids = "";
	private String channelid = "";
	private String errkey = "";
	
	private List<Model_Id> errlist = new ArrayList<Model_Id>();
	
	private SharedPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.question_danxuan, null);
		
		channelid = getArguments().getString("channelid");
		// One error list per channel, for example channelid "5" gives key "errorids5".
		errkey = "errorids" + channelid;
		
		preferences = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// With no stored value the default "[]" parses to an empty list.
		errorids = preferences.getString(errkey, "[]");
		errlist = JsonUtils_Dljy.parseJsonId(errorids);

		id = getArguments().getString("id");
		title = getArguments().getString("title");
		da = getArguments().getString("da");
		db = getArguments().getString("db");
		dc = getArguments().getString("dc");
		dd = getArguments().getString("dd");
		correct = getArguments().getString("correct");
		// Only the value "err" turns on removal after a right answer; act and correct are
		// dereferenced with equals, so the caller must supply both.
		act = getArguments().getString("act");
		
		findViewById();
		initdata();
		return rootView;
	}

	private void findViewById() {
		qtitle = (TextView) rootView.findViewById(R.id.qtitle);
		question = (RadioGroup) rootView.findViewById(R.id.question);
		aa = (RadioButton) rootView.findViewById(R.id.aa);
		ab = (RadioButton) rootView.findViewById(R.id.ab);
		ac = (RadioButton) rootView.findViewById(R.id.ac);
		ad = (RadioButton) rootView.findViewById(R.id.ad);
		result = (TextView) rootView.findViewById(R.id.result);
		ca = (TextView) rootView.findViewById(R.id.ca);
	}

	private void initdata() {
		qtitle.setText(title);
		aa.setText(da);
		ab.setText(db);
		ac.setText(dc);
		ad.setText(dd);
		// The answer text is set now but stays hidden until a wrong pick or a call to showcorrect.
		ca.setText("正确答案：" + correct);

		question.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each block maps one button to its letter; a checkedId that matches no button,
				// such as -1 when the group is cleared, triggers nothing.
				if (aa.getId() == checkedId) {
					if (correct.equals("A")) {
						result.setText("正确！");
						result.setVisibility(View.VISIBLE);
						if (act.equals("err")) {
							removeerr();
						}
					} else {
						result.setText("错误！");
						result.setVisibility(View.VISIBLE);
						ca.setVisibility(View.VISIBLE);
						// Runs on every wrong pick; joinerror's duplicate check keeps the id
						// stored at most once.
						joinerror();
					}
				}
				if (ab.getId() == checkedId) {
					if (correct.equals("B")) {
						result.setText("正确！");
						result.setVisibility(View.VISIBLE);
						if (act.equals("err")) {
							removeerr();
						}
					} else {
						result.setText("错误！");
						result.setVisibility(View.VISIBLE);
						ca.setVisibility(View.VISIBLE);
						joinerror();
					}
				}
				if (ac.getId() == checkedId) {
					if (correct.equals("C")) {
						result.setText("正确！");
						result.setVisibility(View.VISIBLE);
						if (act.equals("err")) {
							removeerr();
						}
					} else {
						result.setText("错误！");
						result.setVisibility(View.VISIBLE);
						ca.setVisibility(View.VISIBLE);
						joinerror();
					}
				}
				if (ad.getId() == checkedId) {
					if (correct.equals("D")) {
						result.setText("正确！");
						result.setVisibility(View.VISIBLE);
						if (act.equals("err")) {
							removeerr();
						}
					} else {
						result.setText("错误！");
						result.setVisibility(View.VISIBLE);
						ca.setVisibility(View.VISIBLE);
						joinerror();
					}
				}
			}
		});
	}
	
	
	
	/**
	 * Public so the host can reveal the answer without any attempt.
	 */
	public void showcorrect() {
		ca.setVisibility(View.VISIBLE);
	}
	
	private void joinerror() {
		// other pages may have written the list since this page was built: start from the stored one
		errlist = JsonUtils_Dljy.parseJsonId(preferences.getString(errkey, "[]"));
		Boolean b = false;		
		for(int i=0;i<errlist.size();i++) {
			if (errlist.get(i).getId().equals(id)) {
				b = true;
			}
		}
		// Writes only when the id is absent, so a second wrong pick on the same question changes
		// nothing in storage.
		if (b==false) {
			Model_Id mi = new Model_Id();
			mi.setId(id);
			errlist.add(mi);
			Gson gson = new Gson(); 
			String s = gson.toJson(errlist);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(errkey, s);
			// commit saves synchronously before returning.
			edit.commit();
		}
	}
	
	/**
	 * Reloads the stored list, drops the entry whose id equals this question's id and saves the
	 * shortened list under the same key.
	 */
	private void removeerr() {
		errlist = JsonUtils_Dljy.parseJsonId(preferences.getString(errkey, "[]"));
		for(int i=0;i<errlist.size();i++) {
			if (errlist.get(i).getId().equals(id)) {
				errlist.remove(i);
				Gson gson = new Gson(); 
				String s = gson.toJson(errlist);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString(errkey, s);
				edit.commit();
			}
		}
	}
}
