package com.brivitor.earthquakewarning.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brivitor.earthquakewarning.util.Util;

import localserver.SntpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NTPServiceTest {
    private static final String OFFSET_KEY = "PREF_KEY_TIME_AHEAD_OF_NTP_TIME_IN_MILLISECONDS";
    private SntpServer server;

    @Before
    public void setUp() throws Exception {
        // The time server's clock runs 90 s behind this machine's: the device is 90 s ahead.
        server = new SntpServer(0, -90000);
        System.setProperty("brivitor.addresses", "203.0.113.10:123=127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("brivitor.addresses");
    }

    @Test
    public void aTimeSettingChangeSynchronisesAndStoresTheOffsetFromTheTimeServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.getPref(app).edit().putBoolean("PREF_KEY_NEED_SYNCHRONIZATION", true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NTPService.class.getName(), started.getComponent().getClassName());
        assertTrue(!Util.getPref(app).contains("PREF_KEY_NEED_SYNCHRONIZATION"));

        Robolectric.buildService(NTPService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !Util.getPref(app).contains(OFFSET_KEY); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        long offset = Util.getPref(app).getLong(OFFSET_KEY, 0);
        assertTrue("offset " + offset, Math.abs(offset - 90000) < 1000);
        assertTrue(Math.abs(Util.getCalibratedTime(app) - (System.currentTimeMillis() - 90000)) < 1000);
        // Each synchronisation then re-sends the reports kept while offline.
        assertEquals(ReUploadDisasterDataService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
