/*
 * Posts a status with an image to Weibo. loadData URL-encodes the text, fixes the coordinates at
 * 0.0, and hands the parameters and the Bundle's image path to SFormBodyUtil to build reqPostDate.
 * handleData maps the JSON reply to an OpenResponse, adding the original picture URL on success.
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
import com.open.share.utils.LogUtil;
import com.open.share.utils.SharedPreferenceUtil;

import java.net.URLEncoder;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class S_StatusUpload extends SinaNetRunnable {
	private Bundle mBundle;
	public S_StatusUpload(Bundle bundle,IOpenResponse listener) {
		this.mBundle=bundle;
		this.listener=listener;
	}
	
	@Override
	public void loadData() {
		reqMethod = NetRunnable.Method.POST;
		reqUrl = "https://api.weibo.com/2/statuses/upload.json";
		SinaTokenBean genericToken_Bean = new SinaTokenBean();
		SharedPreferenceUtil.Fetch(ContextMgr.getContext(), OpenManager
				.getInstatnce().getSpName(1), genericToken_Bean);
		formMultParamList.add(new BasicNameValuePair("access_token",
				genericToken_Bean.access_token));

		// URLEncoder.encode throws NullPointerException when bundle_key_text is missing, and it
		// turns spaces into '+' before the body is built.
		formMultParamList.add(new BasicNameValuePair("status", URLEncoder.encode(this.mBundle.getString("bundle_key_text"))));
		formMultParamList.add(new BasicNameValuePair("lat", "0.0"));
		formMultParamList.add(new BasicNameValuePair("long", "0.0"));

		byte[] data = SFormBodyUtil.getData(reqHeards, formMultParamList, this.mBundle.getString("bundle_key_imgpath"));
		reqPostDate = data;
	}

	@Override
	public void handleData() {
		String result = HttpEntityReadUtil.getString(readObj);
		LogUtil.v("StatusUploadMsg handleData():", "---"+result);
		if (!TextUtils.isEmpty(result)) {
			OpenResponse res = new OpenResponse();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				if (jsonObject != null) {
					// A missing error_code means success (ret 0); a nonzero code is copied into
					// both ret and errcode.
					res.ret = jsonObject.optInt("error_code", 0);
					if (res.ret != 0) {
						res.errcode = jsonObject.optInt("error_code",-1);
						res.errmsg = jsonObject.optString("error","");
						// Duplicate content is reported with its own result code
						if (!TextUtils.isEmpty(res.errmsg) && res.errmsg.indexOf("repeat")!=-1) {
							res.ret=2;
						}
					}else{
						// On success, backObj is set to the original_pic string only when that key
						// is present; otherwise it keeps whatever OpenResponse starts with.
						if (jsonObject.has("original_pic")) {
							res.backObj=jsonObject.optString("original_pic");
							LogUtil.v("sina original_pic:", ""+res.backObj.toString());
						}
					}
					resObj = res;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
