package com.open.share.net;

import android.os.Handler;
import android.os.Looper;

import com.open.share.interfaces.IOpenResponse;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 一次站点请求：loadData()填好请求，execute()发送并把应答体放进readObj，handleData()解析成resObj，
 * 之后在主线程回调listener。
 */
public abstract class NetRunnable implements Runnable {
	public enum Method {
		GET, POST
	}

	public Method reqMethod;
	public String reqUrl;
	public ArrayList<BasicNameValuePair> reqHeards = new ArrayList<BasicNameValuePair>();
	public ArrayList<BasicNameValuePair> reqGetParams = new ArrayList<BasicNameValuePair>();
	public byte[] reqPostDate;
	public int mRequestCount;
	/** 应答体（byte[]），请求失败为null。 */
	public Object readObj;
	public Object resObj;
	public IOpenResponse listener;
	public int token;

	public abstract void loadData();

	public abstract void execute();

	public abstract void handleData();

	@Override
	public void run() {
		loadData();
		execute();
		handleData();
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.response(token, resObj);
				}
			});
		}
	}
}
