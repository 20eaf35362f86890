/*
 * Holds one id; lists of these are stored as JSON in preferences.
 */
package com.e23.ajn.dljy;

public class Model_Id {

	String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
