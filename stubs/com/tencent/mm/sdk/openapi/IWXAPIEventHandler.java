package com.tencent.mm.sdk.openapi;

/** Stand-in for the old WeChat SDK (not served). */
public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
