/*
 * Default handler for the QQ SDK callbacks: results and errors only reach the log, and a cancel
 * shows a short toast through the stored Context, which must therefore be one a toast can use.
 * Subclasses override only what they act on.
 */
package com.e23.ajn.qq;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.e23.ajn.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/** QQ 接口回调的基类：结果与错误记入日志，取消时提示一下。子类按需覆盖。 */
public class BaseUIListener implements IUiListener {

	private static final String TAG = "BaseUIListener";

	protected Context mContext;

	public BaseUIListener(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public void onComplete(Object response) {
		Log.i(TAG, "onComplete: " + response);
	}

	@Override
	public void onError(UiError e) {
		Log.w(TAG, "onError: code " + e.errorCode + ", msg " + e.errorMessage + ", detail " + e.errorDetail);
	}

	@Override
	public void onCancel() {
		Toast.makeText(mContext, R.string.qq_cancel, Toast.LENGTH_SHORT).show();
	}
}
