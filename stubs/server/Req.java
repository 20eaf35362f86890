// Req: one request to PortalServer (a stand-in replacement of the portal's servers, for running and
// testing the app here): host, path, params (query + url-encoded or multipart form), uploaded files,
// raw body, and the reply methods.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Req {

	/** The Gson used by json(): HTML characters are not escaped. */
	public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	public final HttpExchange ex;
	/** The server (and so its store: req.server.store). */
	public final PortalServer server;
	/** "GET", "POST", ... */
	public final String method;
	/** Host header without port, lower case. */
	public final String host;
	/** Decoded path, "/" at least. */
	public final String path;
	/** Raw (still encoded) query, "" when none. */
	public final String query;
	/** Raw request body (empty for GET). */
	public final byte[] body;
	/** Query params, then form params (a form value wins over a query value of the same name). */
	public final Map<String, String> params = new LinkedHashMap<>();
	/** Uploaded files by field name. */
	public final Map<String, byte[]> files = new LinkedHashMap<>();
	/** Uploaded file names by field name. */
	public final Map<String, String> fileNames = new LinkedHashMap<>();

	private boolean sent;

	Req(HttpExchange ex, PortalServer server) throws IOException {
		this.ex = ex;
		this.server = server;
		this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		URI uri = ex.getRequestURI();
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null || h.isEmpty()) {
			h = uri.getHost() == null ? "" : uri.getHost();
		}
		if (h.startsWith("[")) {
			int e = h.indexOf(']');
			h = e > 0 ? h.substring(0, e + 1) : h;
		} else if (h.indexOf(':') >= 0) {
			h = h.substring(0, h.indexOf(':'));
		}
		this.host = h.toLowerCase(Locale.ROOT);
		String p = uri.getPath();
		this.path = p == null || p.isEmpty() ? "/" : p;
		this.query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		try (InputStream in = ex.getRequestBody()) {
			this.body = in.readAllBytes();
		}
		parseUrlEncoded(query, StandardCharsets.UTF_8);
		String ct = header("Content-Type");
		if (ct != null && body.length > 0) {
			String lc = ct.toLowerCase(Locale.ROOT);
			if (lc.startsWith("application/x-www-form-urlencoded")) {
				parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), charsetOf(ct, StandardCharsets.UTF_8));
			} else if (lc.startsWith("multipart/")) {
				String b = attr(ct, "boundary");
				if (b != null) {
					parseMultipart(b, charsetOf(ct, StandardCharsets.UTF_8));
				}
			}
		}
	}

	// ---- request ----

	/** A param (query or form), null when missing. */
	public String p(String name) {
		return params.get(name);
	}

	/** A param (query or form), def when missing. */
	public String p(String name, String def) {
		String v = params.get(name);
		return v == null ? def : v;
	}

	/** An int param, def when missing or not a number. */
	public int pInt(String name, int def) {
		try {
			return Integer.parseInt(params.get(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** The bytes of the uploaded file in that form field, null when none. */
	public byte[] file(String field) {
		return files.get(field);
	}

	/** The file name sent with that form field's upload, null when none. */
	public String fileName(String field) {
		return fileNames.get(field);
	}

	/** A request header, null when missing. */
	public String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	/** Body as text in that charset. */
	public String bodyText(String charset) {
		return new String(body, Charset.forName(charset));
	}

	public boolean sent() {
		return sent;
	}

	// ---- replies ----

	/** Sends o as JSON (a String is sent as it is, taken as ready JSON text), encoded in charset. */
	public boolean json(Object o, String charset) throws IOException {
		String s = o instanceof String ? (String) o : GSON.toJson(o);
		return text(s, "application/json", charset);
	}

	/** Sends text with content type "contentType; charset=charset", encoded in charset. */
	public boolean text(String body, String contentType, String charset) throws IOException {
		return send(200, body.getBytes(Charset.forName(charset)), contentType + "; charset=" + charset);
	}

	public boolean html(String body, String charset) throws IOException {
		return text(body, "text/html", charset);
	}

	public boolean bytes(byte[] b, String contentType) throws IOException {
		return send(200, b, contentType);
	}

	/** Sends a small solid PNG image. */
	public boolean png(int w, int h, int rgb) throws IOException {
		return send(200, Images.png(w, h, rgb), "image/png");
	}

	public boolean notFound() throws IOException {
		return send(404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
	}

	/** Sends a reply with any status; all reply methods return true so a handler can `return req.json(...)`. */
	public boolean send(int status, byte[] b, String contentType) throws IOException {
		if (sent) {
			throw new IllegalStateException("reply already sent");
		}
		sent = true;
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		boolean head = method.equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : b.length == 0 ? -1 : b.length);
		if (!head && b.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		}
		return true;
	}

	// ---- parsing ----

	private void parseUrlEncoded(String s, Charset cs) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(k, cs), decode(v, cs));
		}
	}

	private static String decode(String s, Charset cs) {
		try {
			return URLDecoder.decode(s, cs);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static Charset charsetOf(String contentType, Charset def) {
		String c = attr(contentType, "charset");
		try {
			return c == null ? def : Charset.forName(c);
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** The value of attribute name in a header like `form-data; name="x"; filename="y"`. */
	static String attr(String header, String name) {
		for (String part : header.split(";")) {
			String t = part.trim();
			int eq = t.indexOf('=');
			if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = t.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private void parseMultipart(String boundary, Charset cs) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLineEnd(start);
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end > start && body[end - 1] == '\n') {
				end--;
			}
			if (end > start && body[end - 1] == '\r') {
				end--;
			}
			part(start, end, cs);
			pos = next;
		}
	}

	private void part(int start, int end, Charset cs) {
		String name = null;
		String filename = null;
		Charset partCs = cs;
		int i = start;
		while (i < end) {
			int eol = i;
			while (eol < end && body[eol] != '\n') {
				eol++;
			}
			int lineEnd = eol > i && body[eol - 1] == '\r' ? eol - 1 : eol;
			String line = new String(body, i, lineEnd - i, StandardCharsets.UTF_8);
			i = Math.min(eol + 1, end);
			if (line.isEmpty()) {
				break;
			}
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String hn = line.substring(0, colon).trim();
			String hv = line.substring(colon + 1).trim();
			if (hn.equalsIgnoreCase("Content-Disposition")) {
				name = attr(hv, "name");
				filename = attr(hv, "filename");
			} else if (hn.equalsIgnoreCase("Content-Type")) {
				partCs = charsetOf(hv, cs);
			}
		}
		if (name == null) {
			return;
		}
		byte[] data = Arrays.copyOfRange(body, i, Math.max(i, end));
		if (filename != null) {
			files.put(name, data);
			fileNames.put(name, filename);
		} else {
			params.put(name, new String(data, partCs));
		}
	}

	private int skipLineEnd(int i) {
		if (i < body.length && body[i] == '\r') {
			i++;
		}
		if (i < body.length && body[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
