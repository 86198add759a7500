package com.open.share.sina.api;

import android.content.Intent;
import android.text.TextUtils;

import com.open.share.ContextMgr;
import com.open.share.OpenManager;
import com.open.share.OpenWebViewClient;
import com.open.share.interfaces.IOpenResponse;
import com.open.share.net.NetRunnable;
import com.open.share.net.OpenResponse;
import com.open.share.sina.SFormBodyUtil;
import com.open.share.sina.SinaShareImpl;
import com.open.share.sina.SinaTokenBean;
import com.open.share.utils.HttpEntityReadUtil;
import com.open.share.utils.SharedPreferenceUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用授权code换新浪token，保存后广播com.open.share.token（bundle_key_ret为0表示成功）。
 */
public class S_AccessToken extends SinaNetRunnable {
	private final String code;

	public S_AccessToken(String code, IOpenResponse listener) {
		this.code = code;
		this.listener = listener;
	}

	@Override
	public void loadData() {
		reqMethod = NetRunnable.Method.POST;
		reqUrl = "https://api.weibo.com/oauth2/access_token";
		formMultParamList.add(new BasicNameValuePair("client_id", SinaShareImpl.APP_KEY));
		formMultParamList.add(new BasicNameValuePair("grant_type", "authorization_code"));
		formMultParamList.add(new BasicNameValuePair("code", code));
		formMultParamList.add(new BasicNameValuePair("redirect_uri", OpenWebViewClient.REDIRECT_URI));
		reqPostDate = SFormBodyUtil.getData(reqHeards, formMultParamList, null);
	}

	@Override
	public void handleData() {
		OpenResponse res = new OpenResponse();
		res.ret = -1;
		res.errcode = -1;
		String result = HttpEntityReadUtil.getString(readObj);
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject json = new JSONObject(result);
				SinaTokenBean bean = new SinaTokenBean();
				bean.access_token = json.optString("access_token", "");
				bean.uid = json.optString("uid", "");
				long expiresIn = json.optLong("expires_in", 0);
				bean.expires_time = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0;
				if (!TextUtils.isEmpty(bean.access_token)) {
					SharedPreferenceUtil.Save(ContextMgr.getContext(), OpenManager.getInstatnce().getSpName(1), bean);
					res.ret = 0;
					res.errcode = 0;
				} else {
					res.errcode = json.optInt("error_code", -1);
					res.errmsg = json.optString("error", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		resObj = res;
		ContextMgr.getContext().sendBroadcast(new Intent("com.open.share.token")
				.putExtra("bundle_key_ret", res.ret).putExtra("bundle_key_err", res.errcode));
	}
}
