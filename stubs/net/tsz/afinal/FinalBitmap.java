// Stand-in: a small working replacement of the afinal library's FinalBitmap (net.tsz.afinal), for running
// the app here. display() fetches the image with java.net.HttpURLConnection off the main thread and sets
// it on the view on the main thread (an ImageView's bitmap, else the view's background).
package net.tsz.afinal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class FinalBitmap {

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "FinalBitmap");
		t.setDaemon(true);
		return t;
	});

	/** The last address asked for each view: an older answer arriving late is dropped. */
	private static final Map<View, String> LATEST = new WeakHashMap<View, String>();

	private final Context context;

	private FinalBitmap(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static FinalBitmap create(Context ctx) {
		// A new object per call, where afinal hands back one shared instance; the executor and the
		// last-address map are static, so every instance shares them.
		return new FinalBitmap(ctx);
	}

	public void display(final View imageView, final String uri) {
		if (imageView == null || uri == null || uri.length() == 0) {
			return;
		}
		synchronized (LATEST) {
			LATEST.put(imageView, uri);
		}
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(() -> {
			final Bitmap bitmap = fetch(uri);
			// A failed or undecodable fetch leaves the view as it was; no loading or failure image
			// is shown, as afinal can be configured to.
			if (bitmap == null) {
				return;
			}
			main.post(() -> {
				synchronized (LATEST) {
					if (!uri.equals(LATEST.get(imageView))) {
						return;
					}
				}
				if (imageView instanceof ImageView) {
					((ImageView) imageView).setImageBitmap(bitmap);
				} else {
					imageView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
				}
			});
		});
	}

	/**
	 * No memory or disk cache, unlike afinal: each display downloads and decodes the full-size
	 * image again.
	 */
	private static Bitmap fetch(String uri) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			byte[] b = out.toByteArray();
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
