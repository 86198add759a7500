// Stand-in for the Baidu map SDK: looks a place up with Android's Geocoder on a background
// thread and hands the result to the listener on the main thread; without a geocoder on the
// device the result is RESULT_NOT_FOUND.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;
import java.util.Locale;

public class GeoCoder {
    private static android.content.Context context;
    private OnGetGeoCoderResultListener listener;

    /** Android's Geocoder needs a context: the one SDKInitializer is given. */
    public static void setContext(android.content.Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Starts the lookup; false when there is no listener to hand the result to. */
    public boolean geocode(final GeoCodeOption option) {
        if (listener == null) return false;
        final OnGetGeoCoderResultListener target = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GeoCodeResult result = new GeoCodeResult();
                if (context != null && Geocoder.isPresent()) {
                    try {
                        String name = (option.city == null ? "" : option.city)
                                + (option.address == null ? "" : option.address);
                        List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocationName(name, 1);
                        if (found != null && !found.isEmpty()) {
                            result.location = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
                            result.error = SearchResult.ERRORNO.NO_ERROR;
                        }
                    } catch (Exception e) {
                        // Not found.
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        target.onGetGeoCodeResult(result);
                    }
                });
            }
        }).start();
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
