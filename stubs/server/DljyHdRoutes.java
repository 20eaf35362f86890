// DljyHdRoutes: routes of the dljy/hd/ssp/square area for PortalServer, a stand-in replacement of the
// portal's servers for running and testing the app here. Answers from the store (seed:
// data/dljy_hd.json):
// - question bank (app host, index.php?m=content&c=dljy): channellist (GBK), chapterlist, qlist,
//   qlistbyids (UTF-8); tables dljy_channel, dljy_chapter, dljy_question.
// - user posts (app host): the lists (c=index&a=lists with jinghua; GBK, 10 a page, newest first,
//   lastid = older than that id), votes (c=appcontent&a=dingcai on posts of hd_post), and c=hd: show,
//   pllist, addpl, fatie (GBK); the posters' avatars (userheadshow.php) and uploaded pictures
//   (/uploadfile/hd/); tables hd_post, hd_comment.
// - snapshots (cms host): the list of catid 11543 (m=content&a=lists, GBK, 10 a page, newest first),
//   votes (app_dingcai.php), publishing (c=ssp&a=publish, photos pic1..picN) and its pictures
//   (/uploadfile/ssp/); table ssp_post. Each snapshot is also forum thread 80000+newsid (bbs_threads,
//   bbs_posts), which its list row's id links to.
// - the square (portal.example): its page, whose links call the app's "demo" object, and the pages
//   those open (/square/item?id=); table square_item.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers PortalServer handlers for the question bank, user posts with their comments and votes,
 * photo snapshots, and the square pages, all reading and writing Store tables and files. Several
 * handlers share one host and path and tell their requests apart by the m, c and a parameters,
 * returning false when a request is not theirs. The vote handler also declines ids that are not in
 * hd_post. Publishing a snapshot takes the next newsid after the highest existing one while
 * holding the store's lock, and saves photos pic1..picsum as files. It also inserts a forum thread
 * with tid 80000+newsid and that thread's first post, so the forum's thread page shows the
 * snapshot. Counters such as ding, cai and plsum are kept as strings and raised while holding the
 * store lock.
 */
public final class DljyHdRoutes {

	static final String APP = "app.portal.example";
	static final String CMS = "cms.portal.example";
	static final String SQUARE = "portal.example";
	static final String SSP_CATID = "11543";
	static final int PAGE = 10;

	private DljyHdRoutes() {
	}

	public static void register(PortalServer s) {
		Store st = s.store;

		// ---- question bank ----
		s.on(APP, "/index.php", req -> {
			if (!"content".equals(req.p("m")) || !"dljy".equals(req.p("c"))) {
				return false;
			}
			String a = req.p("a", "");
			String channelid = req.p("channelid", "");
			if (a.equals("channellist")) {
				List<Map<String, Object>> out = new ArrayList<>();
				for (Map<String, Object> c : rows(st, "dljy_channel")) {
					out.add(pick(c, "id", "channel"));
				}
				return req.json(out, "GBK");
			}
			if (a.equals("chapterlist")) {
				// groups in first-seen order, each with its chapters
				Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
				for (Map<String, Object> c : st.where("dljy_chapter", "channelid", channelid)) {
					groups.computeIfAbsent(str(c.get("cname")), k -> new ArrayList<>()).add(pick(c, "id", "chapter"));
				}
				List<Map<String, Object>> out = new ArrayList<>();
				for (Map.Entry<String, List<Map<String, Object>>> g : groups.entrySet()) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("cname", g.getKey());
					m.put("clist", g.getValue());
					out.add(m);
				}
				return req.json(out, "UTF-8");
			}
			if (a.equals("qlist")) {
				String chapterid = req.p("chapterid", "");
				List<Map<String, Object>> out = new ArrayList<>();
				for (Map<String, Object> q : st.where("dljy_question", "channelid", channelid)) {
					if (str(q.get("chapterid")).equals(chapterid)) {
						out.add(question(q));
					}
				}
				return req.json(out, "UTF-8");
			}
			if (a.equals("qlistbyids")) {
				// in the order of the ids sent, questions of that channel only
				List<Map<String, Object>> out = new ArrayList<>();
				for (String id : req.p("ids", "").split(",")) {
					Map<String, Object> q = st.find("dljy_question", "id", id.trim());
					if (q != null && str(q.get("channelid")).equals(channelid)) {
						out.add(question(q));
					}
				}
				return req.json(out, "UTF-8");
			}
			return false;
		});

