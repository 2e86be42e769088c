// Stand-in for the WeChat SDK's WXMediaMessage: a shared message, its content object (text or
// image), description and thumbnail.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	/** The content of a message: WXTextObject or WXImageObject. */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;

	public String description;

	public byte[] thumbData;
}
