// Stand-in for the WeChat SDK (com.tencent.mm.sdk), for running the app here: the called members only.
// No WeChat client is installed here; this answers as the real SDK does then (nothing registered, nothing
// sent) and never makes a signed-in user or a successful share.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

	/** Shares message to a chat (WXSceneSession) or to Moments (WXSceneTimeline). */
	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
