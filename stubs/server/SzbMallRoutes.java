// SzbMallRoutes: routes of the szb/mall area for PortalServer, a stand-in replacement of the portal's servers
// for running and testing the app here. Register with s.on(host, path, req -> ...) below.
// szb.portal.example: e-newspaper page lists (bzpiclistjson), a page's article list (bzlistjson), article pages (bzshow).
// mall.portal.example: the mall home (app=ijinan), goods pages (app=goods), other mall pages (app=page),
// orders (app=ijinan_order: list by buyer_id; act=create; act=paid).
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SzbMallRoutes {

	static final String SZB = "http://szb.portal.example/";
	static final String MALL = "http://mall.portal.example/";

	private SzbMallRoutes() {
	}

	public static void register(PortalServer s) {
		s.on("szb.portal.example", "/index.php", req -> szb(s.store, req));
		s.on("mall.portal.example", "/index.php", req -> mall(s.store, req));
	}

	// ---- e-newspapers ----

	private static boolean szb(Store st, Req req) throws Exception {
		String a = req.p("a", "");
		if (a.equals("bzpiclistjson")) {
			// the pages of the latest edition of paper bz: [{paperid, verName, verOrder, bm}]
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> r : st.where("szb_bm", "bz", req.p("bz"))) {
				out.add(pick(r, "paperid", "verName", "verOrder", "bm"));
			}
			return req.json(out, "UTF-8");
		}
		if (a.equals("bzlistjson")) {
			// the articles on one page: [{title, url}]
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> r : st.where("szb_article", "paperid", req.p("pid"))) {
				if (String.valueOf(r.get("verorder")).equals(req.p("verorder"))
						&& String.valueOf(r.get("baozhi")).equals(req.p("baozhi"))) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put("title", r.get("title"));
					m.put("url", SZB + "index.php?m=content&c=index&a=bzshow&id=" + r.get("id"));
					out.add(m);
				}
			}
			return req.json(out, "UTF-8");
		}
		if (a.equals("bzshow")) {
			Map<String, Object> r = st.find("szb_article", "id", req.p("id"));
			if (r == null) {
				return req.notFound();
			}
			return req.html(page(r.get("title"), "<p>" + esc(r.get("content")) + "</p>"), "UTF-8");
		}
		return false;
	}

	// ---- mall ----

	private static boolean mall(Store st, Req req) throws Exception {
		String app = req.p("app", "");
		if (app.equals("ijinan")) {
			StringBuilder b = new StringBuilder("<ul>");
			for (Map<String, Object> g : st.table("mall_goods")) {
				b.append("<li><a href=\"").append(MALL).append("index.php?app=goods&id=").append(g.get("id"))
						.append("\"><img src=\"").append(g.get("image")).append("\"/>").append(esc(g.get("name")))
						.append(" ￥").append(g.get("price")).append("</a></li>");
			}
			b.append("</ul><p>");
			for (Map<String, Object> p : st.table("mall_page")) {
				b.append("<a href=\"").append(MALL).append("index.php?app=page&id=").append(p.get("id")).append("\">")
						.append(esc(p.get("title"))).append("</a> ");
			}
			return req.html(page("爱济南商城", b.append("</p>").toString()), "UTF-8");
		}
		if (app.equals("goods")) {
			Map<String, Object> g = st.find("mall_goods", "id", req.p("id"));
			if (g == null) {
				return req.notFound();
			}
			// #aijinan holds the goods pictures, #goodsinfo "title|price|goodsid" (read by the app's JS bridge)
			String body = "<div id=\"aijinan\"><img src=\"" + g.get("image") + "\"/></div>"
					+ "<p>￥" + g.get("price") + "</p><p>" + esc(g.get("intro")) + "</p>"
					+ "<div id=\"goodsinfo\" style=\"display:none\">" + esc(g.get("name")) + "|" + g.get("price") + "|"
					+ g.get("id") + "</div>";
			return req.html(page(g.get("name"), body), "UTF-8");
		}
		if (app.equals("page")) {
			Map<String, Object> p = st.find("mall_page", "id", req.p("id"));
			if (p == null) {
				return req.notFound();
			}
			return req.html(page(p.get("title"), "<p>" + esc(p.get("content")) + "</p>"), "UTF-8");
		}
		if (app.equals("ijinan_order")) {
			String act = req.p("act", "");
			if (act.equals("create")) {
				return createOrder(st, req);
			}
			if (act.equals("paid")) {
				return paid(st, req);
			}
			// the buyer's orders, newest first: [{add_time, order_sn, status, goods_image, goods_name}]
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> o : st.where("mall_order", "buyer_id", req.p("buyer_id"))) {
				out.add(pick(o, "add_time", "order_sn", "status", "goods_image", "goods_name"));
			}
			Collections.reverse(out);
			return req.json(out, "UTF-8");
		}
		return false;
	}

	/** Creates an order of one goods for buyer_id at the goods' own price, awaiting payment ("11"). */
	private static boolean createOrder(Store st, Req req) throws Exception {
		String buyer = req.p("buyer_id", "");
		if (buyer.isEmpty() || buyer.equals("0")) {
			return req.json(result("0", "请先登录"), "UTF-8");
		}
		Map<String, Object> g = st.find("mall_goods", "id", req.p("goods_id"));
		if (g == null) {
			return req.json(result("0", "商品不存在"), "UTF-8");
		}
		Map<String, Object> o = new LinkedHashMap<>();
		synchronized (st) {
			o.put("order_sn", new SimpleDateFormat("yyMMdd").format(new Date())
					+ String.format("%04d", st.table("mall_order").size() + 1));
			o.put("buyer_id", buyer);
			o.put("goods_id", g.get("id"));
			o.put("goods_name", g.get("name"));
			o.put("goods_image", g.get("image"));
			o.put("order_amount", g.get("price"));
			o.put("status", "11");
			o.put("add_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			st.insert("mall_order", o);
		}
		Map<String, Object> r = result("1", "");
		r.put("order_sn", o.get("order_sn"));
		r.put("order_amount", o.get("order_amount"));
		return req.json(r, "UTF-8");
	}

	/** Marks the buyer's order paid ("20") with the payment's trade number; only an order awaiting payment. */
	private static boolean paid(Store st, Req req) throws Exception {
		Map<String, Object> o = st.find("mall_order", "order_sn", req.p("order_sn"));
		if (o == null || !String.valueOf(o.get("buyer_id")).equals(req.p("buyer_id"))) {
			return req.json(result("0", "订单不存在"), "UTF-8");
		}
		if (!"11".equals(o.get("status")) || req.p("trade_no", "").isEmpty()) {
			return req.json(result("0", "订单状态错误"), "UTF-8");
		}
		o.put("status", "20");
		o.put("trade_no", req.p("trade_no"));
		return req.json(result("1", ""), "UTF-8");
	}

	private static Map<String, Object> result(String code, String msg) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("result", code);
		r.put("msg", msg);
		return r;
	}

	private static Map<String, Object> pick(Map<String, Object> row, String... keys) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (String k : keys) {
			m.put(k, row.get(k));
		}
		return m;
	}

	private static String page(Object title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	private static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
