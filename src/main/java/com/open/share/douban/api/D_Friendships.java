/*
 * Sends a Douban POST that creates a follow relationship for a user id taken from a Bundle. It
 * reuses SinaNetRunnable's inherited request fields and the SFormBodyUtil form encoder.
 */
package com.open.share.douban.api;

import android.os.Bundle;

import com.open.share.interfaces.IOpenResponse;
import com.open.share.net.NetRunnable;
import com.open.share.sina.SFormBodyUtil;
import com.open.share.sina.api.SinaNetRunnable;
import com.open.share.utils.HttpEntityReadUtil;
import com.open.share.utils.LogUtil;

import org.apache.http.message.BasicNameValuePair;

/**
 * 描述: 创建一个关注关系 https://api.douban.com/shuo/v2/friendships/create
 */
public class D_Friendships extends SinaNetRunnable {
	private Bundle mBundle;

	public D_Friendships(Bundle bundle, IOpenResponse li) {
		mBundle = bundle;
		listener = li;
	}

	@Override
	public void loadData() {
		reqMethod = NetRunnable.Method.POST;
		reqUrl = "https://api.douban.com/shuo/v2/friendships/create";

		formMultParamList.add(new BasicNameValuePair("source", ""));
		// The user id is read from bundle_key_uid, and Bundle.getString gives null when that key
		// is absent.
		formMultParamList.add(new BasicNameValuePair("user_id", mBundle.getString("bundle_key_uid")));
		byte[] postBody = SFormBodyUtil.getData(reqHeards, formMultParamList, null);
		reqPostDate = postBody;
	}

	@Override
	public void handleData() {
		// Only logs the response body; unlike D_Status, it leaves resObj unset.
		String str = HttpEntityReadUtil.getString(readObj);
		LogUtil.v("D_Friendships handleData():", "---" + str + "");
	}

}