		// ---- user posts ----
		s.on(APP, "/index.php", req -> {
			if (!"content".equals(req.p("m"))) {
				return false;
			}
			String c = req.p("c", "");
			String a = req.p("a", "");
			if (c.equals("index") && a.equals("lists") && req.p("jinghua") != null) {
				String catid = req.p("catid", "");
				List<Map<String, Object>> posts = newestFirst(st.where("hd_post", "catid", catid));
				List<Map<String, Object>> page;
				int lastid = req.pInt("lastid", -1);
				if (lastid > 0) {
					page = new ArrayList<>();
					for (Map<String, Object> p : posts) {
						if (num(p.get("id")) < lastid && page.size() < PAGE) {
							page.add(p);
						}
					}
				} else {
					page = Store.page(posts, req.pInt("page", 1), PAGE);
				}
				List<Map<String, Object>> out = new ArrayList<>();
				for (Map<String, Object> p : page) {
					out.add(post(p));
				}
				return req.json(out, "GBK");
			}
			if (c.equals("appcontent") && a.equals("dingcai")) {
				Map<String, Object> p = st.find("hd_post", "id", req.p("id", ""));
				if (p == null) {
					return false; // not a user post: another area's item
				}
				return req.json(vote(st, p, req.p("action", "")), "GBK");
			}
			if (!c.equals("hd")) {
				return false;
			}
			if (a.equals("show")) {
				Map<String, Object> p = st.find("hd_post", "id", req.p("id", ""));
				return req.json(p == null ? new LinkedHashMap<>() : post(p), "GBK");
			}
			if (a.equals("pllist")) {
				String commentid = commentid(req.p("catid", ""), req.p("id", ""));
				List<Map<String, Object>> out = new ArrayList<>();
				for (Map<String, Object> pl : Store.page(newestFirst(st.where("hd_comment", "commentid", commentid)), req.pInt("page", 1), 20)) {
					out.add(pick(pl, "id", "username", "content", "creat_at", "zan", "replysum", "readed", "title", "thumb",
							"commentid", "newstype"));
				}
				return req.json(out, "GBK");
			}
			if (a.equals("addpl")) {
				Map<String, Object> p = st.find("hd_post", "id", req.p("id", ""));
				String content = req.p("content", "").trim();
				if (p == null || content.isEmpty() || req.p("userid", "0").equals("0")) {
					return req.json(result("0"), "GBK");
				}
				Map<String, Object> pl = new LinkedHashMap<>();
				pl.put("commentid", commentid(str(p.get("catid")), str(p.get("id"))));
				pl.put("userid", req.p("userid"));
				pl.put("username", req.p("username", ""));
				pl.put("content", content);
				pl.put("creat_at", now());
				pl.put("zan", "0");
				pl.put("replysum", "0");
				pl.put("readed", "0");
				pl.put("title", p.get("title"));
				pl.put("thumb", p.get("thumb"));
				pl.put("newstype", "bbs");
				st.insert("hd_comment", pl);
				Map<String, Object> r = result("1");
				synchronized (st) {
					p.put("plsum", String.valueOf(num(p.get("plsum")) + 1));
					r.put("plsum", p.get("plsum"));
				}
				return req.json(r, "GBK");
			}
			if (a.equals("fatie")) {
				String title = req.p("title", "").trim();
				String content = req.p("content", "").trim();
				String catid = req.p("catid", "");
				if (title.isEmpty() || content.isEmpty() || catid.isEmpty() || req.p("userid", "0").equals("0")) {
					return req.json(result("0"), "GBK");
				}
				Map<String, Object> p = new LinkedHashMap<>();
				p.put("catid", catid);
				p.put("title", title);
				p.put("content", content);
				p.put("posterid", req.p("userid"));
				p.put("postername", req.p("username", ""));
				p.put("plsum", "0");
				p.put("ding", "0");
				p.put("cai", "0");
				p.put("videourl", "");
				p.put("inputtime", now());
				p.put("thumb", "");
				p.put("hot", "0");
				st.insert("hd_post", p);
				byte[] pic = req.file("uploadfile");
				if (pic != null && pic.length > 0) {
					st.putFile("hd/" + p.get("id") + ".jpg", pic);
					p.put("thumb", "http://" + APP + "/uploadfile/hd/" + p.get("id") + ".jpg");
				}
				Map<String, Object> r = result("1");
				r.put("id", p.get("id"));
				return req.json(r, "GBK");
			}
			return false;
		});
		s.on(APP, "/userheadshow.php", req -> {
			int uid = req.pInt("userid", 0);
			return req.png(48, 48, 0x406080 + (uid * 0x1F3D) % 0x7F7F7F);
		});
		s.on(APP, "*", req -> serveFile(req, st, "/uploadfile/hd/", "hd/"));

