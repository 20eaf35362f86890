/*
 * Feeds a list of Forum_List_Model groups to an ExpandableListView, where each group's children
 * come from getFclist. Group rows show getFcname. Child rows show the child's name and a line
 * built from its description, forum count and thread count, joined by two string resources. Both
 * row types reuse recycled views by keeping a holder object in the view's tag, and positions serve
 * as ids.
 */
package com.e23.ajn.bbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.e23.ajn.R;

import java.util.List;

public class MyexpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * The caller's list is held by reference, so the counts and rows always reflect its current
	 * contents.
	 */
	private List<Forum_List_Model> flm;
	private LayoutInflater inflater;
	private Context context;
	public MyexpandableListAdapter(Context context, List<Forum_List_Model> flm) {
		this.inflater = LayoutInflater.from(context);
		this.flm = flm;
		this.context = context;
	}
	@Override
	public int getGroupCount() {
		// Each group's child count comes from its getFclist size, so a group with an empty child
		// list expands to nothing.
		return flm.size();
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		return flm.get(groupPosition).getFclist().size();
	}
	@Override
	public Object getGroup(int groupPosition) {
		return flm.get(groupPosition);
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return flm.get(groupPosition).getFclist().get(childPosition);
	}
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so child ids repeat across groups (each group's first child has
		// id 0) and shift when items are inserted.
		return groupPosition;
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}
    /**
     * 加载大组布局
     * @param groupPosition 具体位置
     * @param isExpanded 是否展开
     * @param convertView 视图布局
     * @param parent
     * returntype: View
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	GroupHolder groupHolder = null;
		if (convertView == null) {
			groupHolder = new GroupHolder();
			convertView=inflater.inflate(R.layout.listpage_groupvew, null);
			groupHolder.textView = (TextView) convertView.findViewById(R.id.listpageGroupName);
			// Size 15 set here is always overwritten by the setTextSize(20) below on every bind,
			// so group titles appear at 20.
			groupHolder.textView.setTextSize(15);
			convertView.setTag(groupHolder);
		}else {
			groupHolder = (GroupHolder) convertView.getTag();
		}
		groupHolder.textView.setText(flm.get(groupPosition).getFcname());
		groupHolder.textView.setTextSize(20);
		return convertView;
    }
	 /** 
     * 加载小组布局
     * @param groupPosition 大组所在位置
     * @param childPosition 小组所在位置
     * @param isLastChild 是否是最后小组
     * @param convertView 加载布局
     * @param parent
     * returntype: View
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	ChildHolder childHolder = null;
		if (convertView == null) {
			childHolder = new ChildHolder();
			convertView = inflater.inflate(R.layout.listpage_childvew, null);
			childHolder.textName = (TextView) convertView.findViewById(R.id.listpageChildName);
			childHolder.textDesc = (TextView) convertView.findViewById(R.id.listpageChildDesc);
			childHolder.imageView=(ImageView) convertView.findViewById(R.id.listpage_image);
			convertView.setTag(childHolder);
		} else {
			childHolder = (ChildHolder) convertView.getTag();
		}
		childHolder.textName.setText(flm.get(groupPosition).getFclist().get(childPosition).getFname());
		// Builds description + havesubforum + forum count + subforumschuom + thread count, with no
		// separators other than those inside the two resources.
		String desc=flm.get(groupPosition).getFclist().get(childPosition).getDescription()+
				context.getString(R.string.havesubforum)+flm.get(groupPosition).getFclist().get(childPosition).getForumsum()+
				context.getString(R.string.subforumschuom)+flm.get(groupPosition).getFclist().get(childPosition).getThreadsum();
		childHolder.textDesc.setText(desc);
        return convertView;
    }
    
    
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so child click listeners on the list are delivered.
        return true;
    }
    
}
