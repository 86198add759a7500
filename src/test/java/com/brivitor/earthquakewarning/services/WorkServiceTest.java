package com.brivitor.earthquakewarning.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivitor.earthquakewarning.MyApp;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activities.floatview.QuakeActivity;
import com.brivitor.earthquakewarning.activities.home.HomeActivity;
import com.brivitor.earthquakewarning.activities.home.fragments.home.HomeFragment;
import com.brivitor.earthquakewarning.activities.upload.SurveyActivity;
import com.brivitor.earthquakewarning.db.MhDatebase;
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity;
import com.brivitor.earthquakewarning.push_manager.IPushManager;
import com.brivitor.earthquakewarning.utils.PreferencesHelper;
import com.brivitor.earthquakewarning.views.floatDialog.SurveyView;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class WorkServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{MhDatebase.class, IPushManager.Companion.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PreferencesHelper.INSTANCE.putFloat("latitude", 30.0f);
        PreferencesHelper.INSTANCE.putFloat("longitude", 104.0f);
        PreferencesHelper.INSTANCE.putString("location", "成都");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next QuakeActivity started, or null. */
    private Intent nextQuake() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (QuakeActivity.class.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    private static EarthquakeEntity report(long eventId, int updates, long realTime) {
        EarthquakeEntity entity = new EarthquakeEntity();
        entity.setEventId(eventId);
        entity.setUpdates(updates);
        entity.setLatitude(30.2f);
        entity.setLongitude(104.2f);
        entity.setDepth(10f);
        entity.setMagnitude(5.0f + updates / 10f);
        entity.setEpicenter("四川某地");
        entity.setStartAt(realTime - 5000);
        entity.setUpdateAt(realTime - 1000);
        entity.setRealTime(realTime);
        return entity;
    }

    /** A report as FloatManager stores it when it arrives. */
    private static EarthquakeEntity received(long eventId, int updates, long realTime) {
        EarthquakeEntity entity = report(eventId, updates, realTime);
        entity.setCurCountdown(5);
        entity.setCurDistance(28.9f);
        entity.setCurIntensity(4.5f);
        entity.setCurStrategy(0);
        entity.setCurLocation("成都");
        entity.setCurSignature("信息来源：测试");
        return entity;
    }

    @Test
    public void aReplayOpensTheCountdownForATypicalCaseAndForMyWarning() {
        long now = System.currentTimeMillis();
        ArrayList<EarthquakeEntity> typical = new ArrayList<>();
        typical.add(report(60, 1, now));
        typical.add(report(60, 2, now + 5000));
        Intent replayTypical = new Intent(app, WorkService.class).setAction(WorkService.Companion.getPlayback())
                .putExtra("playbacktype", 2).putParcelableArrayListExtra("list", typical);
        ServiceController<WorkService> service = Robolectric.buildService(WorkService.class, replayTypical)
                .create().startCommand(0, 1);
        idle();
        Intent first = nextQuake();
        assertTrue(first.getBooleanExtra("isPlayback", false));
        assertEquals(Long.valueOf(60), ((EarthquakeEntity) first.getParcelableExtra("entity")).getEventId());
        QuakeActivity quake = Robolectric.buildActivity(QuakeActivity.class, first).setup().get();
        assertEquals(View.VISIBLE, quake.findViewById(R.id.quake_tvCountdown).getVisibility());

        // my warning, two reports twenty seconds apart, replayed from the received list
        MhDatebase.Companion.getInstance(app).earthquakeDao().insert(received(61, 1, now));
        MhDatebase.Companion.getInstance(app).earthquakeDao().insert(received(61, 2, now + 20000));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        HomeFragment records = (HomeFragment) home.getMFragments().get(0);
        ViewPager lists = records.getView().findViewById(R.id.fragment_home_viewPager);
        lists.setCurrentItem(1);
        idle();
        RecyclerView received = records.getFragments().get(1).getView().findViewById(R.id.fragment_warningList_recyclerView);
        received.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        received.layout(0, 0, 1080, 1920);
        View replay = received.getChildAt(0).findViewById(R.id.itemFragmentWarningList_btn);
        assertEquals("回放", ((android.widget.TextView) replay).getText().toString());
        replay.performClick();
        Intent replayMine;
        do {
            replayMine = shadowOf(app).getNextStartedService();
        } while (!WorkService.Companion.getPlayback().equals(replayMine.getAction()));
        nextQuake();
        service.withIntent(replayMine).startCommand(0, 2);
        idle();
        Intent mine = nextQuake();
        EarthquakeEntity shown = mine.getParcelableExtra("entity");
        assertEquals(Long.valueOf(61), shown.getEventId());
        assertEquals(Integer.valueOf(1), shown.getUpdates());

        // the typical case's second report, five seconds on, no longer comes in between
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(nextQuake());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        shown = nextQuake().getParcelableExtra("entity");
        assertEquals(Long.valueOf(61), shown.getEventId());
        assertEquals(Integer.valueOf(2), shown.getUpdates());
    }

    @Test
    public void theSurveyAlarmAfterAWarningShowsTheSurveyThatOpensTheQuestionnaire() throws Exception {
        long now = System.currentTimeMillis();
        MiPushClient.pushPassThrough(app, "{\"eventId\":70,\"updates\":1,\"longitude\":104.3,\"latitude\":30.3,"
                + "\"epicenter\":\"四川某地\",\"depth\":10,\"magnitude\":6.0,\"startAt\":" + (now - 3000)
                + ",\"updateAt\":" + now + "}");
        idle();
        Robolectric.buildActivity(QuakeActivity.class, nextQuake()).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm survey = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.brivitor.survey".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) survey = alarm;
        }
        assertTrue(survey.getTriggerAtMs() >= now + 5 * 60 * 1000);
        survey.operation.send();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WorkService.Companion.getSurvey(), start.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        WorkService service = Robolectric.buildService(WorkService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        SurveyView view = null;
        for (View v : windows.getViews()) if (v instanceof SurveyView) view = (SurveyView) v;
        assertTrue(((android.widget.TextView) view.findViewById(R.id.floatSurvey_tvContent)).getText().toString()
                .contains("四川某地  6.0级地震"));

        view.findViewById(R.id.floatSurvey_btnConfirm).performClick();
        Intent questionnaire = shadowOf(app).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), questionnaire.getComponent().getClassName());
        assertEquals(70, questionnaire.getLongExtra("id", 0));
        assertFalse(windows.getViews().contains(view));
    }

    @Test
    public void theBackgroundServiceLocatesTwiceADayAndStopsOnlyWhenTold() throws Exception {
        MyApp.Companion.startServiceIfNeed(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WorkService.Companion.getBackground(), start.getAction());
        ServiceController<WorkService> controller = Robolectric.buildService(WorkService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("地震预警正在运行", shadowOf(notification).getContentTitle().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));

        ShadowAlarmManager.ScheduledAlarm locate = null, signature = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if ("com.brivitor.location".equals(action)) locate = alarm;
            if ("com.brivitor.signature".equals(action)) signature = alarm;
        }
        assertEquals(12 * 3600 * 1000L, locate.getIntervalMs());
        assertEquals(3600 * 1000L, signature.getIntervalMs());

        signature.operation.send();
        idle();
        assertEquals(WorkService.Companion.getSignature(), shadowOf(app).getNextStartedService().getAction());

        // the locate alarm takes one fix of the position the system holds
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(31.23, 121.47));
        locate.operation.send();
        idle();
        Intent locateCommand = shadowOf(app).getNextStartedService();
        assertEquals(WorkService.Companion.getLocate(), locateCommand.getAction());
        controller.withIntent(locateCommand).startCommand(0, 2);
        idle();
        assertEquals(31.23f, PreferencesHelper.INSTANCE.getFloat("latitude", 0f), 1e-4f);
        assertEquals(121.47f, PreferencesHelper.INSTANCE.getFloat("longitude", 0f), 1e-4f);
        assertTrue(PreferencesHelper.INSTANCE.getString("signature_result").startsWith("信息来源："));
        shadowOf(locations).simulateLocation(fix(39.9, 116.4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(31.23f, PreferencesHelper.INSTANCE.getFloat("latitude", 0f), 1e-4f);

        // destroyed by the system it starts again; told to STOP it stays stopped
        controller.destroy();
        assertEquals(WorkService.Companion.getBackground(), shadowOf(app).getNextStartedService().getAction());
        ServiceController<WorkService> again = Robolectric.buildService(WorkService.class, start).create().startCommand(0, 1);
        again.withIntent(new Intent(app, WorkService.class).setAction(WorkService.Companion.getSTOP())).startCommand(0, 2);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        again.destroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A GPS fix at the place, taken now. */
    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
