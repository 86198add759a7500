package com.brivitor.earthquakewarning.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.brivitor.earthquakewarning.util.Util;

import localserver.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TransportService's TCP login against the login server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransportLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoginServer();
        server.addUser("13800000000", "secret");
        System.setProperty("brivitor.addresses", server.addressSetting());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Util.getPref(app).edit().clear().commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("brivitor.addresses");
    }

    private int login(String username, String password) {
        shadowOf(app).clearBroadcastIntents();
        Robolectric.setupService(TransportService.class).onHandleIntent(new Intent(app, TransportService.class)
                .putExtra("username", username).putExtra("password", password));
        Intent result = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (TransportService.ACTION_LOGIN_RESULT.equals(intent.getAction())) result = intent;
        }
        return result.getIntExtra("responseCode", TransportService.LOGIN_RESPONSE_CODE_FAIL);
    }

    @Test
    public void theRightPasswordLogsInAndKeepsWhatTheServerSends() {
        server.signature = "四川省地震局";
        server.tags = "chengdu,sichuan";
        assertEquals(TransportService.LOGIN_RESPONSE_CODE_SUCCESS, login("13800000000", "secret"));
        assertEquals("13800000000_" + Util.getIMEI(app), Util.getPref(app).getString("udid", null));
        assertEquals("四川省地震局", Util.getPref(app).getString("signature", null));
        assertEquals("chengdu,sichuan", Util.getPref(app).getString("PREF_KEY_TAGS", null));
    }

    @Test
    public void theServerCodesRefuseTheLogin() throws Exception {
        assertEquals(TransportService.LOGIN_RESPONSE_CODE_AUTH_FAIL, login("13800000000", "wrong"));
        assertEquals(TransportService.LOGIN_RESPONSE_CODE_USER_DOES_NOT_EXIST, login("13900000000", "secret"));
        assertNull(Util.getPref(app).getString("udid", null));
        server.stop();
        assertEquals(TransportService.LOGIN_RESPONSE_CODE_FAIL, login("13800000000", "secret"));
    }
}
