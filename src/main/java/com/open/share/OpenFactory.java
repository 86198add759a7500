/*
 * Maps an integer destination code to a new IShare implementation: 1 gives Sina, 2 Tencent, 4
 * Douban and 5 Renren.
 */
package com.open.share;

import com.open.share.douban.DoubanShareImpl;
import com.open.share.interfaces.IShare;
import com.open.share.renren.RenrenShareImpl;
import com.open.share.sina.SinaShareImpl;
import com.open.share.tencent.TenShareImpl;

/**
 * 
 * @描述:   第三方站点登录，分享的统一对象Factory
 */
public class OpenFactory {

	public static IShare produce(int destType) {
		// Stays null for any unlisted code, such as 3, so callers get null rather than an
		// exception.
		IShare ret = null;
		switch (destType) {
		case 1:
			ret = new SinaShareImpl();
			break;
		case 2:
			ret = new TenShareImpl();
			break;
		case 4:
			ret = new DoubanShareImpl();
			break;
		case 5:
			ret = new RenrenShareImpl();
			break;
		default:
			break;
		}
		return ret;
	}
}
