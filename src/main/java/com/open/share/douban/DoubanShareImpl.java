package com.open.share.douban;

import com.open.share.OpenShareImpl;

/**
 * 豆瓣授权。
 */
public class DoubanShareImpl extends OpenShareImpl {
	public DoubanShareImpl() {
		super(4, "https://www.douban.com/service/auth2/auth?response_type=code&client_id=YOUR_DOUBAN_APP_KEY");
	}
}
