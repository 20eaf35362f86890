/*
 * Parses a JSON array into Sspdata_Model objects with Gson and copies them into an ArrayList. A
 * parse error, or a null result from Gson that fails at iterator(), is caught and printed, so the
 * caller gets an empty list rather than an exception.
 */
package com.e23.ajn.ssp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JsonUtils_Ssp {
	public static ArrayList<Sspdata_Model> parseJsonBackStr(String jsonData) {
		Type listtype = new TypeToken<LinkedList<Sspdata_Model>>() {
		}.getType();
		List<Sspdata_Model> objlist = new ArrayList<Sspdata_Model>();
		try {
			Gson gson = new Gson();
			LinkedList<Sspdata_Model> news = gson.fromJson(
					jsonData, listtype);
			Iterator<Sspdata_Model> i = news.iterator();

			while (i.hasNext()) {
				objlist.add(i.next());
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		// The cast holds because objlist is always created as an ArrayList.
		return (ArrayList<Sspdata_Model>) objlist;
	}
}
