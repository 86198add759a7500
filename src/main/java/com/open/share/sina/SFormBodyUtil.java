package com.open.share.sina;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * multipart/form-data请求体：各参数一段，imgPath不为null时图片作为"pic"一段；Content-Type头加入headers。
 */
public class SFormBodyUtil {
	private static final String BOUNDARY = "----OpenShareFormBoundary";

	public static byte[] getData(List<BasicNameValuePair> headers, List<BasicNameValuePair> params, String imgPath) {
		headers.add(new BasicNameValuePair("Content-Type", "multipart/form-data; boundary=" + BOUNDARY));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (BasicNameValuePair pair : params) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getName()
						+ "\"\r\n\r\n" + (pair.getValue() == null ? "" : pair.getValue()) + "\r\n").getBytes("UTF-8"));
			}
			if (imgPath != null) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"pic.jpg\""
						+ "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(imgPath);
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				in.close();
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
}
