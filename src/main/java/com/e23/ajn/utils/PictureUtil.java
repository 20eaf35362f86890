/*
 * Builds the app's picture folder under the public Pictures directory; the mkdirs result is not
 * checked, so the path comes back even if the folder could not be made.
 */
package com.e23.ajn.utils;

import java.io.File;

import android.os.Environment;

/** 本应用存图片的目录（拍照、裁剪、分享用的下载图），也是设置里“清除缓存”清空的目录（pc.AppSet.getAlbumPath）。 */
public class PictureUtil {

	/** 图片目录，以 "/" 结尾；不存在时先建好。 */
	public static String getAlbumPath() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "aijinan");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath() + "/";
	}
}