		// ---- snapshots ----
		s.on(CMS, "/index.php", req -> {
			if (!"content".equals(req.p("m"))) {
				return false;
			}
			if (req.p("c") == null && "lists".equals(req.p("a")) && SSP_CATID.equals(req.p("catid"))) {
				List<Map<String, Object>> out = new ArrayList<>();
				List<Map<String, Object>> all = rows(st, "ssp_post");
				all.sort((x, y) -> Long.compare(num(y.get("newsid")), num(x.get("newsid"))));
				for (Map<String, Object> p : Store.page(all, req.pInt("page", 1), PAGE)) {
					out.add(pick(p, "id", "title", "imgurl", "ding", "cai", "newsid"));
				}
				return req.json(out, "GBK");
			}
			if ("ssp".equals(req.p("c")) && "publish".equals(req.p("a"))) {
				String title = req.p("title", "").trim();
				int picsum = req.pInt("picsum", 0);
				if (title.isEmpty() || req.p("username", "").isEmpty() || picsum < 1 || req.file("pic1") == null) {
					return req.json(result("0"), "UTF-8");
				}
				Map<String, Object> p = new LinkedHashMap<>();
				synchronized (st) {
					long newsid = 0;
					for (Map<String, Object> r : st.table("ssp_post")) {
						newsid = Math.max(newsid, num(r.get("newsid")));
					}
					newsid++;
					p.put("id", "http://bbs.e23.cn/thread-" + (80000 + newsid) + "-1-1.html");
					p.put("newsid", String.valueOf(newsid));
					p.put("title", title);
					p.put("content", req.p("content", ""));
					p.put("uid", req.p("uid", ""));
					p.put("username", req.p("username"));
					p.put("ding", "0");
					p.put("cai", "0");
					List<String> pics = new ArrayList<>();
					for (int i = 1; i <= picsum; i++) {
						byte[] b = req.file("pic" + i);
						if (b != null) {
							pics.add("http://" + CMS + "/uploadfile/ssp/" + newsid + "_" + (pics.size() + 1) + ".jpg");
							st.putFile("ssp/" + newsid + "_" + pics.size() + ".jpg", b);
						}
					}
					p.put("picsum", String.valueOf(pics.size()));
					p.put("imgurl", pics.get(0));
					st.insert("ssp_post", p);
					// the snapshot is a thread of the forum's 随手拍 board, its text the first post
					Map<String, Object> t = new LinkedHashMap<>();
					t.put("id", "ssp" + newsid); // outside the forum's own numbering of new threads
					t.put("tid", String.valueOf(80000 + newsid));
					t.put("fid", "3");
					t.put("subject", title);
					t.put("author", p.get("username"));
					t.put("authorid", p.get("uid"));
					t.put("dateline", now());
					t.put("lastpost", t.get("dateline"));
					t.put("zan", "0");
					t.put("attaches", String.join("|", pics));
					st.insert("bbs_threads", t);
					Map<String, Object> first = new LinkedHashMap<>();
					first.put("tid", t.get("tid"));
					first.put("author", t.get("author"));
					first.put("authorid", t.get("authorid"));
					first.put("dateline", t.get("dateline"));
					first.put("message", p.get("content"));
					st.insert("bbs_posts", first);
				}
				Map<String, Object> r = result("1");
				r.put("newsid", p.get("newsid"));
				return req.json(r, "UTF-8");
			}
			return false;
		});
		s.on(CMS, "/app_dingcai.php", req -> {
			Map<String, Object> p = st.find("ssp_post", "newsid", req.p("id", ""));
			return req.json(p == null ? result("0") : vote(st, p, req.p("action", "")), "GBK");
		});
		s.on(CMS, "*", req -> serveFile(req, st, "/uploadfile/ssp/", "ssp/"));

