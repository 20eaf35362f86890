// Stand-in: a small working replacement of the afinal library's AjaxParams (net.tsz.afinal), for running
// the app here. Text parameters are sent url-encoded in UTF-8; with a File among them the whole set is
// sent as multipart/form-data.
package net.tsz.afinal.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxParams {

	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public AjaxParams() {
	}

	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		if (key != null) {
			fileParams.put(key, file);
		}
	}

	public boolean hasFiles() {
		return !fileParams.isEmpty();
	}

	/** key=value&... in UTF-8. */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : urlParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/** The content type of the body made by {@link #body}. */
	public String contentType(String boundary) {
		return hasFiles() ? "multipart/form-data; boundary=" + boundary
				: "application/x-www-form-urlencoded; charset=UTF-8";
	}

	/** The request body: url-encoded text, or multipart/form-data when a file is among the parameters. */
	public byte[] body(String boundary) throws IOException {
		if (!hasFiles()) {
			return getParamString().getBytes(StandardCharsets.UTF_8);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			ascii(out, "--" + boundary + "\r\n");
			out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n")
					.getBytes(StandardCharsets.UTF_8));
			ascii(out, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
			out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
			ascii(out, "\r\n");
		}
		for (Map.Entry<String, File> e : fileParams.entrySet()) {
			ascii(out, "--" + boundary + "\r\n");
			out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
					+ e.getValue().getName() + "\"\r\n").getBytes(StandardCharsets.UTF_8));
			ascii(out, "Content-Type: application/octet-stream\r\n\r\n");
			// Every file is copied whole into the in-memory body before anything is sent, so a
			// large file costs its full size in memory, where afinal streams it.
			InputStream in = new FileInputStream(e.getValue());
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			ascii(out, "\r\n");
		}
		ascii(out, "--" + boundary + "--\r\n");
		return out.toByteArray();
	}

	private static void ascii(ByteArrayOutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public String toString() {
		return getParamString();
	}
}
