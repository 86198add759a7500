package com.open.share.douban;

/**
 * 授权信息，由SharedPreferenceUtil按字段名存取。
 */
public class DoubanTokenBean {
	public String access_token = "";
	public long expires_time;
}
