/*
 * Holds one chapter group, a cname plus its nested clist entries, each with an id and chapter
 * text, filled by Gson.
 */
package com.e23.ajn.dljy;

import java.util.List;

public class Model_Chapter {
	String cname;
	List<clist> clist;
	
	public String getCname(){
		return cname;
	}
	
	public List<clist> getClist(){
		return clist;
	}
	
	public static class clist{
		String id;
		String chapter;
		
		public String getId(){
			return id;
		}
		
		public String getChapter(){
			return chapter;
		}
	}
}
