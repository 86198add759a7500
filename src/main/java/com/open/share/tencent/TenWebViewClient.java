package com.open.share.tencent;

import com.open.share.AuthorizeActivity;
import com.open.share.OpenWebViewClient;

public class TenWebViewClient extends OpenWebViewClient {
	public TenWebViewClient(AuthorizeActivity auth) {
		super(auth);
	}
}
