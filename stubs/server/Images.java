// Images: small real images for PortalServer, a stand-in replacement of the portal's servers for
// running and testing the app here (thumbnails, avatars, captcha, share logos).
package server;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

public final class Images {

	private Images() {
	}

	/** A w x h PNG filled with rgb (0xRRGGBB). */
	public static byte[] png(int w, int h, int rgb) {
		return image(w, h, rgb, "png");
	}

	/** A w x h JPEG filled with rgb (0xRRGGBB). */
	public static byte[] jpg(int w, int h, int rgb) {
		return image(w, h, rgb, "jpg");
	}

	/** A w x h solid image in format "png", "jpg" or "gif". */
	public static byte[] image(int w, int h, int rgb, String format) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(img, format, out)) {
				throw new IllegalArgumentException("no image writer for " + format);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/**
	 * The catch-all route: any path ending in .png/.jpg/.jpeg/.gif on any host gets a stored file
	 * of that name (Store.putFile, by last path segment, or by whole path) or else a small solid image.
	 */
	static boolean route(Req req) throws IOException {
		String lc = req.path.toLowerCase(Locale.ROOT);
		String type;
		String format;
		if (lc.endsWith(".png")) {
			type = "image/png";
			format = "png";
		} else if (lc.endsWith(".jpg") || lc.endsWith(".jpeg")) {
			type = "image/jpeg";
			format = "jpg";
		} else if (lc.endsWith(".gif")) {
			type = "image/gif";
			format = "gif";
		} else {
			return false;
		}
		Store store = req.server.store;
		byte[] b = store.getFile(req.path);
		if (b == null) {
			b = store.getFile(req.path.substring(req.path.lastIndexOf('/') + 1));
		}
		if (b == null) {
			b = image(120, 90, 0x3080c0, format);
		}
		return req.bytes(b, type);
	}
}
