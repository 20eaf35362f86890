/*
 * Holds an image URL and its alt text through read-only getters.
 */
package com.e23.ajn.news;

public class Tuji_Model {

	String url, alt ;

	public String getUrl() {
		return url;
	}

	public String getAlt() {
		return alt;
	}
	
}
