/*
 * Shows one channel's chapters as an expandable list loaded from the server, and opens question
 * screens from it. onCreate reads channelid and channelname from the launching intent, then
 * findviewbyid wires the views and the popup menu and finally calls getdata, which requests the
 * chapter list with FinalHttp. On success addtolistview parses the reply into mclist, builds the
 * adapter, expands every group and installs click handlers that index back into mclist. The
 * refreshing overlay is shown before the request and hidden on both success and failure.
 */
package com.e23.ajn.dljy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class Chapter_Activity extends Activity {
	private FinalHttp fh = new FinalHttp();
	private ExpandableListView ChapterList;
	private TextView backbtn;
	private MyexpandableListAdapter fladapter;
	/**
	 * Replaced wholesale by each parse in addtolistview; the child click handler reads it by group
	 * and child position, so it must be the same list the adapter was built from.
	 */
	private List<Model_Chapter> mclist = new ArrayList<Model_Chapter>();
	private String channelid = "";
	private String channelname = "";
	
	private ImageView menu;
	private TitlePopup titlePopup;
	
	private RelativeLayout refreshing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapter_leayout);
		// Both extras are forwarded to every screen this activity starts, and channelid is also
		// appended to the request URL in getdata.
		channelid = getIntent().getStringExtra("channelid");
		channelname = getIntent().getStringExtra("channelname");
		findviewbyid();
	}

	private void findviewbyid() {
		// The title view doubles as the back control: it shows the channel name and finishes the
		// activity when tapped.
		backbtn = (TextView) findViewById(R.id.categaryname);
		backbtn.setText(channelname);
		backbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		refreshing = (RelativeLayout) findViewById(R.id.refreshing);
		// Stays visible until one of getdata's callbacks hides it.
		refreshing.setVisibility(View.VISIBLE);
		
		ChapterList = (ExpandableListView) findViewById(R.id.list);
		menu = (ImageView) findViewById(R.id.menu);
		menu.setOnClickListener(menulistener);
		
		// Popup entries keep the order they are added in, so position 0 opens MyQuestion_Activity
		// with act "fav" and position 1 opens it with act "err".
		titlePopup = new TitlePopup(this, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titlePopup.addAction(new ActionItem(this, "收藏夹",
				R.drawable.mm_title_btn_friends));
		titlePopup.addAction(new ActionItem(this, "错题集",
				R.drawable.mm_title_btn_scan));
		titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {
			
			@Override
			public void onItemClick(ActionItem item, int position) {
				if (position==0) {
					Intent i = new Intent();
					i.setClass(Chapter_Activity.this, MyQuestion_Activity.class);
					i.putExtra("act", "fav");
					i.putExtra("channelid", channelid);
					i.putExtra("channelname", channelname);
					startActivity(i);
				}
				if (position==1) {
					Intent i = new Intent();
					i.setClass(Chapter_Activity.this, MyQuestion_Activity.class);
					i.putExtra("act", "err");
					i.putExtra("channelid", channelid);
					i.putExtra("channelname", channelname);
					startActivity(i);
				}
			}
		});
		// Started only after every view is assigned, because both callbacks touch refreshing and
		// the success path uses ChapterList.
		getdata();
		
	}

	private void getdata() {
		String url = MyConstants.Config.appc
				+ "index.php?m=content&c=dljy&a=chapterlist&channelid=" + channelid;
		fh.get(url, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				addtolistview(t.toString());
				refreshing.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				refreshing.setVisibility(View.GONE);
				Toast.makeText(Chapter_Activity.this, 
						getString(R.string.network_error), Toast.LENGTH_LONG).show();
			}
		});

	}
	
	private void addtolistview(String str) {
		mclist = JsonUtils_Dljy.parseJsonChapter(str);
		fladapter = new MyexpandableListAdapter(this, mclist);
		ChapterList.setAdapter(fladapter);
		ChapterList.setGroupIndicator(null);// 去除默认的展开箭头
		// Read before any group is expanded, when each group is one collapsed row, so this equals
		// the number of groups. For example, with 3 groups it is 3, and the rows added by
		// expanding do not move the loop bound.
		int groupCount = ChapterList.getCount();				
		for (int i = 0; i < groupCount; i++) {// 展开
			ChapterList.expandGroup(i);
		}
	
		ChapterList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// Returning false leaves the list's default expand and collapse on a group tap.
				return false;
			}
		});
	
		ChapterList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent();
				intent.setClass(Chapter_Activity.this, Question_Activity.class);
				intent.putExtra("channelid", channelid);
				intent.putExtra("channelname", channelname);
				// Chapter id and name come from the tapped child model and qtype from its group's
				// cname, both looked up in mclist by position.
				intent.putExtra("chapterid", mclist.get(groupPosition).getClist().get(childPosition).getId());
				intent.putExtra("chaptername", mclist.get(groupPosition).getClist().get(childPosition).getChapter());
				intent.putExtra("qtype", mclist.get(groupPosition).getCname());
				startActivity(intent);
				return false;
			}
		});
	}
	
	private View.OnClickListener menulistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup is anchored to the tapped menu view.
			titlePopup.show(v);
		}
	};
	

}
