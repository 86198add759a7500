package com.open.share.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.open.share.ContextMgr;
import com.open.share.OpenShareImpl;
import com.open.share.interfaces.IOpenResponse;
import com.open.share.net.NetRunnable;
import com.open.share.net.OpenResponse;
import com.open.share.sina.api.S_StatusUpdate;
import com.open.share.sina.api.S_StatusUpload;

/**
 * 新浪微博：授权，发微博（有bundle_key_imgpath时带图），结果以com.open.share.send广播。
 */
public class SinaShareImpl extends OpenShareImpl {
	public static final String APP_KEY = "YOUR_SINA_APP_KEY";

	public SinaShareImpl() {
		super(1, "https://api.weibo.com/oauth2/authorize?response_type=code&client_id=" + APP_KEY);
	}

	/** 客户端授权返回：把code按网页授权的同一广播发出。 */
	public static void getSsoAuthorizeResult(int requestCode, int resultCode, Intent data, Activity activity) {
		String code = data == null ? null : data.getStringExtra("code");
		activity.sendBroadcast(new Intent("com.open.share.auth").setPackage(activity.getPackageName())
				.putExtra("bundle_key_open", 1)
				.putExtra("bundle_key_auth", !TextUtils.isEmpty(code))
				.putExtra("bundle_key_code", code == null ? "" : code));
	}

	public Runnable shareStatus(Bundle bundle, IOpenResponse listener, String imgPath) {
		if (imgPath != null) {
			bundle.putString("bundle_key_imgpath", imgPath);
		}
		final NetRunnable request = TextUtils.isEmpty(bundle.getString("bundle_key_imgpath"))
				? new S_StatusUpdate(bundle, listener) : new S_StatusUpload(bundle, listener);
		return new Runnable() {
			@Override
			public void run() {
				request.run();
				OpenResponse res = request.resObj instanceof OpenResponse ? (OpenResponse) request.resObj : null;
				ContextMgr.getContext().sendBroadcast(new Intent("com.open.share.send")
						.putExtra("bundle_key_open", 1)
						.putExtra("bundle_key_ret", res == null ? -1 : res.ret)
						.putExtra("bundle_key_err", res == null ? -1 : res.errcode));
			}
		};
	}
}
