/*
 * Holds one mention or reply entry as plain strings. The package-private fields are filled from
 * outside and read through getters; myhf alone also has a setter, so it is the only field that
 * code outside the package can change.
 */
package com.e23.ajn.pc;

public class Atme_Model {
	/**
	 * 
	 * [{"id":5,"commentid":6,"fromuid":2,"fromuname":"user1","content":"微博@校大人才","newstype":5,"newsid":20,"catid":14,
	 * "title":"据南开大学人事处消息，该学校7月5日举办")}, 
	 */
	String id,commentid,fromuid,fromuname,content,newstype,newsid,catid,title,read,thumb,creat_at,myhf;
	public String getId() {
		return id;
	}

	public String getCommentid() {
		return commentid;
	}

	public String getFromuid() {
		return fromuid;
	}

	public String getFromuname() {
		return fromuname;
	}

	public String getContent() {
		return content;
	}

	public String getNewstype() {
		return newstype;
	}

	public String getNewsid() {
		return newsid;
	}

	public String getCatid() {
		return catid;
	}

	public String getTitle() {
		return title;
	}

	public String getThumb() {
		return thumb;
	}

	public String getRead() {
		return read;
	}

	public String getCreat_at() {
		return creat_at;
	}

	public String getMyhf() {
		return myhf;
	}

	/**
	 * myhf is the only field with a public setter.
	 */
	public void setMyhf(String myhf) {
		this.myhf = myhf;
	}
}
