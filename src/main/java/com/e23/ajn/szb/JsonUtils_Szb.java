/*
 * Turns a JSON array into page or article models with Gson, copying the parsed list into an
 * ArrayList.
 */
package com.e23.ajn.szb;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JsonUtils_Szb {

    /**
     * Gson fills the model's fields by matching JSON keys to field names. Any exception, including
     * the one raised by a null result from empty input, is caught and printed, so callers get an
     * empty list instead of an error. The cast holds because objlist is always an ArrayList.
     */
    public static ArrayList<Bm_Model> parseJsonBmStr(String jsonData) {
        Type listtype = new TypeToken<LinkedList<Bm_Model>>() {
        }.getType();
        List<Bm_Model> objlist = new ArrayList<Bm_Model>();
        try {
            Gson gson = new Gson();
            LinkedList<Bm_Model> news = gson.fromJson(jsonData,
                    listtype);
            Iterator<Bm_Model> i = news.iterator();
            while (i.hasNext()) {
                objlist.add(i.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (ArrayList<Bm_Model>) objlist;
    }
 
    /**
     * Works the same way as parseJsonBmStr but for articles; an unparsable response gives an empty
     * list and so an empty ListView.
     */
    public static ArrayList<Article_Model> parseJsonArticleStr(String jsonData) {
        Type listtype = new TypeToken<LinkedList<Article_Model>>() {
        }.getType();
        List<Article_Model> objlist = new ArrayList<Article_Model>();
        try {
            Gson gson = new Gson();
            LinkedList<Article_Model> news = gson.fromJson(jsonData,
                    listtype);
            Iterator<Article_Model> i = news.iterator();
            while (i.hasNext()) {
                objlist.add(i.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (ArrayList<Article_Model>) objlist;
    }
 
	
}
