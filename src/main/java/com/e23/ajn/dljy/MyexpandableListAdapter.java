package com.e23.ajn.dljy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.e23.ajn.R;

import java.util.List;

/**
 * A channel's chapters for Chapter_Activity: one group per Model_Chapter (its cname), one child per
 * entry of its clist (its chapter name).
 */
public class MyexpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<Model_Chapter> chapterlist;

	public MyexpandableListAdapter(Context context, List<Model_Chapter> chapterlist) {
		this.context = context;
		this.chapterlist = chapterlist;
	}

	@Override
	public int getGroupCount() {
		return chapterlist.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return chapterlist.get(groupPosition).getClist().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return chapterlist.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return chapterlist.get(groupPosition).getClist().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.dljy_chapter_group, parent, false);
			holder = new GroupHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.group_name);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		holder.textView.setText(chapterlist.get(groupPosition).getCname());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.dljy_chapter_child, parent, false);
			holder = new ChildHolder();
			holder.textName = (TextView) convertView.findViewById(R.id.child_name);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		holder.textName.setText(chapterlist.get(groupPosition).getClist().get(childPosition).getChapter());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
