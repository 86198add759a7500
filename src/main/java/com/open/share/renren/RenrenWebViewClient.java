package com.open.share.renren;

import com.open.share.AuthorizeActivity;
import com.open.share.OpenWebViewClient;

public class RenrenWebViewClient extends OpenWebViewClient {
	public RenrenWebViewClient(AuthorizeActivity auth) {
		super(auth);
	}
}
