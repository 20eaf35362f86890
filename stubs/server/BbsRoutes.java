// BbsRoutes: routes of the bbs area for PortalServer, a stand-in replacement of the portal's servers
// for running and testing the app here. Forum boards, thread lists, thread pages, posting and
// replying, share credits, forum registration with captcha, third-party and mobile (SMS) sign-in.
// Tables (seeded from data/bbs.json): bbs_nav, bbs_forum_groups, bbs_forums, bbs_threads, bbs_posts,
// bbs_juhe (aggregated board page items), users (site users, shared with the personal centre: sign-in
// keys from/key, uid = id), and written here: bbs_jifen (share credits), bbs_seccode (captchas issued),
// bbs_sms (SMS codes sent), bbs_reg (registration requests: method and address).
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Registers request handlers on a PortalServer that answer forum traffic from the shared Store.
 * The handlers cover board and thread lists, thread pages built as HTML, new threads and replies,
 * share credits, captcha-checked registration, and sign-in by a third-party account or by SMS.
 * Each handler reads its query parameters (mostly mod or a) and returns false for requests that
 * are not its own. Reply counts are never stored: they are always derived from bbs_posts as the
 * post count minus one. Thread order comes from sorting on the numeric tid. Registration compares
 * the submitted seccode with the most recently issued bbs_seccode row, so a captcha request must
 * come before each registration. Users created by registration or sign-in go into the same users
 * table that the share-credit handler updates, and their uid is copied from the row's id after
 * insert.
 */
public final class BbsRoutes {

	static final String RPC = "/source/plugin/zywx/rpc/";
	/** Posts per thread page, as the app counts pages (first post + replies). */
	static final int PAGE_POSTS = 8;
	static final int PAGE_THREADS = 10;

	private static final Random RANDOM = new Random();

	private BbsRoutes() {
	}

