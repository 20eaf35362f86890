// Stand-in for the WeChat SDK (com.tencent.mm.sdk), for running the app here: the called members only.
// No WeChat client is installed here; this answers as the real SDK does then (nothing registered, nothing
// sent) and never makes a signed-in user or a successful share.
package com.tencent.mm.sdk.modelmsg;

/** A message to share: title, description, thumbnail bytes and the shared object. */
public final class WXMediaMessage {

	/** What a message carries (a web page, ...). */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	/**
	 * Not checked here, where the WeChat SDK's checkArgs rejects a thumbnail over 32 KB.
	 */
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
