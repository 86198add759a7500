package com.open.share.douban;

import com.open.share.AuthorizeActivity;
import com.open.share.OpenWebViewClient;

public class DoubanWebViewClient extends OpenWebViewClient {
	public DoubanWebViewClient(AuthorizeActivity auth) {
		super(auth);
	}
}