		// ---- the square ----
		s.on(SQUARE, "/", req -> {
			StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
					+ "<meta name=\"viewport\" content=\"width=device-width\"><title>广场</title></head><body><h2>广场</h2><ul>");
			for (Map<String, Object> it : rows(st, "square_item")) {
				String str = it.get("name") + "@@http://" + SQUARE + "/square/item?id=" + it.get("id");
				String kind = str(it.get("kind"));
				String call = kind.equals("three") ? "threeshow('" + js(str) + "','" + js(str(it.get("name"))) + "')"
						: (kind.equals("two") ? "twoshow" : "oneshow") + "('" + js(str) + "')";
				h.append("<li><a href=\"javascript:void(0)\" onclick=\"window.demo.").append(call.replace("\"", "&quot;"))
						.append("\">").append(esc(str(it.get("name")))).append("</a></li>");
			}
			return req.html(h.append("</ul></body></html>").toString(), "UTF-8");
		});
		s.on(SQUARE, "/square/item", req -> {
			Map<String, Object> it = st.find("square_item", "id", req.p("id", ""));
			if (it == null) {
				return req.notFound();
			}
			return req.html("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(str(it.get("name")))
					+ "</title></head><body><h3>" + esc(str(it.get("name"))) + "</h3><p>" + esc(str(it.get("body")))
					+ "</p></body></html>", "UTF-8");
		});
	}

	// ---- helpers ----

	private static boolean serveFile(Req req, Store st, String prefix, String key) throws Exception {
		if (!req.path.startsWith(prefix)) {
			return false;
		}
		byte[] b = st.getFile(key + req.path.substring(prefix.length()));
		return b != null && req.bytes(b, "image/jpeg"); // seed pictures: the catch-all image
	}

	/** One ding or cai on a row with "ding"/"cai" counts. */
	private static Map<String, Object> vote(Store st, Map<String, Object> row, String action) {
		if (!action.equals("ding") && !action.equals("cai")) {
			return result("0");
		}
		synchronized (st) {
			row.put(action, String.valueOf(num(row.get(action)) + 1));
		}
		return result("1");
	}

	private static Map<String, Object> result(String succeed) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("succeed", succeed);
		return m;
	}

	private static Map<String, Object> question(Map<String, Object> q) {
		return pick(q, "id", "qtype", "qtitle", "ca", "aa", "ab", "ac", "ad");
	}

	private static Map<String, Object> post(Map<String, Object> p) {
		return pick(p, "id", "content", "posterid", "postername", "plsum", "ding", "cai", "videourl", "inputtime", "thumb",
				"title", "catid", "hot");
	}

	static String commentid(String catid, String id) {
		return "content_" + catid + "-" + id + "-1";
	}

	/** A copy of the row with those keys only (missing ones as ""), all values as strings. */
	private static Map<String, Object> pick(Map<String, Object> row, String... keys) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String k : keys) {
			m.put(k, row.get(k) == null ? "" : String.valueOf(row.get(k)));
		}
		return m;
	}

	private static List<Map<String, Object>> rows(Store st, String table) {
		synchronized (st) {
			return new ArrayList<>(st.table(table));
		}
	}

	private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<>(rows);
		out.sort((x, y) -> Long.compare(num(y.get("id")), num(x.get("id"))));
		return out;
	}

	private static long num(Object v) {
		try {
			return Long.parseLong(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String str(Object v) {
		return v == null ? "" : String.valueOf(v);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static String js(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}
}
