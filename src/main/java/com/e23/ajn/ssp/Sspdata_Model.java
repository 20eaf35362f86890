/*
 * Holds one post as strings read by getters. Only ding and cai have setters, so after a vote a
 * caller can update them in place, keeping them as decimal text, so that "12" becomes "13".
 */
package com.e23.ajn.ssp;

/**
 * Gson model for one 随手拍 post. Fields carry the JSON key names. id is the post's forum thread
 * URL (it is opened in Bbs_Content_Activity); newsid is the id the ding/cai votes are sent with;
 * ding and cai are decimal counts.
 */
public class Sspdata_Model {
	private String id;
	private String title;
	private String imgurl;
	private String ding;
	private String cai;
	private String newsid;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImgurl() {
		return imgurl;
	}

	public String getDing() {
		return ding;
	}

	public void setDing(String ding) {
		this.ding = ding;
	}

	public String getCai() {
		return cai;
	}

	public void setCai(String cai) {
		this.cai = cai;
	}

	public String getNewsid() {
		return newsid;
	}
}
