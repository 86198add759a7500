/*
 * Posts a text status to Tencent Weibo. loadData reads the stored Tencent token and adds the
 * content, coordinates and OAuth fields to formMultParamList. TFormBodyUtil then encodes them into
 * reqPostDate. handleData maps the JSON reply to an OpenResponse, and when ret is 3 it clears the
 * stored Tencent token and broadcasts com.open.share.auth.
 */
package com.open.share.tencent.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.open.share.ContextMgr;
import com.open.share.OpenManager;
import com.open.share.interfaces.IOpenResponse;
import com.open.share.net.NetRunnable;
import com.open.share.net.OpenResponse;
import com.open.share.tencent.TFormBodyUtil;
import com.open.share.tencent.TenTokenBean;
import com.open.share.utils.HttpEntityReadUtil;
import com.open.share.utils.IpUtils;
import com.open.share.utils.SharedPreferenceUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class T_StatusUpdate extends TenNetRunnable {
	private Bundle mBundle;
	public T_StatusUpdate(Bundle bundle,IOpenResponse listener,Context context) {
		this.mBundle=bundle;
		this.listener=listener;
	}
	
	@Override
	public void loadData() {
		reqMethod = NetRunnable.Method.POST;
		reqUrl = "https://open.t.qq.com/api/t/add";
		TenTokenBean mTencentWeiboTokenBean = new TenTokenBean();
		SharedPreferenceUtil.Fetch(ContextMgr.getContext(), OpenManager.getInstatnce().getSpName(2),
				mTencentWeiboTokenBean);
		formMultParamList.add(new BasicNameValuePair("format", "json"));

		formMultParamList.add(new BasicNameValuePair("content", this.mBundle.getString("bundle_key_text")));
		// Bundle.getString returns null for missing longitude or latitude keys, and those nulls
		// are passed to TFormBodyUtil as they are.
		formMultParamList.add(new BasicNameValuePair("longitude", this.mBundle.getString("bundle_key_longitude")));
		formMultParamList.add(new BasicNameValuePair("latitude", this.mBundle.getString("bundle_key_latitude")));
		formMultParamList.add(new BasicNameValuePair("syncflag", "0"));
		
		formMultParamList.add(new BasicNameValuePair("oauth_consumer_key", "YOUR_TENCENT_APP_KEY"));
		formMultParamList.add(new BasicNameValuePair("access_token", mTencentWeiboTokenBean.access_token));
		formMultParamList.add(new BasicNameValuePair("openid", mTencentWeiboTokenBean.openid));
		formMultParamList.add(new BasicNameValuePair("clientip", IpUtils.getPsdnIp()));
		formMultParamList.add(new BasicNameValuePair("oauth_version", "2.a"));
		formMultParamList.add(new BasicNameValuePair("scope", "all"));
		
		byte[] data = TFormBodyUtil.getPostData(reqHeards, formMultParamList);
		reqPostDate = data;
	}

	@Override
	public void handleData() {
		String result = HttpEntityReadUtil.getString(readObj);
		if (!TextUtils.isEmpty(result)) {
			OpenResponse res = new OpenResponse();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					// A reply with no ret field counts as failure (ret 1), unlike the Weibo
					// classes, where a missing error_code means success. errcode and msg are
					// copied only when ret is nonzero.
					res.ret = jsonObject.optInt("ret", 1);
					if (res.ret != 0) {
						res.errcode = jsonObject.optInt("errcode",-1);
						res.errmsg = jsonObject.optString("msg","");
					} 
					if(res.ret==3/*Auth失效*/){
						// Clears the token store that loadData reads, then broadcasts with
						// bundle_key_open=2, the same number given to getSpName. resObj is still
						// assigned afterwards, so the listener receives ret 3.
						SharedPreferenceUtil.clear(ContextMgr.getContext(), OpenManager
		    					.getInstatnce().getSpName(2));
						Intent sendIntent_auth = new Intent();
						sendIntent_auth
								.setAction("com.open.share.auth");
						sendIntent_auth.putExtra("bundle_key_open", 2);
						ContextMgr.getContext().sendBroadcast(sendIntent_auth);
					}
					resObj = res;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
