/*
 * Downloads the package behind a locked horizontal progress dialog, then hands it to the
 * installer. The file goes to cache/update/ajn.apk. The dialog closes on both success and failure,
 * and the caller's Activity starts the installer.
 */
package com.e23.ajn.pc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.e23.ajn.MyConstants;
import com.e23.ajn.R;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * 下载版本检查所报的新安装包（与 versionCode.html 同目录）到缓存目录，显示进度，完成后经 FileProvider 交给系统安装程序。
 */
public class Update {

	public void downLoadApk(final Activity activity) {
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(activity.getString(R.string.pc_update_loading));
		pd.setCancelable(false);
		pd.setMax(100);
		pd.show();
		File dir = new File(activity.getCacheDir(), "update");
		// mkdirs makes sure the folder exists before the download writes into it.
		dir.mkdirs();
		String target = new File(dir, "ajn.apk").getPath();
		new FinalHttp().download(MyConstants.Config.appc + "ajnapi/apk/ajn.apk", target, new AjaxCallBack<File>() {
			@Override
			public void onLoading(long count, long current) {
				// A non-positive total skips the update and avoids dividing by zero. Otherwise the
				// percentage is computed; for example, 500000 of 2000000 bytes gives 25.
				if (count > 0) {
					pd.setProgress((int) (current * 100 / count));
				}
			}

			@Override
			public void onSuccess(File file) {
				pd.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK plus read permission on the uri lets the installer open the file from
				// this app's cache.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// the installer reads the package through a content uri (a file uri may not leave the app)
				Uri uri = FileProvider.getUriForFile(activity, "com.e23.ajn.update", file);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				activity.startActivity(intent);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				pd.dismiss();
				Toast.makeText(activity, activity.getString(R.string.pc_update_fail), Toast.LENGTH_LONG).show();
			}
		});
	}
}
