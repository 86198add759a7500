// Stand-in for the Baidu location SDK: reports the location the system's LocationManager last
// knew (newest of all providers) to the registered listeners on the main thread, once per start()
// and then every scan span while started. Without a known location (or permission) it reports a
// BDLocation of type TypeNone. It never asks the system for new fixes. When the option asks for
// the address, Android's Geocoder names the fix's place (province, city, district, street).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            BDLocation location = lastKnown();
            for (BDAbstractLocationListener l : new ArrayList<>(listeners)) {
                l.onReceiveLocation(location);
            }
            if (started && option.getScanSpan() > 0) {
                handler.postDelayed(this, option.getScanSpan());
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Older listeners get the same fixes through an adapter. */
    private final java.util.Map<BDLocationListener, BDAbstractLocationListener> adapters = new java.util.HashMap<>();

    public void registerLocationListener(final BDLocationListener listener) {
        BDAbstractLocationListener adapter = new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                listener.onReceiveLocation(location);
            }
        };
        adapters.put(listener, adapter);
        listeners.add(adapter);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(adapters.remove(listener));
    }

    /** Reports once more while started. */
    public void requestLocation() {
        if (started) handler.post(report);
    }

    public void start() {
        started = true;
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    private BDLocation lastKnown() {
        BDLocation result = new BDLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return result;
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location l;
            try {
                l = manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                continue;
            }
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        if (best != null) {
            result.locType = LocationManager.GPS_PROVIDER.equals(best.getProvider())
                    ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
            result.latitude = best.getLatitude();
            result.longitude = best.getLongitude();
            result.radius = best.getAccuracy();
            if (option.needAddress && Geocoder.isPresent()) {
                try {
                    List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(best.getLatitude(),
                            best.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        Address place = found.get(0);
                        result.province = place.getAdminArea();
                        result.city = place.getLocality();
                        result.district = place.getSubLocality();
                        result.street = place.getThoroughfare();
                        result.addrStr = place.getAddressLine(0);
                    }
                } catch (Exception e) {
                    // The place stays without names.
                }
            }
        }
        return result;
    }
}
