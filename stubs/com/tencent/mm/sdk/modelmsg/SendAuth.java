// Stand-in for the WeChat SDK (com.tencent.mm.sdk), for running the app here: the called members only.
// No WeChat client is installed here; this answers as the real SDK does then (nothing registered, nothing
// sent) and never makes a signed-in user or a successful share.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {

	/** Asks the WeChat client for a sign-in. */
	public static class Req extends BaseReq {

		public String scope;
		public String state;
	}
}
