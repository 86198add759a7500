/*
 * Shared base for Weibo requests. It holds the form parameters that subclasses fill in loadData,
 * and execute sends the request through SinaHttpUtil according to reqMethod.
 */
package com.open.share.sina.api;

import com.open.share.net.NetRunnable;
import com.open.share.sina.SinaHttpUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public abstract class SinaNetRunnable extends NetRunnable {
	public ArrayList<BasicNameValuePair> formMultParamList = new ArrayList<BasicNameValuePair>(0);
	@Override
	public void execute() {
		// Try the request at most twice until a response is read
		while (mRequestCount < 2) {
			mRequestCount++;
			if (reqMethod == Method.GET) {
				readObj = SinaHttpUtil.handleGet(this);
			}else if (reqMethod == Method.POST) {
				readObj = SinaHttpUtil.handlePost(this);
			}

			if (readObj != null) {
				break;
			}
		}
		// Emptying the list after the attempts means a later loadData starts from no parameters
		// instead of appending to the old ones.
		formMultParamList.clear();
	}
	
}
