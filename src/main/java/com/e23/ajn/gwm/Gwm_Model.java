/*
 * Plain data holder with four string fields and their getters and setters. The fields are
 * package-private, so code in the same package can also read and set them directly.
 */
package com.e23.ajn.gwm;

/**
 * One cell of the link grid: a picture, a title and the page it opens. Filled by Gson from the
 * keys of the same names.
 */
public class Gwm_Model {

	String title;
	String thumb;
	String url;
	String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
