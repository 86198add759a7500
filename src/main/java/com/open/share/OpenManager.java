package com.open.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 各站点授权信息：每个站点（1新浪，2腾讯，4豆瓣，5人人）的token存在各自的SharedPreferences里。
 */
public class OpenManager {
	private static OpenManager instance = new OpenManager();

	public static OpenManager getInstatnce() {
		return instance;
	}

	public String getSpName(int destType) {
		return "com.open.share.token." + destType;
	}

	/** 有token且未过期（expires_time为0表示不过期）。 */
	public boolean isVaild(int destType, Context context) {
		SharedPreferences sp = context.getSharedPreferences(getSpName(destType), Context.MODE_PRIVATE);
		long expires = sp.getLong("expires_time", 0);
		return !TextUtils.isEmpty(sp.getString("access_token", ""))
				&& (expires == 0 || expires > System.currentTimeMillis());
	}
}
