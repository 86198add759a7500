package com.open.share.net;

/**
 * 站点接口的结果：ret为0表示成功，否则errcode/errmsg为站点给的错误；backObj为附带的数据。
 */
public class OpenResponse {
	public int ret;
	public int errcode;
	public String errmsg;
	public Object backObj;
}
