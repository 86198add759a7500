package com.open.share.sina;

/**
 * 授权信息，由SharedPreferenceUtil按字段名存取。
 */
public class SinaTokenBean {
	public String access_token = "";
	public String uid = "";
	public long expires_time;
}
