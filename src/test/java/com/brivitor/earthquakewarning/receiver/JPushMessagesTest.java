package com.brivitor.earthquakewarning.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.brivitor.earthquakewarning.activity.UpdateActivity;
import com.brivitor.earthquakewarning.transport.TransportService;
import com.brivitor.earthquakewarning.util.Util;

import java.util.Random;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JPush messages through PushReceiver. */
@RunWith(RobolectricTestRunner.class)
public class JPushMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() {
        Util.getPref(app).edit().clear().putString("username", "13800000000").putString("password", "secret")
                .putString("udid", "13800000000_1").commit();
    }

    private void message(String contentType, String text) {
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_CONTENT_TYPE, contentType).putExtra(JPushInterface.EXTRA_MESSAGE, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aForcedLogoutClearsTheCredentials() {
        message("1", "您的账号已在另一台手机登录");
        assertNull(Util.getPref(app).getString("password", null));
        assertNull(Util.getPref(app).getString("udid", null));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("您的账号已在另一台手机登录",
                shadowOf(shadowOf(notifications).getNotification(3)).getContentText().toString());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> PushReceiver.ACTION_KICKED_OFFLINE.equals(i.getAction())));
        // With the password gone, later messages are dropped.
        message("2", "");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aTransportRestartLogsInAgainWithTheStoredCredentials() {
        message("2", "");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TransportService.class.getName(), started.getComponent().getClassName());
        assertEquals("13800000000", started.getStringExtra("username"));
        assertEquals("secret", started.getStringExtra("password"));
    }

    @Test
    public void anAlertNotMadeWithTheCodesKeyIsRefusedWithoutHarm() {
        byte[] forged = new byte[512];
        new Random(1).nextBytes(forged);
        forged[0] = 0x01;
        message("0", Base64.encodeToString(forged, Base64.DEFAULT));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("secret", Util.getPref(app).getString("password", null));
    }

    @Test
    public void anOpenedUpdateNotificationOffersTheUpdate() {
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA,
                "{\"Type\":2,\"Content\":\"修复了若干问题\",\"Link\":\"http://127.0.0.1/app.apk\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, started).setup().get();
        assertFalse(update.isFinishing());
    }
}
