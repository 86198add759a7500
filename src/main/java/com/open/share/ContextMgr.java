package com.open.share;

import android.content.Context;

/**
 * 分享SDK使用的全局Context（保存应用Context）。
 */
public class ContextMgr {
	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
