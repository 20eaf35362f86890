/*
 * Shows a topic screen: it reads the topic name and category id from the launching intent, puts
 * the name in the header and hosts a News_List fragment in the ck container. The fragment gets
 * catid, cname, a model of "news" and qianglou "0" as arguments. The back image closes the
 * activity.
 */
package com.e23.ajn.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.e23.ajn.R;

public class ZhuanTi extends FragmentActivity {

	private ImageView backbtn;
	private TextView cname;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.news_zhuanti_content);
    	// getStringExtra returns null when an extra is absent, and the null then reaches both the
    	// header and the fragment arguments.
    	String catname = getIntent().getStringExtra("cname");
    	String catid = getIntent().getStringExtra("catid");
    	backbtn = (ImageView)findViewById(R.id.back_btn);
    	backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZhuanTi.this.finish();
			}
		});
    	cname = (TextView)findViewById(R.id.zhuanti_name);
    	cname.setText(catname);
    	Fragment newFragment = new News_List();
        Bundle args = new Bundle(); 
        args.putString("catid", catid); 
        args.putString("cname", catname); 
        args.putString("model", "news");
        args.putString("qianglou","0");
        newFragment.setArguments(args);   

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();            
        // Replaces the fragment that a recreated activity restores into ck, so one list is shown.
        transaction.replace(R.id.ck, newFragment);
        transaction.commit(); 
        // commit only schedules the transaction, so this hint is set before the fragment has been
        // attached.
        newFragment.setUserVisibleHint(true);
    }
}
