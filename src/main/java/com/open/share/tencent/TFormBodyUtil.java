package com.open.share.tencent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * application/x-www-form-urlencoded请求体；Content-Type头加入headers。
 */
public class TFormBodyUtil {
	public static byte[] getPostData(List<BasicNameValuePair> headers, List<BasicNameValuePair> params) {
		headers.add(new BasicNameValuePair("Content-Type", "application/x-www-form-urlencoded"));
		StringBuilder body = new StringBuilder();
		try {
			for (BasicNameValuePair pair : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			return body.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new byte[0];
		}
	}
}
