/*
 * Posts a text status to Douban with a bearer token restored from shared preferences, then turns
 * the JSON reply into an OpenResponse code. loadData fills the inherited method, URL, header and
 * body fields, and handleData reads readObj and stores its verdict in resObj.
 */
package com.open.share.douban.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.open.share.ContextMgr;
import com.open.share.OpenManager;
import com.open.share.douban.DoubanTokenBean;
import com.open.share.interfaces.IOpenResponse;
import com.open.share.net.NetRunnable;
import com.open.share.net.OpenResponse;
import com.open.share.sina.SFormBodyUtil;
import com.open.share.sina.api.SinaNetRunnable;
import com.open.share.utils.HttpEntityReadUtil;
import com.open.share.utils.LogUtil;
import com.open.share.utils.SharedPreferenceUtil;

import java.net.URLEncoder;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述: 广播一句话 https://api.douban.com/shuo/v2/statuses/
 */
public class D_Status extends SinaNetRunnable {
	private Bundle mBundle;

	public D_Status(Bundle bundle, IOpenResponse li) {
		mBundle = bundle;
		listener = li;
	}

	@Override
	public void loadData() {
		reqMethod = NetRunnable.Method.POST;
		reqUrl = "https://api.douban.com/shuo/v2/statuses/";

		DoubanTokenBean tokenBean = new DoubanTokenBean();
		Context mContext = ContextMgr.getContext();
		// Fills tokenBean from the preference file that OpenManager names for code 4, the code
		// OpenFactory maps to DoubanShareImpl.
		SharedPreferenceUtil.Fetch(mContext, OpenManager.getInstatnce().getSpName(4), tokenBean);
		reqHeards.add(new BasicNameValuePair("Authorization", "Bearer " + tokenBean.access_token));
		formMultParamList.add(new BasicNameValuePair("source", ""));
		// The one-argument URLEncoder.encode encodes the text with the platform default charset.
		formMultParamList.add(new BasicNameValuePair("text", URLEncoder.encode(mBundle.getString("bundle_key_text"))));

		// The Authorization header is added before getData runs, so it is already in reqHeards
		// when the body is built.
		byte[] postBody = SFormBodyUtil.getData(reqHeards, formMultParamList, null);
		reqPostDate = postBody;
	}
	
	/**
	 * 接口串：https://api.douban.com/shuo/v2/statuses/
	 * 返回：
	 *{"msg":"重复的内容 ","code":2005,"request":"/shuo/v2/statuses/"}
	 */
	@Override
	public void handleData() {
		String str = HttpEntityReadUtil.getString(readObj);
		LogUtil.v("D_Status handleData():", "---" + str + "");
		if (!TextUtils.isEmpty(str)) {
			// resObj is set only for a non-empty reply; if parsing then fails, it still holds this
			// OpenResponse with ret untouched.
			OpenResponse ret = new OpenResponse();
			resObj = ret;
			try {
				JSONObject jsonObject = new JSONObject(str);
				if (jsonObject != null) {
					String id = jsonObject.optString("id");
					String msg = jsonObject.optString("msg");
					// 0: success, 1: failed
					ret.ret = (id.length() > 0) ? 0 : 1;
					// For the duplicate reply shown above, the missing id first gives 1, then the
					// msg contains 重复 and ret becomes 2.
					if (!TextUtils.isEmpty(msg)) {
						if(msg.indexOf("重复") != -1){
							// 2: repeated content
							ret.ret = 2;
						}
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