	public static void register(PortalServer s) {
		Store st = s.store;

		// Forum home tabs: JSON array {type, cname, url}, read as GBK.
		s.on("appcms.portal.example", "/appbbsform3.html", req -> req.json(st.table("bbs_nav"), "GBK"));

		// All forums, grouped: [{fcname, fclist:[{fname,fid,description,forumsum,threadsum}]}], GBK.
		s.on("bbs.portal.example", RPC + "forum.php", req -> {
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> g : st.table("bbs_forum_groups")) {
				List<Object> fl = new ArrayList<>();
				for (Map<String, Object> f : st.where("bbs_forums", "gid", str(g.get("id")))) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("fname", f.get("fname"));
					m.put("fid", f.get("fid"));
					m.put("description", f.get("description"));
					m.put("forumsum", str(st.where("bbs_forums", "parent", str(f.get("fid"))).size()));
					m.put("threadsum", str(st.where("bbs_threads", "fid", str(f.get("fid"))).size()));
					fl.add(m);
				}
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("fcname", g.get("fcname"));
				m.put("fclist", fl);
				out.add(m);
			}
			return req.json(out, "GBK");
		});

		// The forum's own RPC: thread lists, posting, replying, registration, captcha.
		s.on("bbs.forum.example", RPC + "forum.php", req -> {
			String mod = req.p("mod", "");
			int page = req.pInt("page", 1);
			if (mod.equals("forumdisplay")) {
				// {"1": [{subject,lastpost,author,replies,tid}]}, newest first (default charset).
				List<Map<String, Object>> rows = Store.page(newest(st.where("bbs_threads", "fid", req.p("fid"))), page, PAGE_THREADS);
				Map<String, Object> out = new LinkedHashMap<>();
				out.put("1", listRows(st, rows));
				return req.json(out, "UTF-8");
			}
			if (mod.equals("hotthread")) {
				// {"hotThread": [...]} most replied first (of one forum when fid is given), GBK.
				String fid = req.p("fid");
				List<Map<String, Object>> all = newest(fid == null ? st.table("bbs_threads") : st.where("bbs_threads", "fid", fid));
				all.sort((a, b) -> replies(st, b) - replies(st, a));
				Map<String, Object> out = new LinkedHashMap<>();
				out.put("hotThread", listRows(st, Store.page(all, page, PAGE_THREADS)));
				return req.json(out, "GBK");
			}
			if (mod.equals("threadlist_n")) {
				// [{tid,author,authorid,subject,dateline,replies,message,attaches,zan}], newest first, GBK.
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> t : Store.page(newest(st.where("bbs_threads", "fid", req.p("fid"))), page, PAGE_THREADS)) {
					Map<String, Object> first = firstPost(st, str(t.get("tid")));
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("tid", t.get("tid"));
					m.put("author", t.get("author"));
					m.put("authorid", t.get("authorid"));
					m.put("subject", t.get("subject"));
					m.put("dateline", t.get("dateline"));
					m.put("replies", str(replies(st, t)));
					m.put("message", first == null ? "" : first.get("message"));
					m.put("attaches", t.get("attaches") == null ? "" : t.get("attaches"));
					m.put("zan", t.get("zan") == null ? "0" : t.get("zan"));
					out.add(m);
				}
				return req.json(out, "GBK");
			}
			if (mod.equals("post")) {
				return post(st, req);
			}
			return false;
		});
		PortalServer.Handler member = req -> {
			String mod = req.p("mod", "");
			if (mod.equals("seccode")) {
				// A new captcha each time; the code is kept for the next registration.
				String code = String.valueOf(1000 + RANDOM.nextInt(9000));
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("code", code);
				st.insert("bbs_seccode", row);
				return req.png(100, 40, 0xDDE6F0);
			}
			if (mod.equals("register")) {
				// The form (name, passwords, email, captcha) comes in the POST body; the address carries only
				// mod/action. Each attempt's method and address are kept in bbs_reg.
				Map<String, Object> seen = new LinkedHashMap<>();
				seen.put("method", req.method);
				seen.put("query", req.query);
				st.insert("bbs_reg", seen);
				return req.method.equals("POST") && register(st, req);
			}
			return false;
		};
		s.on("bbs.forum.example", RPC + "member.php", member);
		s.on("bbs.forum.example", RPC + "/member.php", member);

		// Thread pages and post counts on the forum's public host.
		s.on("bbs.e23.cn", RPC + "forum.php", req -> {
			if (!"replies".equals(req.p("mod"))) {
				return false;
			}
			Map<String, Object> t = st.find("bbs_threads", "tid", req.p("tid", ""));
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("replies", t == null ? "" : str(replies(st, t)));
			return req.json(out, "UTF-8");
		});
		s.on("bbs.e23.cn", "*", req -> {
			// /thread-<tid>-<page>-1.html: one page of posts as a mobile page.
			if (!req.path.startsWith("/thread-") || !req.path.endsWith(".html")) {
				return false;
			}
			String[] parts = req.path.substring(1, req.path.length() - 5).split("-");
			Map<String, Object> t = parts.length > 2 ? st.find("bbs_threads", "tid", parts[1]) : null;
			if (t == null) {
				return req.notFound();
			}
			int page;
			try {
				page = Integer.parseInt(parts[2]);
			} catch (NumberFormatException e) {
				page = 1;
			}
			// subjects may be stored entity-encoded, as the lists read them: decoded, then escaped once
			String subject = esc(str(t.get("subject")).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
					.replace("&amp;", "&"));
			StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
					.append(subject).append("</title></head><body><h3 id=\"subject\">").append(subject).append("</h3>");
			int n = (page - 1) * PAGE_POSTS;
			for (Map<String, Object> p : Store.page(st.where("bbs_posts", "tid", str(t.get("tid"))), page, PAGE_POSTS)) {
				n++;
				h.append("<div class=\"post\" id=\"pid").append(p.get("id")).append("\"><p class=\"author\">")
						.append(n).append("# ").append(esc(str(p.get("author")))).append(" ")
						.append(esc(str(p.get("dateline")))).append("</p><div class=\"message\">")
						.append(smileys(esc(str(p.get("message"))))).append(n == 1 ? attaches(t) : "").append("</div></div>");
			}
			h.append("<a name=\"postend\"></a><a name=\"end\"></a></body></html>");
			return req.html(h.toString(), "UTF-8");
		});
		// Credits for sharing a thread: one row per share, and the user's prestige and coins go up by one.
		// The answer is not read.
		s.on("bbs.e23.cn", "/forum.php", req -> {
			if (!"jifen".equals(req.p("mod"))) {
				return false;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("uid", req.p("uid", ""));
			row.put("action", req.p("action", ""));
			st.insert("bbs_jifen", row);
			Map<String, Object> u = st.find("users", "uid", req.p("uid", ""));
			if (u != null) {
				synchronized (st) {
					u.put("weiwang", str(num(u.get("weiwang")) + 1));
					u.put("jinbi", str(num(u.get("jinbi")) + 1));
				}
			}
			return req.json("{\"status\":\"1\"}", "UTF-8");
		});

		// Aggregated board page: [ {"thumb":[{id,title,imgurl}]}, {"news":[{id,title,processtime,thumb,description}]} ], GBK.
		s.on("cms.example", "/index.php", req -> {
			if (!"lists".equals(req.p("a"))) {
				return false;
			}
			String catid = req.p("catid", "");
			int page = req.pInt("page", 1);
			List<Object> thumbs = new ArrayList<>();
			List<Object> news = new ArrayList<>();
			if (page == 1) {
				for (Map<String, Object> r : st.where("bbs_juhe", "catid", catid)) {
					if ("thumb".equals(r.get("kind"))) {
						thumbs.add(pick(r, "id", "title", "imgurl"));
					}
				}
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> r : st.where("bbs_juhe", "catid", catid)) {
				if ("news".equals(r.get("kind"))) {
					rows.add(r);
				}
			}
			for (Map<String, Object> r : Store.page(rows, page, PAGE_THREADS)) {
				news.add(pick(r, "id", "title", "processtime", "thumb", "description"));
			}
			List<Object> out = new ArrayList<>();
			out.add(one("thumb", thumbs));
			out.add(one("news", news));
			return req.json(out, "GBK");
		});

		// Site sign-in by a third-party account or a mobile number, and choosing the user name.
		s.on("app.portal.example", "/index.php", req -> {
			String a = req.p("a", "");
			if (!"member".equals(req.p("m")) || !(a.equals("exrlogin") || a.equals("exrusernametest"))) {
				return false;
			}
			String from = req.p("from", "");
			String key = req.p("key", "");
			Map<String, Object> out = new LinkedHashMap<>();
			Map<String, Object> m = null;
			for (Map<String, Object> r : st.where("users", "from", from)) {
				if (key.equals(str(r.get("key")))) {
					m = r;
				}
			}
			if (a.equals("exrusernametest") && m == null) {
				String name = req.p("username", "").trim();
				if (!name.isEmpty() && st.find("users", "username", name) == null) {
					m = newUser(st, name, from, key);
					m.put("userhead", req.p("userhead", ""));
				}
			}
			if (m == null) {
				out.put("uid", "0");
			} else {
				out.put("uid", str(m.get("uid")));
				out.put("username", m.get("username"));
				out.put("touxiang", m.get("touxiang") == null ? "0" : m.get("touxiang"));
			}
			return req.json(out, "UTF-8");
		});

		// Mobile sign-in: a new code and the SMS gateway URL it is sent through.
		s.on("cms.portal.example", "/appapi/ajn/rodomcode.php", req -> {
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("url", "http://cms.portal.example/appapi/ajn/sendsms.php?code=");
			out.put("code", String.valueOf(100000 + RANDOM.nextInt(900000)));
			return req.json(out, "UTF-8");
		});
		s.on("cms.portal.example", "/appapi/ajn/sendsms.php", req -> {
			String phone = req.p("phone", "");
			boolean ok = phone.matches("1\\d{10}") && !req.p("code", "").isEmpty();
			if (ok) {
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("phone", phone);
				row.put("code", req.p("code"));
				st.insert("bbs_sms", row);
			}
			return req.json(ok ? "{\"succ\":\"1\"}" : "{\"succ\":\"0\"}", "UTF-8");
		});
	}

	/** New thread (action=newthread: fid, subject, message) or reply (action=reply: tid, message) by uid/username. */
	private static boolean post(Store st, Req req) throws Exception {
		String action = req.p("action", "");
		String uid = req.p("uid", "");
		String username = req.p("username", "");
		String message = req.p("message", "").trim();
		Map<String, Object> out = new LinkedHashMap<>();
		if (uid.isEmpty() || username.isEmpty()) {
			out.put("msg", "请先登录");
			return req.json(out, "UTF-8");
		}
		if (message.isEmpty()) {
			out.put("msg", "内容不能为空");
			return req.json(out, "UTF-8");
		}
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		String tid;
		if (action.equals("newthread")) {
			String subject = req.p("subject", "").trim();
			if (subject.isEmpty() || st.find("bbs_forums", "fid", req.p("fid", "")) == null) {
				out.put("msg", subject.isEmpty() ? "标题不能为空" : "版块不存在");
				return req.json(out, "UTF-8");
			}
			Map<String, Object> t = new LinkedHashMap<>();
			t.put("fid", req.p("fid"));
			t.put("subject", subject);
			t.put("author", username);
			t.put("authorid", uid);
			t.put("dateline", now);
			t.put("lastpost", now);
			t.put("zan", "0");
			t.put("attaches", "");
			st.insert("bbs_threads", t);
			tid = str(t.get("id"));
			t.put("tid", tid);
		} else if (action.equals("reply")) {
			Map<String, Object> t = st.find("bbs_threads", "tid", req.p("tid", ""));
			if (t == null) {
				out.put("msg", "帖子不存在");
				return req.json(out, "UTF-8");
			}
			tid = str(t.get("tid"));
			t.put("lastpost", now);
		} else {
			return false;
		}
		Map<String, Object> p = new LinkedHashMap<>();
		p.put("tid", tid);
		p.put("author", username);
		p.put("authorid", uid);
		p.put("dateline", now);
		p.put("message", message);
		st.insert("bbs_posts", p);
		out.put("msg", "success");
		out.put("tid", tid);
		out.put("pid", str(p.get("id")));
		return req.json(out, "UTF-8");
	}

	/** Forum registration from the POST body's form: {"status":"注册成功","uid":..} or {"status": the reason}. */
	private static boolean register(Store st, Req req) throws Exception {
		String name = req.p("username", "").trim();
		String password = req.p("password", "");
		String email = req.p("email", "").trim();
		List<Map<String, Object>> codes = st.table("bbs_seccode");
		String code;
		synchronized (st) {
			code = codes.isEmpty() ? null : str(codes.get(codes.size() - 1).get("code"));
		}
		String status;
		if (name.length() < 3) {
			status = "用户名太短";
		} else if (st.find("users", "username", name) != null) {
			status = "用户名已被注册";
		} else if (password.length() < 6) {
			status = "密码至少6位";
		} else if (!password.equals(req.p("password2", ""))) {
			status = "两次输入的密码不一致";
		} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			status = "邮箱格式不正确";
		} else if (code == null || !code.equals(req.p("seccode", "").trim())) {
			status = "验证码错误";
		} else {
			status = "注册成功";
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("status", status);
		if (status.equals("注册成功")) {
			Map<String, Object> m = newUser(st, name, "bbs", name);
			m.put("password", password);
			m.put("email", email);
			out.put("uid", str(m.get("uid")));
		}
		return req.json(out, "UTF-8");
	}

	/** A new site user (uid = its id) with the personal centre's fields. */
	private static Map<String, Object> newUser(Store st, String name, String from, String key) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("username", name);
		m.put("from", from);
		m.put("key", key);
		m.put("touxiang", "0");
		m.put("sex", "");
		m.put("area", "");
		m.put("weiwang", "0");
		m.put("jinbi", "0");
		m.put("qiandao", "0");
		m.put("lastcheckin", "");
		synchronized (st) {
			st.insert("users", m);
			m.put("uid", str(m.get("id")));
		}
		return m;
	}

	private static List<Object> listRows(Store st, List<Map<String, Object>> rows) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> t : rows) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("subject", t.get("subject"));
			m.put("lastpost", t.get("lastpost"));
			m.put("author", t.get("author"));
			m.put("replies", str(replies(st, t)));
			m.put("tid", t.get("tid"));
			out.add(m);
		}
		return out;
	}

	/** Replies of a thread: its posts but the first. */
	static int replies(Store st, Map<String, Object> thread) {
		return Math.max(0, st.where("bbs_posts", "tid", str(thread.get("tid"))).size() - 1);
	}

	private static Map<String, Object> firstPost(Store st, String tid) {
		List<Map<String, Object>> posts = st.where("bbs_posts", "tid", tid);
		return posts.isEmpty() ? null : posts.get(0);
	}

	/** Newest first (by tid, numeric). */
	private static List<Map<String, Object>> newest(List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<>(rows);
		out.sort((a, b) -> Long.compare(num(b.get("tid")), num(a.get("tid"))));
		return out;
	}

	private static long num(Object o) {
		try {
			return Long.parseLong(str(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, Object> one(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(key, value);
		return m;
	}

	private static Map<String, Object> pick(Map<String, Object> r, String... keys) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String k : keys) {
			m.put(k, r.get(k) == null ? "" : r.get(k));
		}
		return m;
	}

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The thread's pictures (attaches: "url|url"), shown with its first post. */
	private static String attaches(Map<String, Object> t) {
		StringBuilder h = new StringBuilder();
		for (String u : str(t.get("attaches")).split("\\|")) {
			if (!u.isEmpty()) {
				h.append("<img class=\"attach\" src=\"").append(esc(u)).append("\">");
			}
		}
		return h.toString();
	}

	/** Smiley codes "[em_i]" of the reply page shown as the forum's smiley images. */
	private static String smileys(String s) {
		return s.replaceAll("\\[em_(\\d{1,2})\\]", "<img class=\"smiley\" src=\"/static/image/smiley/em_$1.gif\">");
	}
}
