// PcRoutes: routes of the pc area (personal centre, sign-in settings) for PortalServer, a stand-in
// replacement of the portal's servers for running and testing the app here. Answers from the store:
// users (profile, check-in, avatars), pltome (comments to me), messages (private messages), pms (forum
// short messages), pc_threads (a user's threads and replies), favorites, feedback, apk (version check).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PcRoutes {

	static final String APPC = "app.portal.example";
	static final String APPCMS = "cms.portal.example";
	static final String FORUM = "bbs.forum.example";
	static final String RPC = "/source/plugin/zywx/rpc/";

	private PcRoutes() {
	}

	public static void register(PortalServer s) {
		Store st = s.store;

		// ---- site (appc) ----
		s.on(APPC, "/index.php", req -> {
			String m = req.p("m", ""), c = req.p("c", ""), a = req.p("a", "");
			if (m.equals("member") && c.equals("index")) {
				if (a.equals("getuserinfobyid")) {
					Map<String, Object> u = st.find("users", "uid", req.p("uid", ""));
					Map<String, Object> out = new LinkedHashMap<>();
					out.put("username", u == null ? "" : str(u.get("username")));
					out.put("sex", u == null ? "" : str(u.get("sex")));
					out.put("area", u == null ? "" : str(u.get("area")));
					return req.json(out, "UTF-8");
				}
				if (a.equals("ajnupdateuser")) {
					Map<String, Object> u = st.find("users", "uid", req.p("userid", ""));
					if (u == null) {
						return req.json(Collections.singletonMap("succeed", "0"), "UTF-8");
					}
					synchronized (st) {
						if (!req.p("sex", "").isEmpty()) {
							u.put("sex", req.p("sex"));
						}
						if (!req.p("area", "").isEmpty()) {
							u.put("area", req.p("area"));
						}
					}
					return req.json(Collections.singletonMap("succeed", "1"), "UTF-8");
				}
				return false;
			}
			if (m.equals("member") && c.equals("favorite") && a.equals("lists")) {
				List<Map<String, Object>> rows = newestFirst(st.where("favorites", "uid", req.p("uid", "")));
				return req.json(Store.page(rows, req.pInt("page", 1), 20), "UTF-8");
			}
			if (m.equals("comment") && c.equals("newscomment")) {
				if (a.equals("getpltome")) {
					List<Map<String, Object>> rows = newestFirst(st.where("pltome", "touid", req.p("uid", "")));
					return req.json(Store.page(rows, req.pInt("page", 1), 20), "UTF-8");
				}
				if (a.equals("setcommentstatus")) {
					int n = markRead(st, "pltome", "id", Arrays.asList(req.p("plid", "").split(",")), null, null);
					return req.json(Collections.singletonMap("succeed", String.valueOf(n)), "UTF-8");
				}
				return false;
			}
			if (m.equals("message") && c.equals("index")) {
				String uid = req.p("uid", "");
				if (a.equals("inbox")) {
					List<Map<String, Object>> rows = newestFirst(st.where("messages", "touid", uid));
					return req.json(Store.page(rows, req.pInt("page", 1), 20), "UTF-8");
				}
				if (a.equals("setread")) {
					int n = markRead(st, "messages", "id", Arrays.asList(req.p("ids", "").split(",")), "touid", uid);
					return req.json(Collections.singletonMap("succeed", String.valueOf(n)), "UTF-8");
				}
				if (a.equals("chat")) {
					String to = req.p("touid", "");
					List<Map<String, Object>> rows = new ArrayList<>();
					synchronized (st) {
						for (Map<String, Object> r : st.table("messages")) {
							String f = str(r.get("fromuid")), t = str(r.get("touid"));
							if ((f.equals(uid) && t.equals(to)) || (f.equals(to) && t.equals(uid))) {
								rows.add(r);
							}
						}
					}
					return req.json(rows, "UTF-8");
				}
				if (a.equals("send")) {
					String from = req.p("fromuid", ""), to = req.p("touid", ""), text = req.p("content", "").trim();
					Map<String, Object> fu = st.find("users", "uid", from);
					Map<String, Object> tu = st.find("users", "uid", to);
					if (fu == null || tu == null || text.isEmpty()) {
						return req.json(Collections.singletonMap("succeed", "0"), "UTF-8");
					}
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("fromuid", from);
					row.put("fromuname", str(fu.get("username")));
					row.put("touid", to);
					row.put("touname", str(tu.get("username")));
					row.put("content", text);
					row.put("creat_at", now());
					row.put("readed", "0");
					st.insert("messages", row);
					return req.json(Collections.singletonMap("succeed", "1"), "UTF-8");
				}
			}
			return false;
		});
		s.on(APPC, "/uploadimg.php", req -> {
			String uid = req.p("userid", "");
			byte[] f = req.file("uploadfile");
			if (f == null || f.length == 0 || st.find("users", "uid", uid) == null) {
				return req.json(Collections.singletonMap("imgurl", ""), "UTF-8");
			}
			st.putFile("avatar/" + uid + ".jpg", f);
			synchronized (st) {
				st.find("users", "uid", uid).put("touxiang", "1");
			}
			return req.json(Collections.singletonMap("imgurl", "http://" + APPC + "/uploadfile/avatar/" + uid + ".jpg"), "UTF-8");
		});
		s.on(APPC, "*", req -> {
			if (!req.path.startsWith("/uploadfile/avatar/")) {
				return false;
			}
			byte[] f = st.getFile("avatar/" + req.path.substring("/uploadfile/avatar/".length()));
			return f != null && req.bytes(f, "image/jpeg");
		});
		s.on(APPC, "/userheadshow.php", req -> {
			byte[] f = st.getFile("avatar/" + req.p("userid", "") + ".jpg");
			return f != null ? req.bytes(f, "image/jpeg") : req.png(64, 64, 0x8899AA);
		});
		s.on(APPC, "/ajnapi/apk/versionCode.html", req -> {
			Map<String, Object> apk = st.table("apk").isEmpty() ? null : st.table("apk").get(0);
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("vercode", apk == null ? "1" : str(apk.get("vercode")));
			out.put("vername", apk == null ? "" : str(apk.get("vername")));
			return req.json(out, "UTF-8");
		});
		s.on(APPC, "/ajnapi/apk/ajn.apk", req -> {
			byte[] f = st.getFile("apk/ajn.apk");
			if (f == null) {
				f = apk(st);
				st.putFile("apk/ajn.apk", f);
			}
			return req.bytes(f, "application/vnd.android.package-archive");
		});

		// ---- feedback (appcms) ----
		s.on(APPCMS, "/yonghufankui.php", req -> {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("phone", req.p("phone", ""));
			row.put("content", req.p("content", ""));
			row.put("creat_at", now());
			st.insert("feedback", row);
			return req.json(Collections.singletonMap("succeed", "1"), "UTF-8");
		});

		// ---- forum rpc (bbs.forum.example) ----
		s.on(FORUM, RPC + "home.php", req -> {
			if (!req.p("mod", "").equals("space")) {
				return false;
			}
			String uid = req.p("uid", "");
			String d = req.p("do", "");
			if (d.equals("profile")) {
				Map<String, Object> u = st.find("users", "uid", uid);
				if (u == null) {
					return req.text("\r\n?({})", "application/json", "GBK");
				}
				Map<String, Object> out = new LinkedHashMap<>();
				synchronized (st) {
					out.put("username", str(u.get("username")));
					out.put("threads", String.valueOf(countThreads(st, uid, "thread")));
					out.put("posts", String.valueOf(countThreads(st, uid, "reply")));
					out.put("newprompt", String.valueOf(st.where("pms", "touid", uid).size()));
					out.put("weiwang", str(u.get("weiwang")));
					out.put("jinbi", str(u.get("jinbi")));
					out.put("today", today().equals(str(u.get("lastcheckin"))) ? "1" : "0");
					out.put("qiandao", str(u.get("qiandao")));
				}
				// the rpc answers as a JSONP call: four characters before the object, ")" after it
				return req.text("\r\n?(" + Req.GSON.toJson(out) + ")", "application/json", "GBK");
			}
			if (d.equals("pm")) {
				List<Map<String, Object>> rows = newestFirst(st.where("pms", "touid", uid));
				return req.json(Collections.singletonMap("list", Store.page(rows, req.pInt("page", 1), 10)), "UTF-8");
			}
			if (d.equals("thread")) {
				String type = req.p("type", "thread");
				List<Map<String, Object>> rows = new ArrayList<>();
				for (Map<String, Object> r : st.where("pc_threads", "uid", uid)) {
					if (str(r.get("type")).equals(type)) {
						rows.add(r);
					}
				}
				return req.json(Collections.singletonMap("list", Store.page(newestFirst(rows), req.pInt("page", 1), 20)), "GBK");
			}
			return false;
		});
		s.on(FORUM, RPC + "uc.php", req -> {
			if (!req.p("a", "").equals("uploadavatar")) {
				return false;
			}
			byte[] f = req.file("Filedata");
			String uid = req.p("uid", "");
			if (f == null || f.length == 0 || st.find("users", "uid", uid) == null) {
				return req.json(Collections.singletonMap("msg", "fail"), "GBK");
			}
			st.putFile("forumavatar/" + uid, f);
			return req.json(Collections.singletonMap("msg", "success"), "GBK");
		});
		s.on(FORUM, "/plugin.php", req -> {
			if (!req.p("id", "").equals("fx_checkin:checkinapp")) {
				return false;
			}
			Map<String, Object> u = st.find("users", "uid", req.p("uid", ""));
			String days = "";
			if (u != null) {
				synchronized (st) {
					if (!today().equals(str(u.get("lastcheckin")))) {
						days = String.valueOf(num(u.get("qiandao")) + 1);
						u.put("qiandao", days);
						u.put("jinbi", String.valueOf(num(u.get("jinbi")) + 1));
						u.put("lastcheckin", today());
					}
				}
			}
			return req.json(Collections.singletonMap("qiandao", days), "GBK");
		});
		s.on("avatars.forum.example", "/avatar.php", req -> {
			byte[] f = st.getFile("forumavatar/" + req.p("uid", ""));
			return f != null ? req.bytes(f, "image/jpeg") : req.png(64, 64, 0x6688AA);
		});
	}

	/** Sets readed "1" on the rows whose key is one of ids (and, when owner is given, whose owner field is ownerValue); returns how many changed. */
	static int markRead(Store st, String table, String key, List<String> ids, String owner, String ownerValue) {
		int n = 0;
		synchronized (st) {
			for (Map<String, Object> r : st.table(table)) {
				if (ids.contains(str(r.get(key))) && "0".equals(str(r.get("readed")))
						&& (owner == null || ownerValue.equals(str(r.get(owner))))) {
					r.put("readed", "1");
					n++;
				}
			}
		}
		return n;
	}

	static int countThreads(Store st, String uid, String type) {
		int n = 0;
		for (Map<String, Object> r : st.where("pc_threads", "uid", uid)) {
			if (str(r.get("type")).equals(type)) {
				n++;
			}
		}
		return n;
	}

	/** Rows by descending numeric id (newest first), a new list. */
	static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
		List<Map<String, Object>> out = new ArrayList<>(rows);
		out.sort((x, y) -> Long.compare(num(y.get("id")), num(x.get("id"))));
		return out;
	}

	/** A small zip standing for the new version's package. */
	static byte[] apk(Store st) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("README.txt"));
			String v = st.table("apk").isEmpty() ? "" : str(st.table("apk").get(0).get("vername"));
			StringBuilder sb = new StringBuilder("stand-in package of version " + v + "\n");
			for (int i = 0; i < 2000; i++) {
				sb.append(i).append('\n');
			}
			z.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return b.toByteArray();
	}

	static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	static long num(Object o) {
		try {
			return Long.parseLong(str(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
