/*
 * Holds one page of a paper: its id, name, order and bm value, filled by Gson.
 */
package com.e23.ajn.szb;

public class Bm_Model {
	String paperid;
	String verName;
	String verOrder;
	String bm;
	public String getVerOrder() {
		return verOrder;
	}
	public String getVerName() {
		return verName;
	}
	public String getPaperid() {
		return paperid;
	}
	public String getBm() {
		return bm;
	}
	
}
