/*
 * Three parsers that turn a JSON array into an ArrayList of one model type each, all built the
 * same way. Gson first fills a LinkedList through a TypeToken, then each element is copied into
 * the returned list. Any exception is printed and swallowed, so callers get whatever was copied
 * before it, often an empty list, but never null.
 */
package com.e23.ajn.bbs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JsonUtils_Bbs {
	
	public static ArrayList<Forum_List_Model> parseJsonForumlist(String jsonData) {
	        
	        // The TypeToken subclass keeps the generic element type that erasure would drop, so
	        // Gson builds model objects instead of maps.
	        Type listtype = new TypeToken<LinkedList<Forum_List_Model>>() {}.getType();
	        
	        List<Forum_List_Model> objlist = new ArrayList<Forum_List_Model>();
	        
	        try {
		            Gson gson = new Gson();
					LinkedList<Forum_List_Model> news = gson.fromJson(jsonData, listtype);
					// If Gson returned null, as it does for empty input, this throws and the catch
					// leaves the list empty.
					for (Iterator<Forum_List_Model> iterator = news.iterator(); iterator.hasNext();) {
						Forum_List_Model listnews = iterator.next();
						objlist.add(listnews);
					}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        // The cast holds because objlist was created as an ArrayList.
	        return (ArrayList<Forum_List_Model>) objlist;
	}
	
	public static ArrayList<Post_List_Model> parseJsonPostlist(String jsonData) {
        
        Type listtype = new TypeToken<LinkedList<Post_List_Model>>() {}.getType();
        
        List<Post_List_Model> objlist = new ArrayList<Post_List_Model>();
        
        try {
	            Gson gson = new Gson();
				LinkedList<Post_List_Model> news = gson.fromJson(jsonData, listtype);
				for (Iterator<Post_List_Model> iterator = news.iterator(); iterator.hasNext();) {
					Post_List_Model listnews = iterator.next();
					objlist.add(listnews);
				}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (ArrayList<Post_List_Model>) objlist;
}
	
	public static ArrayList<Bbs_List_Model_N> parseJsonPostlist_N(String jsonData) {
        
        Type listtype = new TypeToken<LinkedList<Bbs_List_Model_N>>() {}.getType();
        
        List<Bbs_List_Model_N> objlist = new ArrayList<Bbs_List_Model_N>();
        
        try {
	            Gson gson = new Gson();
				LinkedList<Bbs_List_Model_N> news = gson.fromJson(jsonData, listtype);
				for (Iterator<Bbs_List_Model_N> iterator = news.iterator(); iterator.hasNext();) {
					Bbs_List_Model_N listnews = iterator.next();
					objlist.add(listnews);
				}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (ArrayList<Bbs_List_Model_N>) objlist;
	}
	
}
