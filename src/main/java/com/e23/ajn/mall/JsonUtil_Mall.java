/*
 * Converts a JSON array of orders into an ArrayList of OrderBean with Gson. Any exception is
 * printed and swallowed, so the caller always gets a non-null list, which is empty when parsing
 * fails.
 */
package com.e23.ajn.mall;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JsonUtil_Mall {
	// 我的订单
		public static ArrayList<OrderBean> parseJsonOrderList(String jsonData) {
			Type listtype = new TypeToken<LinkedList<OrderBean>>() {
			}.getType();
			List<OrderBean> objlist = new ArrayList<OrderBean>();
			try {
				Gson gson = new Gson();
				// If Gson returns null here, the iterator call on the next line throws and lands
				// in the catch, leaving objlist empty.
				LinkedList<OrderBean> news = gson.fromJson(jsonData, listtype);
				for (Iterator<OrderBean> i = news.iterator(); i.hasNext();) {
					objlist.add(i.next());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (ArrayList<OrderBean>) objlist;
		}
}
