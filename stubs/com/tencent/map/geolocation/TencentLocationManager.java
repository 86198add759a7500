package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Tencent location SDK (not served), over Android's LocationManager: reports the
 * newest last known fix of the system's providers, with province, city and district from
 * Android's Geocoder when the request asks for the administrative area.
 */
public class TencentLocationManager {
	private final Context context;

	private TencentLocationManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static TencentLocationManager getInstance(Context context) {
		return new TencentLocationManager(context);
	}

	public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			listener.onLocationChanged(null, TencentLocation.ERROR_NETWORK, e.getMessage());
			return 1;
		}
		if (best == null) {
			listener.onLocationChanged(null, TencentLocation.ERROR_NETWORK, "no location");
			return 0;
		}
		Address address = null;
		if (request.getRequestLevel() == TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(best.getLatitude(),
						best.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					address = found.get(0);
				}
			} catch (Exception e) {
				// The place stays without names.
			}
		}
		final Location fix = best;
		final Address place = address;
		listener.onLocationChanged(new TencentLocation() {
			public String getProvince() {
				return place == null ? null : place.getAdminArea();
			}

			public String getCity() {
				return place == null ? null : place.getLocality();
			}

			public String getDistrict() {
				return place == null ? null : place.getSubLocality();
			}

			public double getLatitude() {
				return fix.getLatitude();
			}

			public double getLongitude() {
				return fix.getLongitude();
			}
		}, TencentLocation.ERROR_OK, "");
		return 0;
	}

	/** Nothing to unregister: each request reports one fix and keeps no listener. */
	public void removeUpdates(TencentLocationListener listener) {
	}
}
