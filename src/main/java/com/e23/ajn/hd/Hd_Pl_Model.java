/*
 * Holds one comment record as plain text and adds no behaviour: there are no setters and no
 * parsing, so numeric-looking values such as readed, replysum and zan stay strings for callers to
 * compare or convert.
 */
package com.e23.ajn.hd;

/**
 * 一条评论（评论我的）：Gson 按字段名读取，全部为字符串；readed 为 "0" 表示未读，commentid 形如 content_<catid>-<id>-1，newstype 为 news 或 bbs。
 */
public class Hd_Pl_Model {
	/**
	 * The fields are filled only by name, so each name, creat_at included, must match its JSON key
	 * exactly or the value stays null.
	 */
	private String id, readed, username, content, title, creat_at, replysum, zan, thumb, commentid, newstype;

	public String getId() {
		return id;
	}

	public String getReaded() {
		return readed;
	}

	public String getUsername() {
		return username;
	}

	public String getContent() {
		return content;
	}

	public String getTitle() {
		return title;
	}

	public String getCreat_at() {
		return creat_at;
	}

	public String getReplysum() {
		return replysum;
	}

	public String getZan() {
		return zan;
	}

	public String getThumb() {
		return thumb;
	}

	public String getCommentid() {
		return commentid;
	}

	public String getNewstype() {
		return newstype;
	}
}
