package com.open.share.renren;

import com.open.share.OpenShareImpl;

/**
 * 人人网授权。
 */
public class RenrenShareImpl extends OpenShareImpl {
	public RenrenShareImpl() {
		super(5, "https://graph.renren.com/oauth/authorize?response_type=code&client_id=YOUR_RENREN_APP_KEY");
	}
}
