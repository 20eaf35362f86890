/*
 * Carries one comment's values as strings, unchanged from the server. The getter and setter pairs
 * only read and write the fields, and TujiPl's list rows take username, creat_at and content from
 * it.
 */
package com.e23.ajn.news;

/**
 * One comment on an article or gallery (commentid "content_<catid>-<newsid>-1"), as the comment
 * list sends it. Filled by Gson from the keys of the same names.
 */
public class News_Pl_Model {

	String id;
	String commentid;
	String userid;
	String username;
	String content;
	/**
	 * Shown as received; nothing here or in the list adapter reformats the time.
	 */
	String creat_at;
	/**
	 * Kept as a string; nothing shown reads it.
	 */
	String zan;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCommentid() {
		return commentid;
	}

	public void setCommentid(String commentid) {
		this.commentid = commentid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreat_at() {
		return creat_at;
	}

	public void setCreat_at(String creat_at) {
		this.creat_at = creat_at;
	}

	public String getZan() {
		return zan;
	}

	public void setZan(String zan) {
		this.zan = zan;
	}
}
