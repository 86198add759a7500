/*
 * Posts a Tencent Weibo status that references a picture by URL. loadData fills formMultParamList
 * with the stored token's OAuth fields, the text, fixed 0.0 coordinates and the bundle_key_picurl
 * value. TFormBodyUtil then encodes these into reqPostDate. handleData converts the JSON reply to
 * an OpenResponse, maps "repeat" errors to ret 2, and on ret 3 clears the stored token and
 * broadcasts com.open.share.auth.
 */
package com.open.share.tencent.api;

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
import com.open.share.utils.LogUtil;
import com.open.share.utils.SharedPreferenceUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class T_StatusUploadUrl extends TenNetRunnable {
	private Bundle mBundle;
	public T_StatusUploadUrl(Bundle bundle,IOpenResponse listener) {
		this.mBundle=bundle;
		this.listener=listener;
	}
	
	@Override
	public void loadData() {
		reqMethod = NetRunnable.Method.POST;
		reqUrl = "https://open.t.qq.com/api/t/add_pic_url";
		TenTokenBean mTencentWeiboTokenBean = new TenTokenBean();
		SharedPreferenceUtil.Fetch(ContextMgr.getContext(), OpenManager
				.getInstatnce().getSpName(2), mTencentWeiboTokenBean);
		formMultParamList.add(new BasicNameValuePair("oauth_consumer_key", "YOUR_TENCENT_APP_KEY"));
		formMultParamList.add(new BasicNameValuePair("access_token", mTencentWeiboTokenBean.access_token));
		formMultParamList.add(new BasicNameValuePair("openid", mTencentWeiboTokenBean.openid));
		formMultParamList.add(new BasicNameValuePair("clientip", IpUtils.getPsdnIp()));
		formMultParamList.add(new BasicNameValuePair("oauth_version", "2.a"));
		formMultParamList.add(new BasicNameValuePair("scope", "all"));
		
		formMultParamList.add(new BasicNameValuePair("format", "json"/*输出的格式*/));
		formMultParamList.add(new BasicNameValuePair("content", this.mBundle.getString("bundle_key_text")));
		formMultParamList.add(new BasicNameValuePair("clientip",IpUtils.getPsdnIp()));
		// jing and wei are always sent as 0.0, whatever the Bundle holds, unlike T_StatusUpdate,
		// which reads the location keys.
		formMultParamList.add(new BasicNameValuePair("jing", "0.0"));
		formMultParamList.add(new BasicNameValuePair("wei", "0.0"));
		formMultParamList.add(new BasicNameValuePair("pic_url", this.mBundle.getString("bundle_key_picurl")));
		formMultParamList.add(new BasicNameValuePair("syncflag", "0"));

		byte[] data = TFormBodyUtil.getPostData(reqHeards, formMultParamList);
		reqPostDate = data;
	}	

	@Override
	public void handleData() {
		String result = HttpEntityReadUtil.getString(readObj);
		LogUtil.v("T_StatusUploadUrlMsg handleData():", "---"+result);
		if (!TextUtils.isEmpty(result)) {
			OpenResponse res = new OpenResponse();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					// A missing ret means failure here (default 1); errcode and msg are read only
					// when ret is nonzero.
					res.ret = jsonObject.optInt("ret", 1);
					if (res.ret != 0) {
						res.errcode = jsonObject.optInt("errcode",-1);
						res.errmsg = jsonObject.optString("msg","");
						// Example: ret 4 with a msg containing "repeat" becomes ret 2, and errcode
						// keeps its value. Because ret is rewritten before the check below, a
						// "repeat" message that came with ret 3 ends up as 2 and does not clear
						// the token.
						if (!TextUtils.isEmpty(res.errmsg )) {
							if (res.errmsg .indexOf("repeat")!=-1) {
								res.ret=2;
							}
						}
					} 
					if(res.ret==3/*Auth失效*/){
						// ret 3 clears the Tencent token store and broadcasts with
						// bundle_key_open=2. resObj is still assigned, so the listener receives
						// ret 3.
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
