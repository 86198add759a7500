/*
 * Posts a text status to Weibo. loadData puts the stored access token, the text and the
 * coordinates from the Bundle into formMultParamList, then encodes them with SFormBodyUtil into
 * reqPostDate. handleData turns the JSON reply into an OpenResponse stored in resObj.
 */
package com.open.share.sina.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.open.share.ContextMgr;
import com.open.share.OpenManager;
import com.open.share.interfaces.IOpenResponse;
import com.open.share.net.NetRunnable;
import com.open.share.net.OpenResponse;
import com.open.share.sina.SFormBodyUtil;
import com.open.share.sina.SinaTokenBean;
import com.open.share.utils.HttpEntityReadUtil;
import com.open.share.utils.SharedPreferenceUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class S_StatusUpdate extends SinaNetRunnable {
	private Bundle mBundle;
	public S_StatusUpdate(Bundle bundle,IOpenResponse listener) {
		this.mBundle=bundle;
		this.listener=listener;
	}
	
	@Override
	public void loadData() {
		reqMethod = NetRunnable.Method.POST;
		reqUrl = "https://api.weibo.com/2/statuses/update.json";
		SinaTokenBean genericToken_Bean = new SinaTokenBean();
		SharedPreferenceUtil.Fetch(ContextMgr.getContext(), OpenManager
				.getInstatnce().getSpName(1), genericToken_Bean);
		formMultParamList.add(new BasicNameValuePair("access_token",
				genericToken_Bean.access_token));

		formMultParamList.add(new BasicNameValuePair("status", this.mBundle.getString("bundle_key_text")));
		formMultParamList.add(new BasicNameValuePair("lat", this.mBundle.getString("bundle_key_latitude")));
		formMultParamList.add(new BasicNameValuePair("long", this.mBundle.getString("bundle_key_longitude")));

		// null is passed where S_StatusUpload passes the image path, so the body is built from the
		// form parameters alone.
		byte[] data = SFormBodyUtil.getData(reqHeards, formMultParamList, null);
		reqPostDate = data;
	}

	@Override
	public void handleData() {
		String result = HttpEntityReadUtil.getString(readObj);
		// An empty body, or text that is not valid JSON, leaves resObj unassigned by this method.
		if (!TextUtils.isEmpty(result)) {
			OpenResponse res = new OpenResponse();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					// A reply without error_code counts as success: ret stays 0 and no error
					// fields are set. For example, {"error_code":10,"error":"x"} gives ret=10,
					// errcode=10 and errmsg="x".
					res.ret = jsonObject.optInt("error_code", 0);
					if (res.ret != 0) {
						res.errcode = jsonObject.optInt("error_code",-1);
						res.errmsg = jsonObject.optString("error","");
					}
					resObj = res;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
