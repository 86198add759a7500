/*
 * Holds a Tencent user's name and head value, both starting as empty strings.
 */
package com.open.share.tencent;

public class TenUserInfo {
	public String name="";
	public String head="";
}
