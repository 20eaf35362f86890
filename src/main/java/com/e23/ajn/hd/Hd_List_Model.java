/*
 * Plain holder for one entry parsed by JsonUtils_Hd.parseJsonHdList; Gson fills the public fields
 * by matching their names to keys in the JSON.
 */
package com.e23.ajn.hd;

public class Hd_List_Model {
	public String id;
	public String content;
	public String posterid;
	public String postername;
	public String plsum;
	public String ding;
	public String cai;
	public String videourl;
	public String inputtime;
	public String thumb;
	public String title;
	public String catid;
	public String hot;
	public String getId() {
		return id;
	}
	public String getContent() {
		return content;
	}
	public String getPosterid() {
		return posterid;
	}
	public String getPostername() {
		return postername;
	}
	public String getPlsum() {
		return plsum;
	}
	public String getDing() {
		return ding;
	}
	/**
	 * Only ding and cai have setters, so these two fields can be updated on an entry after parsing
	 * while the rest keep their parsed values.
	 */
	public void setDing(String ding) {
		this.ding = ding;
	}
	public String getCai() {
		return cai;
	}
	public void setCai(String cai) {
		this.cai = cai;
	}
	public String getVideourl() {
		return videourl;
	}
	public String getInputtime() {
		return inputtime;
	}
	public String getThumb() {
		return thumb;
	}
	public String getTitle() {
		return title;
	}
	public String getCatid() {
		return catid;
	}
	public String getHot() {
		return hot;
	}
	
}
