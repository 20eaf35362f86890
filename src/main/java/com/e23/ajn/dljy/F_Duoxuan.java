/*
 * Multiple-choice question page as a fragment, fed entirely by arguments: question id, title, four
 * option texts, correct answer string, act mode and channelid. Each checkbox keeps its letter in
 * one of a, b, c, d while it is checked, and the confirm image joins them in fixed order and
 * compares the result with correct. A wrong answer reveals the correct one and adds the question
 * id to the channel's error list; a right answer in "err" mode removes it. The list is a Gson JSON
 * array of Model_Id in the "userinfo" preferences, keyed "errorids" plus channelid, and it is read
 * again before each change.
 */
package com.e23.ajn.dljy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.e23.ajn.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class F_Duoxuan extends Fragment {

	private View rootView;

	private CheckBox aa;
	private CheckBox ab;
	private CheckBox ac;
	private CheckBox ad;
	private TextView qtitle;
	private TextView result;
	private TextView ca;
	private ImageView confim;
	
	private String id;
	private String title;
	private String da;
	private String db;
	private String dc;
	private String dd;
	private String correct;
	private String act;
	
	
	private String errorids = "";
	/**
	 * Each of a to d holds its letter while the matching box is checked and "" otherwise; the
	 * confirm handler joins them.
	 */
	private String a = "";
	private String b = "";
	private String c = "";
	private String d = "";
	private String channelid = "";
	private String errkey = "";
	
	private List<Model_Id> errlist = new ArrayList<Model_Id>();
	
	private SharedPreferences preferences;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.question_duoxuan, null);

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
		// Only "err" enables removal after a right answer; act and correct must be supplied
		// because equals is called on them.
		act = getArguments().getString("act");

		findViewById();
		initdata();
		return rootView;
	}

	private void findViewById() {
		qtitle = (TextView) rootView.findViewById(R.id.qtitle);
		aa = (CheckBox) rootView.findViewById(R.id.aa);
		ab = (CheckBox) rootView.findViewById(R.id.ab);
		ac = (CheckBox) rootView.findViewById(R.id.ac);
		ad = (CheckBox) rootView.findViewById(R.id.ad);
		result = (TextView) rootView.findViewById(R.id.result);
		ca = (TextView) rootView.findViewById(R.id.ca);
		confim = (ImageView) rootView.findViewById(R.id.confim);
	}

	private void initdata() {
		qtitle.setText(title);
		aa.setText(da);
		ab.setText(db);
		ac.setText(dc);
		ad.setText(dd);
		// Set up front but hidden until a wrong answer or showcorrect.
		ca.setText("正确答案：" + correct);
		aa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					a = "A";
				} else {
					a = "";
				}
			}
		});
		ab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					b = "B";
				} else {
					b = "";
				}
			}
		});
		ac.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					c = "C";
				} else {
					c = "";
				}
			}
		});
		ad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					d = "D";
				} else {
					d = "";
				}
			}
		});
		confim.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Letters always join in A, B, C, D order whatever the click order, so checking D
				// then A gives "AD"; correct must list its letters in that order to match. With
				// nothing checked, s is "".
				String s = a + b + c + d;
				if (s.equals(correct)) {
					result.setText("正确！");
					result.setVisibility(View.VISIBLE);
					if (act.equals("err")) {
						removeerr();
					}
				} else {
					result.setText("错误！");
					result.setVisibility(View.VISIBLE);
					ca.setVisibility(View.VISIBLE);
					// Called on every wrong confirm; the duplicate check in joinerror keeps one
					// entry per id.
					joinerror();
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
		// Writes only when the id is not yet stored, so repeated wrong answers leave storage
		// unchanged.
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
	 * result under the same key.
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
