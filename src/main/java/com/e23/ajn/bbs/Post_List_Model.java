/*
 * Holds one post-list row's subject, last post, author, reply count and tid as strings, readable
 * directly or through getters.
 */
package com.e23.ajn.bbs;

public class Post_List_Model {
		public String subject;
		public String lastpost;
		public String author;
		public String replies;
		public String tid;
		public String getSubject() {
			return subject;
		}
		public String getLastpost() {
			return lastpost;
		}
		public String getAuthor() {
			return author;
		}
		public String getReplies() {
			return replies;
		}
		public String getTid() {
			return tid;
		}
}
