// Stand-in for the WeChat SDK (com.tencent.mm.sdk), for running the app here: the called members only.
// No WeChat client is installed here; this answers as the real SDK does then (nothing registered, nothing
// sent) and never makes a signed-in user or a successful share.
package com.tencent.mm.sdk.modelbase;

/** A request to the WeChat client. */
public abstract class BaseReq {

	public String transaction;
	public String openId;
}
