package com.open.share.sina;

import com.open.share.AuthorizeActivity;
import com.open.share.OpenWebViewClient;

public class SinaWebViewClient extends OpenWebViewClient {
	public SinaWebViewClient(AuthorizeActivity auth) {
		super(auth);
	}
}
