// MainRoutes: routes of the main area for PortalServer, a stand-in replacement of the portal's servers
// for running and testing the app here. Register with s.on(host, path, req -> ...) below.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MainRoutes {

	private MainRoutes() {
	}

	public static void register(PortalServer s) {
		// the home channel's tabs (fragment.Fragment_Home): JSON array of
		// {catid, cname, model, qianglou, select, ftype}, in table order, GBK
		s.on("app.portal.example", "/index.php", req -> {
			if (!"content".equals(req.p("m")) || !"catelist".equals(req.p("a"))) {
				return false;
			}
			List<Map<String, Object>> out = new ArrayList<>();
			synchronized (s.store) {
				for (Map<String, Object> r : s.store.table("main_cate")) {
					Map<String, Object> c = new LinkedHashMap<>();
					for (String k : new String[] { "catid", "cname", "model", "qianglou", "select", "ftype" }) {
						c.put(k, r.get(k));
					}
					out.add(c);
				}
			}
			return req.json(out, "GBK");
		});
		// unread counts of a signed-in user (GetDataService): {atsum, messagesum, pltomesum}, the user's rows
		// not yet read in main_atme (mentions), messages (private messages) and pltome (comments to me)
		s.on("app.portal.example", "/index.php", req -> {
			if (!"member".equals(req.p("m")) || !"newsum".equals(req.p("a"))) {
				return false;
			}
			String uid = req.p("uid", "");
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("atsum", unread(s.store, "main_atme", uid));
			out.put("messagesum", unread(s.store, "messages", uid));
			out.put("pltomesum", unread(s.store, "pltome", uid));
			return req.json(out, "UTF-8");
		});
	}

	/** How many rows of table are addressed to uid and not read, as a String. */
	static String unread(Store st, String table, String uid) {
		int n = 0;
		for (Map<String, Object> r : st.where(table, "touid", uid)) {
			if ("0".equals(String.valueOf(r.get("readed")))) {
				n++;
			}
		}
		return String.valueOf(n);
	}
}
