package com.tencent.mm.sdk.openapi;

/** Stand-in for the old WeChat SDK (not served): a text to share. */
public class WXTextObject {
	public String text;
}
