/*
 * Fields are private with getters only, so Gson's reflection is their only writer.
 */
package com.e23.ajn.pc;

/**
 * 论坛短消息列表的一行：发信人、时间、主题。
 */
public class MyPm_model {
	private String msgfrom, datetime, subject;

	public String getMsgfrom() {
		return msgfrom;
	}

	public String getDatetime() {
		return datetime;
	}

	public String getSubject() {
		return subject;
	}
}
