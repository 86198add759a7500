package com.open.share.tencent;

/**
 * 授权信息，由SharedPreferenceUtil按字段名存取。
 */
public class TenTokenBean {
	public String access_token = "";
	public String openid = "";
	public long expires_time;
}
