package com.open.share.tencent;

import com.open.share.OpenShareImpl;

/**
 * 腾讯微博授权。
 */
public class TenShareImpl extends OpenShareImpl {
	public TenShareImpl() {
		super(2, "https://open.t.qq.com/cgi-bin/oauth2/authorize?response_type=code&client_id=YOUR_TENCENT_APP_KEY");
	}
}
