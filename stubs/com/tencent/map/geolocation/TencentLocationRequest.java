package com.tencent.map.geolocation;

/** Stand-in for the Tencent location SDK (not served): how much of the place to resolve. */
public class TencentLocationRequest {
	public static final int REQUEST_LEVEL_GEO = 0;
	public static final int REQUEST_LEVEL_ADMIN_AREA = 3;
	private int requestLevel = REQUEST_LEVEL_GEO;

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setRequestLevel(int level) {
		requestLevel = level;
		return this;
	}

	public int getRequestLevel() {
		return requestLevel;
	}
}
