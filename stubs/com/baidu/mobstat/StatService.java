// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService), for running the app here: the
// called members only. Statistics can't be sent here; every call does nothing, as the real one does to the
// app when it can't reach its service.
package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;

public class StatService {

	/**
	 * Here the call does nothing; the Baidu SDK records the channel for its reports and, when
	 * saveChannel is true, keeps it for later launches.
	 */
	public static void setAppChannel(Context context, String channel, boolean saveChannel) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Fragment fragment) {
	}

	public static void onPause(Fragment fragment) {
	}

	public static void onPageStart(Context context, String pageName) {
	}

	public static void onPageEnd(Context context, String pageName) {
	}
}
