package com.open.share.interfaces;

import android.app.Activity;

/**
 * 一个分享站点：授权（打开授权页，结果以com.open.share.auth广播返回）。
 */
public interface IShare {
	void authorize(int requestCode, Activity activity);
}
