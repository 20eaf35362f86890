// Stand-in for the WeChat SDK (com.tencent.mm.sdk), for running the app here: the called members only.
// No WeChat client is installed here; this answers as the real SDK does then (nothing registered, nothing
// sent) and never makes a signed-in user or a successful share.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	/** Registers the app with the WeChat client: false, there is none. */
	boolean registerApp(String appId);

	/** False: no WeChat client is installed here. */
	boolean isWXAppInstalled();

	/** Sends req to the WeChat client: false, there is none; no answer ever comes. */
	boolean sendReq(BaseReq req);
}
