// Stand-in for the Tencent QQ open SDK (com.tencent.tauth, com.tencent.connect, com.tencent.open), for
// running the app here: the called members only. No QQ client or QQ service can be used here; this
// answers as the real SDK does then (sign-in cancelled, request failed) and never makes a signed-in user
// or a successful share.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
