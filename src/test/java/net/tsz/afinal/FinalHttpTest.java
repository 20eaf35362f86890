/*
 * Exercises FinalHttp against PortalTest's server. Each test registers routes for HOST, sends
 * requests with Got callbacks, and polls with PortalTest.await until every callback is done. It
 * then checks the value or failure each callback got, and that all callbacks ran on the main
 * looper. The tests cover charset decoding, failure on a 404 or a malformed URL, a multipart post
 * with a file, a plain form post and a download to a file.
 */
package net.tsz.afinal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.e23.ajn.PortalTest;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/** The afinal replacement as the app uses it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FinalHttpTest {

	/**
	 * The routes below are registered under this host name, and every request URL is built on it.
	 */
	private static final String HOST = "afinal.test.example";

	/** Records what a callback got, and whether it ran on the main thread. */
	static class Got<T> extends AjaxCallBack<T> {
		/**
		 * The fields are volatile because the callback writes them while the test thread polls
		 * them. done is written last, so once await sees it, the other fields are already visible.
		 */
		volatile T success;
		volatile Throwable failure;
		volatile int errorNo = -1;
		volatile boolean done;
		/**
		 * Starts true and is ANDed in each callback, so one callback off the main looper leaves it
		 * false.
		 */
		volatile boolean onMain = true;

		@Override
		public void onSuccess(T t) {
			onMain &= Looper.myLooper() == Looper.getMainLooper();
			success = t;
			done = true;
		}

		@Override
		public void onFailure(Throwable t, int errorNo, String strMsg) {
			onMain &= Looper.myLooper() == Looper.getMainLooper();
			failure = t;
			this.errorNo = errorNo;
			done = true;
		}
	}

	@Test
	public void getDecodesBodyWithConfiguredCharset_onMainThread() {
		// The route answers the JSON in the charset named by the cs parameter. Request a is
		// configured for gbk and asks for GBK; request b keeps the default and asks for UTF-8;
		// both must decode to the same text.
		PortalTest.server().on(HOST, "/text.php", req -> req.text("{\"title\":\"济南新闻\"}", "text/html", req.p("cs")));
		FinalHttp gbk = new FinalHttp();
		gbk.configCharset("gbk");
		Got<Object> a = new Got<>();
		gbk.get("http://" + HOST + "/text.php?cs=GBK", a);
		Got<Object> b = new Got<>();
		new FinalHttp().get("http://" + HOST + "/text.php?cs=UTF-8", b);
		PortalTest.await(() -> a.done && b.done);
		assertEquals("{\"title\":\"济南新闻\"}", a.success);
		assertEquals("{\"title\":\"济南新闻\"}", b.success);
		assertTrue(a.onMain && b.onMain);
	}

	@Test
	public void notFoundAndBadAddressGoToOnFailure() {
		// No route for /nothing-here.php is registered, so it answers 404, which reaches onFailure
		// as errorNo. "http//" lacks the colon, so that request fails with a Throwable instead.
		PortalTest.server();
		Got<Object> missing = new Got<>();
		new FinalHttp().get("http://" + HOST + "/nothing-here.php", missing);
		Got<Object> bad = new Got<>();
		new FinalHttp().get("http//" + HOST + "/text.php", bad);
		PortalTest.await(() -> missing.done && bad.done);
		assertNull(missing.success);
		assertEquals(404, missing.errorNo);
		assertNull(bad.success);
		assertTrue(bad.failure != null && missing.onMain && bad.onMain);
	}

	@Test
	public void postSendsTextAndFileAsMultipart_downloadSavesBody() throws Exception {
		Map<String, Object> seen = new ConcurrentHashMap<>();
		PortalTest.server().on(HOST, "/upload.php", req -> {
			seen.put("userid", req.p("userid"));
			seen.put("file", req.file("uploadfile"));
			seen.put("name", req.fileName("uploadfile"));
			return req.text("ok", "text/plain", "UTF-8");
		});
		PortalTest.server().on(HOST, "/form.php", req -> req.text(req.p("content"), "text/plain", "UTF-8"));
		// The bytes include 0xff and 0, so the file must pass through the multipart body
		// unchanged.
		byte[] bytes = { 1, 2, 3, (byte) 0xff, 0 };
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		AjaxParams params = new AjaxParams();
		params.put("userid", "用户7");
		params.put("uploadfile", f);
		Got<Object> up = new Got<>();
		new FinalHttp().post("http://" + HOST + "/upload.php", params, up);
		AjaxParams form = new AjaxParams();
		// The & and = inside the value check that the form encoding escapes them, so the server's
		// content parameter is the whole text.
		form.put("content", "意见 & 建议=好");
		Got<Object> text = new Got<>();
		new FinalHttp().post("http://" + HOST + "/form.php", form, text);
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		Got<File> down = new Got<>();
		// The download's success value is the target File itself. Bytes 1 to 3 of the saved file
		// must read "PNG", as in a PNG signature, which shows the body was written to target.
		new FinalHttp().download("http://" + HOST + "/a/pic.png", target.getPath(), down);
		PortalTest.await(() -> up.done && text.done && down.done);
		assertEquals("ok", up.success);
		assertEquals("用户7", seen.get("userid"));
		assertArrayEquals(bytes, (byte[]) seen.get("file"));
		assertEquals("head.jpg", seen.get("name"));
		assertEquals("意见 & 建议=好", text.success);
		assertEquals(target, down.success);
		byte[] png = java.nio.file.Files.readAllBytes(target.toPath());
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.ISO_8859_1));
	}
}
