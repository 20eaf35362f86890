// Stand-in: a small working replacement of the afinal library's FinalHttp (net.tsz.afinal), for running
// the app here. Real HTTP with java.net.HttpURLConnection (so the JVM's proxy setting applies), off the
// main thread; onStart, onLoading, onSuccess and onFailure arrive on the main thread.
package net.tsz.afinal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {

	private static final int TIMEOUT = 10 * 1000;

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "FinalHttp");
		t.setDaemon(true);
		return t;
	});

	private String charset = "utf-8";

	public FinalHttp() {
	}

	/** The charset the String bodies handed to onSuccess are decoded with (default utf-8). */
	public void configCharset(String charSet) {
		if (charSet != null && charSet.trim().length() != 0) {
			this.charset = charSet;
		}
	}

	public void get(String url, AjaxCallBack<? extends Object> callBack) {
		send("GET", url, null, null, callBack);
	}

	public void post(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
		send("POST", url, params, null, callBack);
	}

	/** Saves the body to target; onSuccess gets that File. */
	public void download(String url, String target, AjaxCallBack<File> callBack) {
		// Returns nothing, where afinal gives back a handler to stop the download; once started,
		// this one runs to its end.
		send("GET", url, null, target, callBack);
	}

	private void send(final String method, final String url, final AjaxParams params, final String target,
			final AjaxCallBack<?> callBack) {
		@SuppressWarnings("unchecked")
		final AjaxCallBack<Object> cb = (AjaxCallBack<Object>) callBack;
		final Handler main = new Handler(Looper.getMainLooper());
		final String cs = charset;
		EXECUTOR.execute(() -> {
			if (cb != null) {
				main.post(cb::onStart);
			}
			HttpURLConnection conn = null;
			try {
				// like the real library, characters outside ASCII in the address go out percent-encoded (UTF-8)
				conn = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setRequestMethod(method);
				if (params != null) {
					String boundary = "----afinal" + Long.toHexString(System.nanoTime());
					byte[] body = params.body(boundary);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", params.contentType(boundary));
					conn.setFixedLengthStreamingMode(body.length);
					OutputStream out = conn.getOutputStream();
					try {
						out.write(body);
					} finally {
						out.close();
					}
				}
				int code = conn.getResponseCode();
				if (code >= 300) {
					String msg = "response status error code:" + code;
					final Throwable t = new IOException(msg + " " + conn.getResponseMessage());
					InputStream err = conn.getErrorStream();
					if (err != null) {
						err.close();
					}
					fail(main, cb, t, code, msg);
					return;
				}
				long count = conn.getContentLengthLong();
				InputStream in = conn.getInputStream();
				final Object result;
				try {
					if (target != null) {
						File file = new File(target);
						if (!file.exists()) {
							file.createNewFile();
						}
						OutputStream out = new FileOutputStream(file);
						try {
							copy(in, out, count, main, cb);
						} finally {
							out.close();
						}
						result = file;
					} else {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						copy(in, out, count, main, cb);
						result = new String(out.toByteArray(), cs);
					}
				} finally {
					in.close();
				}
				if (cb != null) {
					main.post(() -> cb.onSuccess(result));
				}
			} catch (Throwable t) {
				fail(main, cb, t, 0, t.getMessage());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		});
	}

	private static void fail(Handler main, final AjaxCallBack<Object> cb, final Throwable t, final int code,
			final String msg) {
		if (cb != null) {
			main.post(() -> cb.onFailure(t, code, msg));
		}
	}

	/** Copies in to out, telling onLoading at most every getRate() ms, and once at the end. */
	private static void copy(InputStream in, OutputStream out, final long count, Handler main,
			final AjaxCallBack<Object> cb) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		long last = System.currentTimeMillis();
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			done += n;
			if (cb != null && cb.isProgress() && System.currentTimeMillis() - last >= cb.getRate()) {
				last = System.currentTimeMillis();
				final long current = done;
				main.post(() -> cb.onLoading(count, current));
			}
		}
		if (cb != null && cb.isProgress()) {
			final long current = done;
			main.post(() -> cb.onLoading(count, current));
		}
	}
}
