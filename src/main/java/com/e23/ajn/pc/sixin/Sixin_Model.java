/*
 * Read-only holder for one private message: every field is a string with a getter and no setter,
 * so all values, ids and the timestamp included, arrive and are compared as text.
 */
package com.e23.ajn.pc.sixin;

/**
 * 一条私信：发信人、收信人、内容、时间；readed 为 "0" 表示收信人未读。
 */
public class Sixin_Model {
	private String id, fromuid, fromuname, touid, touname, content, creat_at, readed;

	public String getId() {
		return id;
	}

	public String getFromuid() {
		return fromuid;
	}

	public String getFromuname() {
		return fromuname;
	}

	public String getTouid() {
		return touid;
	}

	public String getTouname() {
		return touname;
	}

	public String getContent() {
		return content;
	}

	public String getCreat_at() {
		return creat_at;
	}

	public String getReaded() {
		return readed;
	}
}
