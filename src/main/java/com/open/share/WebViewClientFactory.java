/*
 * Picks a WebViewClient for the same destination codes OpenFactory uses, and hands each client the
 * AuthorizeActivity it serves.
 */
package com.open.share;

import android.webkit.WebViewClient;

import com.open.share.douban.DoubanWebViewClient;
import com.open.share.renren.RenrenWebViewClient;
import com.open.share.sina.SinaWebViewClient;
import com.open.share.tencent.TenWebViewClient;

public class WebViewClientFactory {

	public static WebViewClient produce(int destType, AuthorizeActivity auth) {
		// Codes other than 1, 2, 4 and 5 reach the empty default, so the method returns null for
		// them.
		WebViewClient ret = null;
		switch (destType) {
		case 1:
			ret = new SinaWebViewClient(auth);
			break;
		case 2:
			ret = new TenWebViewClient(auth);
			break;
		case 5:
			ret = new RenrenWebViewClient(auth);
			break;
		case 4:
			ret = new DoubanWebViewClient(auth);
			break;
		default:
		}
		return ret;
	}

}
