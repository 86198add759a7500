/*
 * Holds a Douban user's name, which starts empty rather than null.
 */
package com.open.share.douban;

/**
 * 描述: 豆瓣用户信息
 */
public class DoubleUserInfo {

	public String name = "";

	public DoubleUserInfo() {
		
	}
}
