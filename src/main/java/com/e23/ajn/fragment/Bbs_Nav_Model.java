/*
 * Plain data holder with three public string fields, each also readable through a getter.
 */
package com.e23.ajn.fragment;

public class Bbs_Nav_Model {
	public String type ;
	public String cname;
	public String url;
	 
	public String getType() {
		return type;
	}
	public String getCname() {
		return cname;
	}
	public String getUrl() {
		return url;
	}
	
}
