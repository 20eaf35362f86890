/*
 * Model for one forum category as parsed by Gson in parseJsonForumlist: a category name plus a
 * nested list of forum entries, each field named after its JSON key.
 */
package com.e23.ajn.bbs;

import java.util.List;

public class Forum_List_Model {
	//嵌套对象时, 需在相对外层对象添加[]引用数组
	public String fcname;//版块父级分类名称
	public List<fclist> fclist;
	
	public String getFcname() {
		return fcname;
	}

	public List<fclist> getFclist() {
		return fclist;
	}

	/**
	 * The class is static so Gson can build it without an outer instance.
	 */
	public static class fclist{
		public String fname;//版块名称
		public String fid;//fid
		public String description;//版块描述
		public String forumsum;//子版块数,为0说明没有子版块
		public String threadsum;//版块主题数
		
		public String getFname() {
			return fname;
		}
		
		public String getFid() {
			return fid;
		}

		public String getDescription() {
			return description;
		}

		public String getForumsum() {
			return forumsum;
		}
		
		public String getThreadsum() {
			return threadsum;
		}
	}
	
}
