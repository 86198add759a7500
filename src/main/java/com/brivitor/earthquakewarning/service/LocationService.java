/*
 * Gets the device location from the Tencent location SDK and caches it in the app's shared
 * preferences. Each onStartCommand registers this service as the update listener.
 * onLocationChanged saves the province, city, district, latitude and longitude, then sends the
 * broadcast com.brivitor.ACTION_LOCATION_SUCCESS so other components know fresh values are stored.
 * onDestroy unregisters the listener.
 */
package com.brivitor.earthquakewarning.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brivitor.earthquakewarning.util.Util;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationService extends Service implements TencentLocationListener {

	private Logger log;

	private TencentLocationManager mLocationManager;
	private TencentLocationRequest mLocationRequest;

	@Override
	public void onCreate()
	{
		super.onCreate();

		log = LoggerFactory.getLogger(LocationService.class);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Util.isConnected(LocationService.this);
		initTecentLocation();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		// Stays null if no start command ran, in which case there is nothing to unregister.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		super.onDestroy();
	}


	/**
	 * Runs on every start command, so each start creates a new request and registers this service
	 * as the listener again.
	 */
	private void initTecentLocation()
	{
		mLocationManager = TencentLocationManager.getInstance(this);
		mLocationRequest = TencentLocationRequest.create();
		// Asks for administrative-area names along with the coordinates, which is where the
		// province, city and district read in onLocationChanged come from.
		mLocationRequest.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
		mLocationManager.requestLocationUpdates(mLocationRequest, this);
	}

	@Override
	public void onLocationChanged(TencentLocation location, int error, String reason)
	{
		if (error == TencentLocation.ERROR_OK) {
			String province = location.getProvince();
			String city = location.getCity();
			String district = location.getDistrict();
			// Stored as float, which keeps about seven significant digits, roughly five decimal
			// places for a longitude above 100.
			float lat = (float) location.getLatitude();
			float longi = (float) location.getLongitude();
			log.info(String.format("定位成功：%s %s %s %f %f", province, city, district, lat, longi));
			// If any name is missing, the old names are removed instead of being left beside the
			// new coordinates; the coordinates are saved either way.
			if (province != null && city != null && district != null) {
				province = Util.deleteCharFromString(province, "省");
				city = Util.deleteCharFromString(city, "市");
				// Districts of two characters or fewer skip the suffix handling. A two-character
				// name is stored as received, while a three-character one goes through all three
				// calls.
				if (district.length() > 2) {
					district = Util.deleteCharFromString(district, "区");
					district = Util.deleteCharFromString(district, "县");
					district = Util.deleteCharFromString(district, "市");
				}
				// commit writes synchronously, so the broadcast below is sent only after the
				// values are in the preferences.
				Util.getPref(LocationService.this).edit().putString("province", province)
						.putString("city", city)
						.putString("district", district)
						.putFloat("lat", lat)
						.putFloat("long", longi)
						.commit();
			} else {
				Util.getPref(LocationService.this).edit().remove("province")
						.remove("city")
						.remove("district")
						.putFloat("lat", lat)
						.putFloat("long", longi).commit();
			}
			sendBroadcast(new Intent("com.brivitor.ACTION_LOCATION_SUCCESS"));
		} else {
			// On failure nothing is written and no broadcast is sent, so readers keep the last
			// stored location.
			log.error("定位失败:" + reason);
		}
	}

	@Override
	public void onStatusUpdate(String name, int status, String desc)
	{

	}
}
