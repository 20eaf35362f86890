// Stand-in for Tencent's XG push (com.tencent.android.tpush.XGPushManager), for running the app here: the
// called members only. The push service can't be reached here: registering and unregistering do nothing
// and no message ever arrives.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;

public class XGPushManager {

	public static void registerPush(Context context) {
	}

	public static void unregisterPush(Context context) {
	}

	public static void onActivityStoped(Activity activity) {
	}
}
