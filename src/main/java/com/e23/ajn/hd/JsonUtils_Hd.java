/*
 * Parses JSON arrays into ArrayLists of Hd_List_Model or Hd_Pl_Model using Gson; both methods take
 * the same steps and differ only in element type.
 */
package com.e23.ajn.hd;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JsonUtils_Hd {

	public static ArrayList<Hd_List_Model> parseJsonHdList(String jsonData) {
		Type listtype = new TypeToken<LinkedList<Hd_List_Model>>() {
		}.getType();
		List<Hd_List_Model> objlist = new ArrayList<Hd_List_Model>();
		try {
			Gson gson = new Gson();
			LinkedList<Hd_List_Model> news = gson.fromJson(jsonData, listtype);
			Iterator<Hd_List_Model> i = news.iterator();
			while (i.hasNext()) {
				objlist.add(i.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (ArrayList<Hd_List_Model>) objlist;
	}
	
	
	
	
	
	public static ArrayList<Hd_Pl_Model> parseJsonHdPl(String jsonData) {
		Type listtype = new TypeToken<LinkedList<Hd_Pl_Model>>() {
		}.getType();
		List<Hd_Pl_Model> objlist = new ArrayList<Hd_Pl_Model>();
		try {
			Gson gson = new Gson();
			LinkedList<Hd_Pl_Model> news = gson.fromJson(jsonData, listtype);
			Iterator<Hd_Pl_Model> i = news.iterator();
			while (i.hasNext()) {
				objlist.add(i.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (ArrayList<Hd_Pl_Model>) objlist;
	}
	
	
}
