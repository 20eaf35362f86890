/*
 * Holds one channel entry, its id and channel text, filled by Gson.
 */
package com.e23.ajn.dljy;

public class Model_Channel {
	String id;
	String channel;
	
	public String getId(){
		return id;
	}
	
	public String getChannel(){
		return channel;
	}
}
