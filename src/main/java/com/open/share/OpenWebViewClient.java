package com.open.share;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 各站点授权页的WebViewClient：页面跳到回调地址时取出code（或error）交给AuthorizeActivity。
 */
public class OpenWebViewClient extends WebViewClient {
	public static final String REDIRECT_URI = "https://earthquakewarning.example/oauth";
	private final AuthorizeActivity auth;

	public OpenWebViewClient(AuthorizeActivity auth) {
		this.auth = auth;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!url.startsWith(REDIRECT_URI)) {
			return false;
		}
		String code = Uri.parse(url).getQueryParameter("code");
		auth.finishAuthorize(code != null, code == null ? "" : code);
		return true;
	}
}
