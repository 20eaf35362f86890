/*
 * Turns a JSON array string into an ArrayList of one of five model types, using Gson. Each method
 * follows the same steps: it builds a TypeToken for a LinkedList of the element type, deserializes
 * into that list, copies each element into a new ArrayList, and returns it. Any exception is
 * printed and swallowed. This covers malformed JSON and null or empty input, whose parse yields
 * null. In every failure case nothing has been copied yet, so callers get an empty list instead of
 * an exception.
 */
package com.e23.ajn.dljy;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JsonUtils_Dljy {
	
	public static ArrayList<Model_Channel> parseJsonChannel(String jsonData){
		// The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
		// builds Model_Channel objects rather than generic maps.
		Type listtype = new TypeToken<LinkedList<Model_Channel>>(){}.getType();
		List<Model_Channel> objlist = new ArrayList<Model_Channel>();
		
		try{
			Gson gson = new Gson();
			LinkedList<Model_Channel> news = gson.fromJson(jsonData, listtype);
			
			// If jsonData is null or empty, fromJson returns null and this call throws a
			// NullPointerException; the catch below turns that into an empty result.
			Iterator<Model_Channel> i = news.iterator();
			while(i.hasNext()){
				objlist.add(i.next());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// The cast always succeeds because objlist was created as an ArrayList.
		return (ArrayList<Model_Channel>) objlist;
	}
	
	public static ArrayList<Model_Chapter> parseJsonChapter(String jsonData){
		Type listtype = new TypeToken<LinkedList<Model_Chapter>>(){}.getType();
		List<Model_Chapter> objlist = new ArrayList<Model_Chapter>();
		
		try{
			Gson gson = new Gson();
			LinkedList<Model_Chapter> news = gson.fromJson(jsonData, listtype);
			
			Iterator<Model_Chapter> i = news.iterator();
			while(i.hasNext()){
				objlist.add(i.next());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return (ArrayList<Model_Chapter>) objlist;
	}
	
	public static ArrayList<Model_Question> parseJsonQuestion(String jsonData){
		Type listtype = new TypeToken<LinkedList<Model_Question>>(){}.getType();
		List<Model_Question> objlist = new ArrayList<Model_Question>();
		
		try{
			Gson gson = new Gson();
			LinkedList<Model_Question> news = gson.fromJson(jsonData, listtype);
			
			Iterator<Model_Question> i = news.iterator();
			while(i.hasNext()){
				objlist.add(i.next());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return (ArrayList<Model_Question>) objlist;
	}
	
	/**
	 * Reads the id arrays the question activity stores in preferences, for example
	 * [{"id":"3"},{"id":"8"}] gives two Model_Id objects with ids 3 and 8.
	 */
	public static ArrayList<Model_Id> parseJsonId(String jsonData){
		Type listtype = new TypeToken<LinkedList<Model_Id>>(){}.getType();
		List<Model_Id> objlist = new ArrayList<Model_Id>();
		
		try{
			Gson gson = new Gson();
			LinkedList<Model_Id> news = gson.fromJson(jsonData, listtype);
			
			Iterator<Model_Id> i = news.iterator();
			while(i.hasNext()){
				objlist.add(i.next());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return (ArrayList<Model_Id>) objlist;
	}
	
	/**
	 * Deserializes Model_Pos elements holding chapid and pos, with the same failure handling as
	 * the other parsers.
	 */
	public static ArrayList<Model_Pos> parseJsonCp(String jsonData){
		Type listtype = new TypeToken<LinkedList<Model_Pos>>(){}.getType();
		List<Model_Pos> objlist = new ArrayList<Model_Pos>();
		
		try{
			Gson gson = new Gson();
			LinkedList<Model_Pos> news = gson.fromJson(jsonData, listtype);
			
			Iterator<Model_Pos> i = news.iterator();
			while(i.hasNext()){
				objlist.add(i.next());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return (ArrayList<Model_Pos>) objlist;
	}
}
