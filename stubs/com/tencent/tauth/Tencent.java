package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QQ SDK (not served): shares the bundle's title, summary and link through the
 * QQ app's share intent when QQ is installed, else reports an error to the listener.
 */
public class Tencent {
	private static final String QQ = "com.tencent.mobileqq";

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		try {
			activity.getPackageManager().getPackageInfo(QQ, 0);
		} catch (Exception e) {
			listener.onError(new UiError(-1, "QQ is not installed", QQ));
			return;
		}
		String text = params.getString("title", "") + " " + params.getString("summary", "") + " "
				+ params.getString("targetUrl", "");
		activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage(QQ).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, text.trim()));
		listener.onComplete(null);
	}
}
