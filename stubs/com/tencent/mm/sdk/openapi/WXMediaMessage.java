package com.tencent.mm.sdk.openapi;

/** Stand-in for the old WeChat SDK (not served): a message to share. */
public class WXMediaMessage {
	public WXTextObject mediaObject;
	public String description;
}
