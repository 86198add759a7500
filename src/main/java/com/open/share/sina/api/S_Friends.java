/*
 * Builds a GET request for a Weibo user's friend list. loadData fills the request fields inherited
 * from the base runnable, using the caller's Bundle and the stored Sina token. handleData puts the
 * raw response body into resObj as a String, without parsing it.
 */
package com.open.share.sina.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.open.share.ContextMgr;
import com.open.share.OpenManager;
import com.open.share.interfaces.IOpenResponse;
import com.open.share.net.NetRunnable;
import com.open.share.sina.SinaTokenBean;
import com.open.share.utils.HttpEntityReadUtil;
import com.open.share.utils.LogUtil;
import com.open.share.utils.SharedPreferenceUtil;

import org.apache.http.message.BasicNameValuePair;

public class S_Friends extends SinaNetRunnable{
	private Bundle mBundle;
	public S_Friends(Bundle bundle,IOpenResponse listener) {
		this.mBundle=bundle;
		this.listener=listener;
	}
	
	@Override
	public void loadData() {
		reqMethod = NetRunnable.Method.GET;
		reqUrl = "https://api.weibo.com/2/friendships/friends.json";
		SinaTokenBean mTokenBean = new SinaTokenBean();
		SharedPreferenceUtil.Fetch(ContextMgr.getContext(), OpenManager
				.getInstatnce().getSpName(1), mTokenBean);
		// Missing Bundle keys read as 0, so an empty Bundle sends count=0 and cursor=0.
		int pageIndex = this.mBundle.getInt("bundle_key_pageIndex");
		int perPageSize = this.mBundle.getInt("bundle_key_perPageSize");
		String uid=this.mBundle.getString("bundle_key_uid");
		// Fall back to the logged-in user when no uid is given
		if(TextUtils.isEmpty(uid)){
			uid=mTokenBean.uid;
		}
		reqGetParams.add(new BasicNameValuePair("access_token",mTokenBean.access_token));
		reqGetParams.add(new BasicNameValuePair("uid", uid));
		reqGetParams.add(new BasicNameValuePair("count", perPageSize+""));
		reqGetParams.add(new BasicNameValuePair("cursor", pageIndex+""));
	}

	@Override
	public void handleData() {
		String result = HttpEntityReadUtil.getString(readObj);
		// resObj holds the unparsed text, so callers must parse the JSON themselves.
		resObj = result;
		LogUtil.v("S_Friends handleData():", "---"+result);
	}
}
