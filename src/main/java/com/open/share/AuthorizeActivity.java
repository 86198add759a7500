package com.open.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.brivitor.earthquakewarning.util.Util;

/**
 * 网页授权：打开站点的授权页（bundle_key_url），WebViewClient截到回调地址后广播结果并关闭。
 */
public class AuthorizeActivity extends Activity {
	public int destType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		destType = getIntent().getIntExtra("bundle_key_open", 0);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(WebViewClientFactory.produce(destType, this));
		setContentView(webView);
		webView.loadUrl(Util.address(getIntent().getStringExtra("bundle_key_url")));
	}

	/** 广播授权结果：com.open.share.auth，带bundle_key_open、bundle_key_auth、bundle_key_code。 */
	public void finishAuthorize(boolean success, String code) {
		Intent intent = new Intent("com.open.share.auth");
		intent.setPackage(getPackageName());
		intent.putExtra("bundle_key_open", destType);
		intent.putExtra("bundle_key_auth", success);
		intent.putExtra("bundle_key_code", code);
		sendBroadcast(intent);
		setResult(success ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
