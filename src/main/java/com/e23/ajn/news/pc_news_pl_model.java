/*
 * Holds values only through reflection: it has getters and no setters, so Gson's field filling is
 * the only way the fields get set.
 */
package com.e23.ajn.news;

/**
 * One row of the app's comment or reply list (JsonUtils_News.parseJsonPcNewsPl), which nothing
 * reads yet. Filled by Gson from the keys of the same names.
 */
public class pc_news_pl_model {

	String id;
	String commentid;
	String username;
	String content;
	String creat_at;

	public String getId() {
		return id;
	}

	public String getCommentid() {
		return commentid;
	}

	public String getUsername() {
		return username;
	}

	public String getContent() {
		return content;
	}

	public String getCreat_at() {
		return creat_at;
	}
}
