/*
 * Static helpers; the only shared state is mToast, the single toast that toastMessage replaces.
 * Each text filter takes a String and returns a new one, so the filters can be chained.
 */
package com.e23.ajn.utils;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.e23.ajn.R;

/**
 * 公用的静态工具：网络检查、随机串、帖子文字的过滤（实体、表情、\\uXXXX 转义）、分享用的缩略图字节、
 * QQ 登录回调里的提示框与 Toast。
 */
public class Util {

	/**
	 * 表情：第 i 个表情（回复页表情面板 bbs.GridAdapter 的第 i 格）的图片资源，顺序与面板相同。
	 * 帖子文字里第 i 个表情写作 {@link #smileyCode(int)}，即 "[em_i]"（i 为 0..27 的十进制数）。
	 */
	public static final int[] SMILEYS = { R.drawable.smiley_00, R.drawable.smiley_01,
			R.drawable.smiley_12, R.drawable.smiley_21, R.drawable.smiley_22,
			R.drawable.smiley_23, R.drawable.smiley_24, R.drawable.smiley_25,
			R.drawable.smiley_26, R.drawable.smiley_27, R.drawable.smiley_02,
			R.drawable.smiley_03, R.drawable.smiley_04, R.drawable.smiley_05,
			R.drawable.smiley_06, R.drawable.smiley_07, R.drawable.smiley_08,
			R.drawable.smiley_09, R.drawable.smiley_10, R.drawable.smiley_11,
			R.drawable.smiley_13, R.drawable.smiley_14, R.drawable.smiley_15,
			R.drawable.smiley_16, R.drawable.smiley_17, R.drawable.smiley_18,
			R.drawable.smiley_19, R.drawable.smiley_20 };

	/**
	 * One or two digits only, so [em_123] is left untouched. The array index, not the drawable's
	 * name, picks the image: [em_2] shows smiley_12.
	 */
	private static final Pattern SMILEY = Pattern.compile("\\[em_(\\d{1,2})\\]");

	/**
	 * Matches a literal backslash followed by u and exactly four hex digits.
	 */
	private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	private static Toast mToast;

	/** 表情面板第 index 格插入帖子文字的代码。 */
	public static String smileyCode(int index) {
		return "[em_" + index + "]";
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No connectivity service and no active network both count as offline.
		return info != null && info.isConnected();
	}

	/** length 个字符，取自 a-z 和 0-9。 */
	public static String getRandomString(int length) {
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		// Uses java.util.Random; a length of 0 gives an empty string.
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(base.charAt(random.nextInt(base.length())));
		}
		return sb.toString();
	}

	/** 还原接口文字里的 HTML 实体（&amp; 先行，与 bbs 列表的 filterquto 相同）。 */
	public static String filterquto(String str) {
		// Because &amp; is replaced first, "&amp;lt;" ends up as "<", not "&lt;"; &nbsp; is
		// dropped rather than turned into a space.
		return str.replace("&amp;", "&").replace("&nbsp;", "")
				.replace("&quot;", "\"").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&mdash;", "-");
	}

	/**
	 * 表情代码 "[em_i]" 换成 &lt;img src="图片资源 id"&gt;，供 Html.fromHtml 的 ImageGetter 按十进制 id 取图；
	 * 超出面板的编号原样保留。
	 */
	public static String filterEm(String str) {
		Matcher m = SMILEY.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int i = Integer.parseInt(m.group(1));
			// Indices 0 to 27 become image tags, while [em_30] stays as text. quoteReplacement
			// stops any $ or \ in the replacement from being read as a group reference.
			String rep = i < SMILEYS.length ? "<img src=\"" + SMILEYS[i] + "\">" : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** 文字里写成 "\\uXXXX" 的转义换成对应的字符。 */
	public static String unicodeToUtf8(String str) {
		Matcher m = UNICODE.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			char c = (char) Integer.parseInt(m.group(1), 16);
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** 缩放成 newWidth × newHeight 的新图（不改原图）。 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		int width = bgimage.getWidth();
		int height = bgimage.getHeight();
		Matrix matrix = new Matrix();
		// Separate factors per axis, so the aspect ratio can change: 200×100 to 100×100 scales by
		// 0.5 and 1.0.
		matrix.postScale((float) newWidth / width, (float) newHeight / height);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, width, height, matrix, true);
		// createBitmap can hand back the source itself when nothing changes, so the copy makes
		// sure the caller always gets a separate bitmap it can recycle on its own.
		if (bitmap == bgimage) {
			bitmap = bgimage.copy(bgimage.getConfig() == null ? Bitmap.Config.ARGB_8888
					: bgimage.getConfig(), false);
		}
		return bitmap;
	}

	/** PNG 编码的字节；needRecycle 时随后回收原图。 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bmp.compress(CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/** 微信缩略图：JPEG，逐步降低质量直到不超过 32KB。 */
	public static byte[] bmpToByteArray2(final Bitmap bmp, final boolean needRecycle) {
		int quality = 100;
		byte[] result;
		do {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bmp.compress(CompressFormat.JPEG, quality, output);
			result = output.toByteArray();
			quality -= 10;
		} while (result.length > 32 * 1024 && quality > 0);
		if (needRecycle) {
			bmp.recycle();
		}
		return result;
	}

	public static String buildTransaction(final String type) {
		// The type followed by the current time in milliseconds; two calls in the same millisecond
		// give the same string.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	public static void showResultDialog(Context context, String msg, String title) {
		if (msg == null) {
			return;
		}
		new AlertDialog.Builder(context).setTitle(title)
				.setMessage(msg.replace("\\n", "\n"))
				.setNegativeButton(R.string.ok, null).create().show();
	}

	/** 在主线程弹出 Toast（回调可能来自其他线程）。 */
	public static void toastMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cancelling the previous toast shows the newest message at once instead of
				// queuing it.
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}

	/** QQ 回调结束后收起等待框。本应用的 QQ 调用不开等待框，所以这里没有要关的。 */
	public static void dismissDialog() {
	}
}
