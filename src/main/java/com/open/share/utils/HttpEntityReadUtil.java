package com.open.share.utils;

import java.io.UnsupportedEncodingException;

/**
 * 应答体（byte[]）转为UTF-8文本；没有应答为null。
 */
public class HttpEntityReadUtil {
	public static String getString(Object readObj) {
		if (!(readObj instanceof byte[])) {
			return null;
		}
		try {
			return new String((byte[]) readObj, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
