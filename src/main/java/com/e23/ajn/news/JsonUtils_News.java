/*
 * Parses JSON arrays into typed lists with Gson. Each of the seven methods builds a TypeToken for
 * a LinkedList of its model, deserializes the input, copies the elements into an ArrayList and
 * returns it. Any exception is printed and swallowed, so callers get an empty list, never null, on
 * malformed or null input.
 */
package com.e23.ajn.news;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JsonUtils_News {

	public static ArrayList<News_Pl_Model> parseJsonPlStr(String jsonData) {
		// The anonymous TypeToken subclass keeps the generic element type, so Gson creates
		// News_Pl_Model objects rather than plain maps.
		Type listtype = new TypeToken<LinkedList<News_Pl_Model>>() {
		}.getType();
		List<News_Pl_Model> objlist = new ArrayList<News_Pl_Model>();
		try {
			Gson gson = new Gson();
			LinkedList<News_Pl_Model> news = gson.fromJson(jsonData, listtype);
			// Copying element by element turns Gson's LinkedList into the ArrayList that the
			// signature promises.
			for (Iterator<News_Pl_Model> i = news.iterator(); i.hasNext();) {
				objlist.add(i.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The cast succeeds because objlist is always created as an ArrayList.
		return (ArrayList<News_Pl_Model>) objlist;
	}

	/**
	 * Expects an array of page objects whose keys thumb, news, actimg and gameimg fill
	 * News_Model's lists; for [] it returns an empty list.
	 */
	public static ArrayList<News_Model> parseJsonBackStr(String jsonData) {
		Type listtype = new TypeToken<LinkedList<News_Model>>() {
		}.getType();
		List<News_Model> objlist = new ArrayList<News_Model>();
		try {
			Gson gson = new Gson();
			LinkedList<News_Model> news = gson.fromJson(jsonData, listtype);
			for (Iterator<News_Model> i = news.iterator(); i.hasNext();) {
				objlist.add(i.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (ArrayList<News_Model>) objlist;
	}
	
	/**
	 * Same parsing for News_Model_Dljy, whose elements have no gameimg list.
	 */
	public static ArrayList<News_Model_Dljy> parseJsonBackStrDljy(String jsonData) {
		Type listtype = new TypeToken<LinkedList<News_Model_Dljy>>() {
		}.getType();
		List<News_Model_Dljy> objlist = new ArrayList<News_Model_Dljy>();
		try {
			Gson gson = new Gson();
			LinkedList<News_Model_Dljy> news = gson.fromJson(jsonData, listtype);
			for (Iterator<News_Model_Dljy> i = news.iterator(); i.hasNext();) {
				objlist.add(i.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (ArrayList<News_Model_Dljy>) objlist;
	}

	/**
	 * Same parsing for News_Old_Model, which has only thumb and news lists.
	 */
	public static ArrayList<News_Old_Model> parseJsonBackStrold(String jsonData) {
		Type listtype = new TypeToken<LinkedList<News_Old_Model>>() {
		}.getType();
		List<News_Old_Model> objlist = new ArrayList<News_Old_Model>();
		try {
			Gson gson = new Gson();
			LinkedList<News_Old_Model> news = gson.fromJson(jsonData, listtype);
			for (Iterator<News_Old_Model> i = news.iterator(); i.hasNext();) {
				objlist.add(i.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (ArrayList<News_Old_Model>) objlist;
	}

	//解析APP评论或回复列表
	public static ArrayList<pc_news_pl_model> parseJsonPcNewsPl(String jsonData){
		// Elements are pc_news_pl_model objects; the catch-and-return-empty behaviour matches the
		// other methods.
		Type listtype = new TypeToken<LinkedList<pc_news_pl_model>>(){}.getType();
		List<pc_news_pl_model> objlist=new ArrayList<pc_news_pl_model>();
		try{
			Gson gson = new Gson();
			LinkedList<pc_news_pl_model> NewsImg = gson.fromJson(jsonData, listtype);
			for(Iterator<pc_news_pl_model> i=NewsImg.iterator();i.hasNext();){
				objlist.add(i.next());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return (ArrayList<pc_news_pl_model>) objlist;
	}
	
	//解析图集APP
	public static ArrayList<Tuji_Model> parseJsonTuji(String jsonData){
		// Elements are Tuji_Model objects, parsed the same way.
		Type listtype = new TypeToken<LinkedList<Tuji_Model>>(){}.getType();
		List<Tuji_Model> objlist=new ArrayList<Tuji_Model>();
		try{
			Gson gson = new Gson();
			LinkedList<Tuji_Model> news = gson.fromJson(jsonData, listtype);
			for(Iterator<Tuji_Model> i=news.iterator();i.hasNext();){
				objlist.add(i.next());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return (ArrayList<Tuji_Model>) objlist;
	}
	
	//解析搜索APP
		public static ArrayList<Search_Model> parseJsonSearch(String jsonData){
			// Elements are Search_Model objects, parsed the same way.
			Type listtype = new TypeToken<LinkedList<Search_Model>>(){}.getType();
			List<Search_Model> objlist=new ArrayList<Search_Model>();
			try{
				Gson gson = new Gson();
				LinkedList<Search_Model> news = gson.fromJson(jsonData, listtype);
				for(Iterator<Search_Model> i=news.iterator();i.hasNext();){
					objlist.add(i.next());
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return (ArrayList<Search_Model>) objlist;
		}
	
}
