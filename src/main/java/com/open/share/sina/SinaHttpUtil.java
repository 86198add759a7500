package com.open.share.sina;

import com.brivitor.earthquakewarning.util.Util;
import com.open.share.net.NetRunnable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.message.BasicNameValuePair;

/**
 * 发送NetRunnable的请求（GET带reqGetParams，POST带reqPostDate），返回应答体，失败返回null。
 */
public class SinaHttpUtil {
	public static byte[] handleGet(NetRunnable request) {
		StringBuilder url = new StringBuilder(request.reqUrl);
		char sep = request.reqUrl.indexOf('?') < 0 ? '?' : '&';
		try {
			for (BasicNameValuePair pair : request.reqGetParams) {
				url.append(sep).append(pair.getName()).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				sep = '&';
			}
		} catch (Exception e) {
			return null;
		}
		return send(url.toString(), "GET", request);
	}

	public static byte[] handlePost(NetRunnable request) {
		return send(request.reqUrl, "POST", request);
	}

	private static byte[] send(String url, String method, NetRunnable request) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Util.address(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(method);
			for (BasicNameValuePair pair : request.reqHeards) {
				conn.setRequestProperty(pair.getName(), pair.getValue());
			}
			if ("POST".equals(method) && request.reqPostDate != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(request.reqPostDate);
				out.close();
			}
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while (in != null && (count = in.read(buffer)) > 0) {
				body.write(buffer, 0, count);
			}
			return body.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
