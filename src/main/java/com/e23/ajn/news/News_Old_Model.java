/*
 * Describes one element of the array parsed by JsonUtils_News.parseJsonBackStrold. Thumb entries
 * hold only id, title and imgurl, and news rows hold id, title, processtime, thumb and
 * description.
 */
package com.e23.ajn.news;

import java.util.List;

public class News_Old_Model {

	public List<thumb> getThumb() {
		return thumb;
	}

	public List<news> getNews() {
		return news;
	}

	public List<thumb> thumb;
	public List<news> news;

	/**
	 * Gson binds by field name, so any JSON keys other than these three are ignored.
	 */
	public static class thumb {
		String id;
		String title;
		String imgurl;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getImgurl() {
			return imgurl;
		}

	}

	public static class news {
		String id;
		String title;
		String processtime;
		String thumb;
		String description;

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

	}
}
