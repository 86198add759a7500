/*
 * Fetches the profile of the stored Tencent token's user with a GET request carrying that token's
 * OAuth fields. It then copies name and head from the reply's data object into a TenUserInfo
 * placed in resObj.
 */
package com.open.share.tencent.api;

import android.util.Log;

import com.open.share.ContextMgr;
import com.open.share.OpenManager;
import com.open.share.interfaces.IOpenResponse;
import com.open.share.net.NetRunnable;
import com.open.share.tencent.TenTokenBean;
import com.open.share.tencent.TenUserInfo;
import com.open.share.utils.HttpEntityReadUtil;
import com.open.share.utils.IpUtils;
import com.open.share.utils.SharedPreferenceUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class T_UserInfo extends TenNetRunnable {
	
	public T_UserInfo(IOpenResponse listener) {
		this.listener=listener;
	}
	
	@Override
	public void loadData() {
		reqMethod = NetRunnable.Method.GET;
		reqUrl = "https://open.t.qq.com/api/user/info";
		TenTokenBean mTencentWeiboTokenBean = new TenTokenBean();
		SharedPreferenceUtil.Fetch(ContextMgr.getContext(), OpenManager
				.getInstatnce().getSpName(2), mTencentWeiboTokenBean);
		reqGetParams.add(new BasicNameValuePair("oauth_consumer_key", "YOUR_TENCENT_APP_KEY"));
		reqGetParams.add(new BasicNameValuePair("access_token", mTencentWeiboTokenBean.access_token));
		reqGetParams.add(new BasicNameValuePair("openid", mTencentWeiboTokenBean.openid));
		reqGetParams.add(new BasicNameValuePair("clientip", IpUtils.getPsdnIp()));
		reqGetParams.add(new BasicNameValuePair("oauth_version", "2.a"));
		reqGetParams.add(new BasicNameValuePair("scope", "all"));
		reqGetParams.add(new BasicNameValuePair("format", "json"/*输出的格式*/));
	}

	@Override
	public void handleData() {
		String result = HttpEntityReadUtil.getString(readObj);
		Log.v("T_UserInfoMsg handleData():", "---"+result);
		try {
			// Any failure here is caught and logged, leaving resObj unassigned by this method.
			// That includes a null result, text that is not JSON, or a missing data object, since
			// getJSONObject throws for that.
			JSONObject jsContent = new JSONObject(result);
			if (jsContent != null) {
				TenUserInfo info=new TenUserInfo();
				info.name = jsContent.getJSONObject("data").optString("name", "");
				// "/100" is appended even when head is empty, so a missing head yields "/100", and
				// a head of X becomes "X/100".
				info.head = jsContent.getJSONObject("data").optString("head", "")+"/100";
				resObj = info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
