package com.brivitor.earthquakewarning.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.brivitor.earthquakewarning.services.WorkServiceTest;
import com.brivitor.earthquakewarning.util.LocationRunnable;
import com.brivitor.earthquakewarning.util.Util;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void eachLocatingRunStoresTheFixAndTellsTheScreens() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, WorkServiceTest.fix(30.64, 104.04));
        // Robolectric's Geocoder names no place here: the fix is stored without names.
        Util.getPref(app).edit().putString("province", "old").commit();

        new LocationRunnable(app).run();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(null, Util.getPref(app).getString("province", null));
        assertEquals(30.64f, Util.getPref(app).getFloat("lat", 0), 0.001f);
        assertEquals(104.04f, Util.getPref(app).getFloat("long", 0), 0.001f);
        assertEquals("com.brivitor.ACTION_LOCATION_SUCCESS",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }
}
