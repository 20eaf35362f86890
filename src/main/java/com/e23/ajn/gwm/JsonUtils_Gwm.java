/*
 * Turns a JSON array of objects into an ArrayList of Gwm_Model using Gson, copying the parsed
 * LinkedList element by element.
 */
package com.e23.ajn.gwm;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JsonUtils_Gwm {

	public static ArrayList<Gwm_Model> parseJsonGwmStr(String jsonData) {
		Type listtype = new TypeToken<LinkedList<Gwm_Model>>() {}.getType();
		List<Gwm_Model> objlist = new ArrayList<Gwm_Model>();
		try {
			Gson gson = new Gson();
			LinkedList<Gwm_Model> news = gson.fromJson(jsonData, listtype);
			Iterator<Gwm_Model> i = news.iterator();
			while (i.hasNext()) {
				objlist.add(i.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (ArrayList<Gwm_Model>) objlist;
	}
}
