/*
 * Holds one news list item as strings: id, category, title, thumbnail, link, type and a time, all
 * package-private and exposed through getters only.
 */
package com.e23.ajn.pc;

//title	thumb	url	atype
public class Cell_Model {
	String newsid;//news的列表id
	public String getNewsid() {
		return newsid;
	}
	String catid,catname,title,thumb,url,atype,wytime;
	public String getCatid() {
		return catid;
	}
	public String getCatname() {
		return catname;
	}
	public String getTitle() {
		return title;
	}
	public String getThumb() {
		return thumb;
	}
	public String getUrl() {
		return url;
	}
	public String getAtype() {
		return atype;
	}
	public String getWytime() {
		return wytime;
	}
	
}
