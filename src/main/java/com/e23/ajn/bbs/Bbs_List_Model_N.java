/*
 * Plain data holder for one post entry. Its public string fields are filled by Gson in
 * JsonUtils_Bbs.parseJsonPostlist_N, which matches JSON keys to field names.
 */
package com.e23.ajn.bbs;

public class Bbs_List_Model_N {
	
	public String tid;
	public String author;
	public String authorid;
	public String subject;
	public String dateline;
	public String replies;
	public String message;
	public String attaches;
	/**
	 * This is the only field with a setter; the others are written directly or by Gson.
	 */
	public String zan;
			
	public String getZan() {
		return zan;
	}

	public void setZan(String zan) {
		this.zan = zan;
	}

	public String getSubject() {
		return subject;
	}
	
	public String getDateline() {
		return dateline;
	}

	public String getAuthor() {
		return author;
	}

	public String getAuthorid() {
		return authorid;
	}

	public String getReplies() {
		return replies;
	}

	public String getMessage() {
		return message;
	}
	
	public String getAttaches() {
		return attaches;
	}

	public String getTid() {
		return tid;
	}

}
