// NewsRoutes: routes of the news area for PortalServer, a stand-in replacement of the portal's servers
// for running and testing the app here. Register with s.on(host, path, req -> ...) below.
//
// Tables (seeded from data/news.json):
//   news_articles  one row per item of a news list (and the article/gallery it opens): id, catid, catname,
//                  title, processtime, thumb, description, url, newstype, wytime, newsclass, atti, norb,
//                  opentype, postername, imgs, and for the pages: inputtime, copyfrom, content, ding, cai,
//                  plsum, tuji (gallery images [{url, alt}])
//   news_thumbs    carousel items of list `listid`; news_actimg, news_gameimg: header slots of list `listid`
//   news_ttpf      the headline badge (first row)
//   gwm            link grid cells of list `listid`
//   news_comments  commentid ("content_<catid>-<newsid>-1"), userid, username, content, creat_at, zan
//   favourites     uid, newsid, catid, catname, title, thumb, url, atype, wytime (rows of pc/Cell_Model)
//   zhanji         game scores: game, username, truename, phone, zhanji, thumb
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NewsRoutes {

	static final String APPC = "app.portal.example";
	static final String PAGE = "http://" + APPC + "/";

	static final List<String> THUMB = Arrays.asList("id", "title", "url", "wytime", "newsclass", "catid", "thumb",
			"description", "norb", "opentype");
	static final List<String> NEWS = Arrays.asList("id", "title", "processtime", "thumb", "description", "url",
			"newstype", "wytime", "newsclass", "atti", "catid", "norb", "opentype", "postername", "imgs");
	static final List<String> ACTIMG = Arrays.asList("title", "imgurl", "url", "newstype");
	static final List<String> GAMEIMG = Arrays.asList("title", "gameurl", "fximgurl", "game", "zhanji", "shiyitu");
	static final List<String> GWM = Arrays.asList("title", "thumb", "url", "description");
	static final List<String> SEARCH = Arrays.asList("id", "catid", "title", "thumb", "catname", "wytime");
	static final List<String> COMMENT = Arrays.asList("id", "commentid", "userid", "username", "content", "creat_at",
			"zan");

	private NewsRoutes() {
	}

	public static void register(PortalServer s) {
		s.on(APPC, "/index.php", NewsRoutes::index);
		// the question-bank channel's news list (fragment/Fragment_Dljy) from the same tables, when they hold its catid
		s.on("cms.portal.example", "/appapi/ajn/newslist_android.php", req -> {
			Store st = req.server.store;
			String catid = req.p("catid", "");
			List<Map<String, Object>> rows = st.where("news_articles", "catid", catid);
			List<Map<String, Object>> thumbs = st.where("news_thumbs", "listid", catid);
			if (rows.isEmpty() && thumbs.isEmpty()) {
				return false;
			}
			List<Map<String, Object>> t = new ArrayList<>();
			for (Map<String, Object> r : thumbs) {
				Map<String, Object> o = new LinkedHashMap<>();
				for (String k : Arrays.asList("id", "title", "videourl", "wytime", "newsclass")) {
					o.put(k, str(r.get(k)));
				}
				o.put("imgurl", str(r.get("thumb")));
				t.add(o);
			}
			List<Map<String, Object>> n = project(Store.page(rows, req.pInt("page", 1), 20), Arrays.asList("id", "title",
					"processtime", "thumb", "description", "url", "newstype", "videourl", "wytime", "newsclass", "postername"));
			for (Map<String, Object> o : n) {
				o.put("writer", o.remove("postername"));
			}
			return req.json(Arrays.asList(one("thumb", t), one("news", n),
					one("actimg", project(st.where("news_actimg", "listid", catid), ACTIMG))), "GBK");
		});
		s.on(APPC, "/ajnapi/adv/app_ttpf.php", req -> {
			Map<String, Object> row = first(req.server.store.table("news_ttpf"));
			return req.json(row == null ? one("show", "0") : row, "GBK");
		});
		// game score picture (ZhanjiUpload); the avatar uploads (type "head") are the personal centre's
		s.on(APPC, "/uploadimg.php", req -> {
			if (!"thumb".equals(req.p("type")) || req.file("uploadfile") == null) {
				return false;
			}
			String name = "uploadfile/zhanji/" + req.p("userid", "0") + "_" + System.nanoTime() + ".jpg";
			req.server.store.putFile(name, req.file("uploadfile"));
			return req.json(one("imgurl", PAGE + name), "UTF-8");
		});
		s.on(APPC, "/zhanjiupload.php", req -> {
			Map<String, Object> row = new LinkedHashMap<>();
			for (String k : Arrays.asList("game", "username", "truename", "phone", "zhanji", "thumb")) {
				row.put(k, req.p(k, ""));
			}
			boolean ok = !str(row.get("zhanji")).isEmpty() && !str(row.get("thumb")).isEmpty();
			if (ok) {
				req.server.store.insert("zhanji", row);
			}
			return req.json(one("succeed", ok ? "1" : "0"), "UTF-8");
		});
	}

	private static boolean index(Req req) throws Exception {
		Store st = req.server.store;
		String m = req.p("m", ""), c = req.p("c", ""), a = req.p("a", "");
		if (m.equals("content") && c.equals("index") && a.equals("lists")) {
			if (req.p("os") != null) {
				return lists(req, st);
			}
			if (req.p("jinghua") != null) {
				return false; // the user posts' list (hd)
			}
			return req.json(project(st.where("gwm", "listid", req.p("catid", "")), GWM), "UTF-8");
		}
		if (m.equals("content") && c.equals("index") && a.equals("gettuji")) {
			Map<String, Object> art = article(st, req.p("catid"), req.p("id"));
			if (art == null) {
				return req.json("{}", "UTF-8");
			}
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("plsum", str(art.get("plsum")));
			o.put("ding", str(art.get("ding")));
			o.put("cai", str(art.get("cai")));
			o.put("imgs", art.get("tuji") == null ? new ArrayList<>() : art.get("tuji"));
			return req.json(o, "UTF-8");
		}
		if (m.equals("content") && c.equals("index") && a.equals("appshow")) {
			Map<String, Object> art = article(st, req.p("catid"), req.p("id"));
			if (art == null) {
				return req.json("{}", "UTF-8");
			}
			Map<String, Object> o = new LinkedHashMap<>();
			for (String k : Arrays.asList("id", "catid", "title", "inputtime", "copyfrom", "thumb", "content", "plsum",
					"ding", "cai", "videourl")) {
				o.put(k, str(art.get(k)));
			}
			return req.json(o, "UTF-8");
		}
		if (m.equals("content") && c.equals("appcontent") && a.equals("dingcai")) {
			Map<String, Object> art = st.find("news_articles", "id", req.p("id"));
			String act = req.p("action", "");
			if (art == null || !(act.equals("ding") || act.equals("cai"))) {
				return false; // not a news item (the user posts share this call)
			}
			synchronized (st) {
				art.put(act, String.valueOf(num(art.get(act)) + 1));
			}
			return req.json(one("succeed", "1"), "UTF-8");
		}
		if (m.equals("content") && c.equals("favorite") && a.equals("add")) {
			String uid = req.p("uid", "");
			if (uid.isEmpty() || uid.equals("0")) {
				return req.json(one("succeed", "0"), "UTF-8");
			}
			synchronized (st) {
				for (Map<String, Object> r : st.where("favourites", "uid", uid)) {
					if (str(r.get("newsid")).equals(req.p("newsid")) && str(r.get("catid")).equals(req.p("catid"))) {
						return req.json(one("succeed", "2"), "UTF-8");
					}
				}
				Map<String, Object> row = new LinkedHashMap<>();
				for (String k : Arrays.asList("uid", "newsid", "catid", "catname", "title", "thumb", "url", "atype",
						"wytime")) {
					row.put(k, req.p(k, ""));
				}
				st.insert("favourites", row);
			}
			return req.json(one("succeed", "1"), "UTF-8");
		}
		if (m.equals("search") && c.equals("index") && (a.equals("appsearch2") || a.equals("appsearch"))) {
			List<Map<String, Object>> hits = new ArrayList<>();
			for (Map<String, Object> r : st.search("news_articles", "title", req.p("q", "").trim())) {
				if ("news".equals(r.get("norb")) && "1".equals(r.get("opentype"))) {
					hits.add(r);
				}
			}
			int page = a.equals("appsearch2") ? 1 : req.pInt("page", 1);
			return req.json(project(Store.page(hits, page, 20), SEARCH), "UTF-8");
		}
		if (m.equals("comment") && c.equals("newscomment") && a.equals("getpl")) {
			List<Map<String, Object>> rows = new ArrayList<>(st.where("news_comments", "commentid", req.p("commentid")));
			java.util.Collections.reverse(rows); // newest first
			return req.json(project(Store.page(rows, req.pInt("page", 1), 20), COMMENT), "UTF-8");
		}
		if (m.equals("comment") && c.equals("newscomment") && a.equals("addpl")) {
			String cid = req.p("commentid", "");
			String content = req.p("content", "").trim();
			String uid = req.p("userid", "");
			String[] parts = cid.startsWith("content_") ? cid.substring(8).split("-") : new String[0];
			Map<String, Object> art = parts.length == 3 ? article(st, parts[0], parts[1]) : null;
			if (art == null || content.isEmpty() || uid.isEmpty() || uid.equals("0")) {
				return req.json(one("succeed", "0"), "UTF-8");
			}
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("commentid", cid);
			row.put("userid", uid);
			row.put("username", req.p("username", ""));
			row.put("content", content);
			row.put("creat_at", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			row.put("zan", "0");
			synchronized (st) {
				st.insert("news_comments", row);
				art.put("plsum", String.valueOf(num(art.get("plsum")) + 1));
			}
			return req.json(one("succeed", "1"), "UTF-8");
		}
		return false;
	}

	/** The news list of one category by page (20 a page), with the header parts, as four objects in an array. */
	private static boolean lists(Req req, Store st) throws Exception {
		String catid = req.p("catid", "");
		List<Object> out = new ArrayList<>();
		out.add(one("thumb", project(st.where("news_thumbs", "listid", catid), THUMB)));
		out.add(one("news", project(Store.page(st.where("news_articles", "catid", catid), req.pInt("page", 1), 20), NEWS)));
		out.add(one("actimg", project(st.where("news_actimg", "listid", catid), ACTIMG)));
		out.add(one("gameimg", project(st.where("news_gameimg", "listid", catid), GAMEIMG)));
		return req.json(out, "GBK");
	}

	static Map<String, Object> article(Store st, String catid, String id) {
		for (Map<String, Object> r : st.where("news_articles", "id", id)) {
			if (str(r.get("catid")).equals(catid)) {
				return r;
			}
		}
		return null;
	}

	static List<Map<String, Object>> project(List<Map<String, Object>> rows, List<String> keys) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : rows) {
			Map<String, Object> o = new LinkedHashMap<>();
			for (String k : keys) {
				o.put(k, str(r.get(k)));
			}
			out.add(o);
		}
		return out;
	}

	static Map<String, Object> one(String k, Object v) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put(k, v);
		return o;
	}

	static Map<String, Object> first(List<Map<String, Object>> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}

	static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	static int num(Object o) {
		try {
			return Integer.parseInt(str(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
