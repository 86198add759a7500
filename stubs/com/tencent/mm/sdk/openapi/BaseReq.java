package com.tencent.mm.sdk.openapi;

/** Stand-in for the old WeChat SDK (not served): a request to WeChat. */
public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
