/*
 * True/false question page as a fragment with two radio options, fed by arguments: question id,
 * title, two option texts, correct letter "A" or "B", act mode and channelid. Picking an option
 * compares its letter with correct and shows a verdict. A wrong pick reveals the answer and adds
 * the question id to the channel's error list; a right pick in "err" mode removes the id. The list
 * is a Gson JSON array of Model_Id in the "userinfo" preferences under "errorids" plus channelid,
 * read again before each change.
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

public class F_Panduan extends Fragment {

	private View rootView;

	private RadioGroup question;
	private RadioButton aa;
	private RadioButton ab;
	private TextView qtitle;
	private TextView result;
	private TextView ca;
	
	private String id;
	private String title;
	private String da;
	private String db;
	private String correct;
	private String act;
	
	private String errorids = "";
	private String channelid = "";
	private String errkey = "";

	private List<Model_Id> errlist = new ArrayList<Model_Id>();
	
	private SharedPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.question_panduan, null);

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
		correct = getArguments().getString("correct");
		// Only "err" enables removal after a right answer; act and correct must be present since
		// equals is called on them.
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
		result = (TextView) rootView.findViewById(R.id.result);
		ca = (TextView) rootView.findViewById(R.id.ca);
	}

	private void initdata() {
		qtitle.setText(title);
		aa.setText(da);
		ab.setText(db);
		// Set up front but hidden until a wrong pick or showcorrect.
		ca.setText("正确答案：" + correct);

		question.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Button aa stands for "A" and ab for "B"; a checkedId matching neither, such as
				// -1 when cleared, does nothing.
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
			}
		});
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
		// Writes only when the id is absent, so one question is stored once however often it is
		// missed.
		if (b==false) {
			Model_Id mi = new Model_Id();
			mi.setId(id);
			errlist.add(mi);
			Gson gson = new Gson(); 
			String s = gson.toJson(errlist);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(errkey, s);
			edit.commit();
		}
	}
	
	/**
	 * Public so the host can reveal the answer without any attempt.
	 */
	public void showcorrect() {
		ca.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reloads the stored list, removes the entry with this question's id and commits the remainder
	 * under the same key.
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
