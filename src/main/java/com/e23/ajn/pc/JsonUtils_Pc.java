/*
 * Each public parser hands parse a TypeToken type for its model list. parse does the Gson
 * conversion and copies the result into a new ArrayList.
 */
package com.e23.ajn.pc;

import com.e23.ajn.pc.sixin.Sixin_Model;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心的列表解析：Gson 把 JSON 数组读成模型列表，出错或为空时返回空列表，从不返回 null。
 */
public class JsonUtils_Pc {

	/**
	 * Any exception, malformed JSON included, is printed and yields an empty list. A null result
	 * from Gson, as for empty input, adds nothing.
	 */
	private static <T> ArrayList<T> parse(String jsonData, Type listtype) {
		ArrayList<T> objlist = new ArrayList<T>();
		try {
			Gson gson = new Gson();
			List<T> list = gson.fromJson(jsonData, listtype);
			if (list != null) {
				objlist.addAll(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objlist;
	}

	// 论坛短消息
	public static ArrayList<MyPm_model> parseJsonMyPmlist(String jsonData) {
		return parse(jsonData, new TypeToken<List<MyPm_model>>() {
		}.getType());
	}

	// 我的收藏
	public static ArrayList<Cell_Model> parseJsonCelllist(String jsonData) {
		return parse(jsonData, new TypeToken<List<Cell_Model>>() {
		}.getType());
	}

	// 私信
	public static ArrayList<Sixin_Model> parseJsonSixinlist(String jsonData) {
		return parse(jsonData, new TypeToken<List<Sixin_Model>>() {
		}.getType());
	}
}
