/*
 * Pairs a chapid with a pos string, set either by Gson or through the setters.
 */
package com.e23.ajn.dljy;

public class Model_Pos {

	String chapid;

	public String getChapid() {
		return chapid;
	}

	public void setChapid(String chapid) {
		this.chapid = chapid;
	}

	String pos;

	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}
}
