package com.open.share.utils;

import android.util.Log;

public class LogUtil {
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
