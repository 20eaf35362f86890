/*
 * Holds one search result's id, category id, title, thumbnail, category name and time; the fields
 * have getters only and are package-private.
 */
package com.e23.ajn.news;

public class Search_Model {

	String id;
	String catid;
	String title;
	String thumb;
	String catname;
	String wytime;
	public String getId() {
		return id;
	}

	public String getCatid() {
		return catid;
	}

	public String getTitle() {
		return title;
	}
	
	public String getThumb() {
		return thumb;
	}
	public String getCatname() {
		return catname;
	}
	public String getWytime() {
		return wytime;
	}
}
