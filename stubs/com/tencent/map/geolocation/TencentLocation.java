package com.tencent.map.geolocation;

/** Stand-in for the Tencent location SDK (not served): a located place. */
public interface TencentLocation {
	int ERROR_OK = 0;
	int ERROR_NETWORK = 1;

	String getProvince();

	String getCity();

	String getDistrict();

	double getLatitude();

	double getLongitude();
}
