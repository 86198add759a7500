package com.brivitor.earthquakewarning.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.AlertActivity;
import com.brivitor.earthquakewarning.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkAlertTest {

    @Test
    public void losingTheNetworkAlertsThroughAlertActivityAfterTheChosenDelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Util.getPref(app).edit().putBoolean("PREF_KEY_OPEN_NETWORK_ALERT", true)
                .putInt("PREF_KEY_ALERT_TIME_INTERVAL_INDEX", 0).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The status bar notice turns to "disconnected", and the network alert starts.
        Intent foreground = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), foreground.getComponent().getClassName());
        ForegroundService notice = Robolectric.buildService(ForegroundService.class, foreground)
                .create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.disconnected), shadowOf(shadowOf(notice).getLastForegroundNotification())
                .getContentText());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetworkAlertService.class.getName(), started.getComponent().getClassName());

        long before = System.currentTimeMillis();
        Robolectric.buildService(NetworkAlertService.class, started).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        long delay = alarm.getTriggerAtMs() - before;
        assertTrue("delay " + delay, delay >= 600000 && delay < 601000);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(4, alert.getIntExtra("com.brivitor.EXTRA_ALERT_TYPE", 0));
        assertTrue(alert.getBooleanExtra("EXTRA_IS_NETWORK_USELESS", false));
    }
}
