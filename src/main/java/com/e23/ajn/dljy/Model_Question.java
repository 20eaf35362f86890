/*
 * Holds one question as parsed by Gson: id, qtype, title, four option texts aa to ad, and ca. The
 * question activity passes ca on as the correct answer and uses qtype to pick the fragment kind.
 */
package com.e23.ajn.dljy;

public class Model_Question {
	String id;
	String qtype;
	String qtitle;
	String ca;
	String aa;
	String ab;
	String ac;
	String ad;
	
	public String getId(){
		return id;
	}
	
	public String getQtype() {
		return qtype;
	}

	public String getQtitle() {
		return qtitle;
	}
	
	public String getAa(){
		return aa;
	}
	
	public String getAb(){
		return ab;
	}
	
	public String getAc(){
		return ac;
	}
	
	public String getAd(){
		return ad;
	}
	
	public String getCa(){
		return ca;
	}
}
