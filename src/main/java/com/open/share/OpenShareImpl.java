package com.open.share;

import android.app.Activity;
import android.content.Intent;

import com.open.share.interfaces.IShare;

/**
 * 站点授权的公共部分：用站点的授权地址打开AuthorizeActivity。
 */
public class OpenShareImpl implements IShare {
	private final int destType;
	private final String authorizeUrl;

	public OpenShareImpl(int destType, String authorizeUrl) {
		this.destType = destType;
		this.authorizeUrl = authorizeUrl;
	}

	@Override
	public void authorize(int requestCode, Activity activity) {
		ContextMgr.setContext(activity);
		activity.startActivityForResult(new Intent(activity, AuthorizeActivity.class)
				.putExtra("bundle_key_open", destType)
				.putExtra("bundle_key_url", authorizeUrl + "&redirect_uri=" + OpenWebViewClient.REDIRECT_URI),
				requestCode);
	}
}
