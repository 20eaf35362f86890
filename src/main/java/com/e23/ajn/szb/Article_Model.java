/*
 * Holds one article's title and page url, filled by Gson from field names.
 */
package com.e23.ajn.szb;

public class Article_Model {
	String title;
	String url;
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	
}
