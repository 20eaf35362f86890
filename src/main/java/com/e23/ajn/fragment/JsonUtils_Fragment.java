/*
 * Turns JSON arrays into lists of News_Cate_Model or Bbs_Nav_Model by having Gson parse into a
 * LinkedList, then copying each item into an ArrayList. Any exception, including one from a null
 * Gson result, is printed and caught, so callers always get a list, empty when parsing fails,
 * never null.
 */
package com.e23.ajn.fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JsonUtils_Fragment {
	public static ArrayList<News_Cate_Model> parseJsonNewsCate(String jsonData){
		 Type listtype = new TypeToken<LinkedList<News_Cate_Model>>(){}.getType();
		  List<News_Cate_Model> objlist = new ArrayList<News_Cate_Model>();
		 
	        try {
	          Gson gson = new Gson();
	          LinkedList<News_Cate_Model> news = gson.fromJson(jsonData, listtype);
	          Iterator<News_Cate_Model> i = news.iterator();
	          while (i.hasNext()) {
	        	  objlist.add(i.next());
	            }
	        } catch (Exception e) {
	          e.printStackTrace();
	        }

	      // The cast holds because objlist was created as an ArrayList.
	      return (ArrayList<News_Cate_Model>) objlist;
	}
	
	public static ArrayList<Bbs_Nav_Model> parseJsonBbsNav(String jsonData){
		 Type listtype = new TypeToken<LinkedList<Bbs_Nav_Model>>(){}.getType();
		  List<Bbs_Nav_Model> objlist = new ArrayList<Bbs_Nav_Model>();
		 
	        try {
	          Gson gson = new Gson();
	          LinkedList<Bbs_Nav_Model> news = gson.fromJson(jsonData, listtype);
	          Iterator<Bbs_Nav_Model> i = news.iterator();
	          while (i.hasNext()) {
	        	  objlist.add(i.next());
	            }
	        } catch (Exception e) {
	          e.printStackTrace();
	        }

	      return (ArrayList<Bbs_Nav_Model>) objlist;
	}
}
