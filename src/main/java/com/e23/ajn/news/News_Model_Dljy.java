/*
 * Describes one element of the array parsed by JsonUtils_News.parseJsonBackStrDljy. It matches
 * News_Model without the gameimg list, and Gson binds its fields by name, leaving absent keys
 * null.
 */
package com.e23.ajn.news;

import java.util.List;

public class News_Model_Dljy {

	public List<thumb> getThumb() {
		return thumb;
	}
	public List<news> getNews() {
		return news;
	}
	public List<actimg> getActimg() {
		return actimg;
	}
	public List<thumb> thumb;
	public List<news> news;
	public List<actimg> actimg;
	/**
	 * Unlike News_Model's thumb, these entries carry imgurl and videourl instead of url and thumb,
	 * and they have no description, catid, norb or opentype.
	 */
	public static class thumb{
		String id;
		String title;
		String imgurl;
		String videourl;
		String wytime;
		String newsclass;
		public String getId() {
			return id;
		}
		public String getTitle() {
			return title;
		}
		public String getImgurl() {
			return imgurl;
		}
		public String getVideourl() {
			return videourl;
		}
		public String getWytime() {
			return wytime;
		}
		public String getNewsclass() {
			return newsclass;
		}
	}
	/**
	 * Compared with News_Model.news, these rows add videourl and writer and lack catid, atti,
	 * norb, opentype, postername and imgs.
	 */
	public static class news{
		String id;
		String title;
		String processtime;
		String thumb;
		String description;
		String url;
		String newstype;
		String videourl;
		String wytime;
		String newsclass;
		String writer;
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
		public String getVideourl() {
			return videourl;
		}
		public String getWytime() {
			return wytime;
		}
		public String getNewsclass() {
			return newsclass;
		}
		public String getWriter() {
			return writer;
		}
		
	}
	/**
	 * Same four fields as News_Model.actimg.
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
}
