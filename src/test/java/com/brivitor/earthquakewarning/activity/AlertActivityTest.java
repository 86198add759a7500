package com.brivitor.earthquakewarning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.service.UpdateService;
import com.brivitor.earthquakewarning.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void before() throws Exception {
        Util.getPref(app).edit().clear().commit();
        MainTabActivityTest.quietPush(app);
    }

    @After
    public void after() throws Exception {
        MainTabActivityTest.stopPush(app);
    }

    private AlertActivity activity;

    private AlertDialog alert(int type, int uploadType) {
        activity = Robolectric.buildActivity(AlertActivity.class, new Intent(app, AlertActivity.class)
                .putExtra("com.brivitor.EXTRA_ALERT_TYPE", type)
                .putExtra("com.brivitor.EXTRA_ALERT_DETAIL", "detail " + type)
                .putExtra("com.brivitor.EXTRA_DISASTER_UPLOAD_TYPE", uploadType)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachAlertTypeLeadsWhereItSays() {
        AlertDialog notice = alert(0, 1);
        assertEquals("detail 0", message(notice));
        Intent main = ok(notice);
        assertEquals(FirstLaunchActivity.class.getName(), main.getComponent().getClassName());
        FirstLaunchActivity splash = Robolectric.buildActivity(FirstLaunchActivity.class, main).setup().get();
        Intent tabs = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());
        MainTabActivity tabActivity = MainTabActivityTest.start(tabs);
        assertEquals(1, ((ViewPager) tabActivity.findViewById(R.id.pager)).getCurrentItem());

        assertEquals(DangerSurveyActivity.class.getName(), ok(alert(1, 2)).getComponent().getClassName());
        Intent upload = ok(alert(1, 1));
        assertEquals("com.brivitor.earthquake.ACTION_IS_MAIN_START_FORM_COLLECTION", upload.getAction());
        assertEquals(FeedbackActivity.class.getName(), ok(alert(3, 1)).getComponent().getClassName());

        Util.getPref(app).edit().putInt("PREF_KEY_ALERT_TIME_INTERVAL_INDEX", 2).commit();
        AlertDialog network = alert(4, 1);
        assertTrue(message(network).contains(app.getResources().getStringArray(R.array.time_interval)[2]));
        app.sendBroadcast(new Intent(AlertActivity.ACTION_NETWORK_RESUME));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUpdateOffersItsDownload() {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, new Intent(app, UpdateActivity.class)
                .putExtra("com.brivitor.earthquakewarning.UpdateService.URL", "http://127.0.0.1:1/app.apk")
                .putExtra("VERSION_CONTENT", "new version")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("new version", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog methods = (AlertDialog) ShadowDialog.getLatestDialog();
        methods.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/app.apk", download.getStringExtra("com.brivitor.earthquakewarning.UpdateService.URL"));
        assertTrue(update.isFinishing());

        UpdateActivity nothing = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertTrue(nothing.isFinishing());
    }
}
