/*
 * Describes one element of the array parsed by JsonUtils_News.parseJsonBackStr. Gson fills fields
 * by name, so each list field and each nested class field must match a JSON key exactly. A key
 * missing from the response leaves that field null. The nested classes type the four lists and
 * expose their string fields only through getters.
 */
package com.e23.ajn.news;

import java.util.List;

public class News_Model {
	
	public List<thumb> getThumb() {
		return thumb;
	}
	public List<news> getNews() {
		return news;
	}
	public List<actimg> getActimg() {
		return actimg;
	}
	public List<gameimg> getGameimg() {
		return gameimg;
	}
	/**
	 * The public fields and their getters hand out the same list; a getter never substitutes an
	 * empty list for null.
	 */
	public List<thumb> thumb;
	public List<news> news;
	public List<actimg> actimg;
	public List<gameimg> gameimg;
	
	/**
	 * Entry of the thumb list; its own thumb field is a string value, separate from the list of
	 * the same name.
	 */
	public static class thumb{
		String id;
		String title;
		String url;
		String wytime;
		String newsclass;
		String catid;
		String thumb;
		String description;
		String norb;
		String opentype;
		public String getId() {
			return id;
		}
		public String getTitle() {
			return title;
		}
		public String getUrl() {
			return url;
		}
		public String getWytime() {
			return wytime;
		}
		public String getNewsclass() {
			return newsclass;
		}
		public String getCatid() {
			return catid;
		}
		public String getThumb() {
			return thumb;
		}
		public String getDescription() {
			return description;
		}
		public String getNorb() {
			return norb;
		}
		public String getOpentype() {
			return opentype;
		}
	}
	/**
	 * Entry of the news list; imgs arrives as one string, not an array.
	 */
	public static class news{
		String id;
		String title;
		String processtime;
		String thumb;
		String description;
		String url;
		String newstype;
		String wytime;
		String newsclass;
		String atti;
		String catid;
		String norb;
		String opentype;
		String postername;
		String imgs;
		public String getId() {
			return id;
		}
		public String getTitle() {
			return title;
		}
		public String getProcesstime() {
			return processtime;
		}
		public String getThumb() {
			return thumb;
		}
		public String getDescription() {
			return description;
		}
		public String getUrl() {
			return url;
		}
		public String getNewstype() {
			return newstype;
		}
		public String getWytime() {
			return wytime;
		}
		public String getNewsclass() {
			return newsclass;
		}
		public String getAtti() {
			return atti;
		}
		public String getCatid() {
			return catid;
		}
		public String getNorb() {
			return norb;
		}
		public String getOpentype() {
			return opentype;
		}
		public String getPostername() {
			return postername;
		}
		public String getImgs() {
			return imgs;
		}
		
	}
	/**
	 * Entry of the actimg list: a title, an image URL, a link URL and a newstype.
	 */
	public static class actimg{
		String title;
		String imgurl;
		String url;
		String newstype;
		public String getTitle() {
			return title;
		}
		public String getImgurl() {
			return imgurl;
		}
		public String getUrl() {
			return url;
		}
		public String getNewstype() {
			return newstype;
		}
		
	}
	/**
	 * Entry of the gameimg list, which exists in this model but not in News_Model_Dljy.
	 */
	public static class gameimg{
		String title;
		String gameurl;
		String fximgurl;
		String game;
		String zhanji;
		String shiyitu;
		public String getGame() {
			return game;
		}
		public String getZhanji() {
			return zhanji;
		}
		public String getTitle() {
			return title;
		}
		public String getGameurl() {
			return gameurl;
		}
		public String getShiyitu() {
			return shiyitu;
		}
		public String getFximgurl() {
			return fximgurl;
		}
		
	}
}
