package com.open.share.tencent.api;

import com.open.share.net.NetRunnable;
import com.open.share.sina.SinaHttpUtil;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 腾讯微博的请求：表单参数列表，发送一次。
 */
public abstract class TenNetRunnable extends NetRunnable {
	public ArrayList<BasicNameValuePair> formMultParamList = new ArrayList<BasicNameValuePair>(0);

	@Override
	public void execute() {
		readObj = reqMethod == Method.GET ? SinaHttpUtil.handleGet(this) : SinaHttpUtil.handlePost(this);
		formMultParamList.clear();
	}
}
