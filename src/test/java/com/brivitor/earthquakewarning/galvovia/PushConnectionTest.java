package com.brivitor.earthquakewarning.galvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.services.WorkServiceTest;
import com.brivitor.earthquakewarning.activity.AlertActivity;
import com.brivitor.earthquakewarning.activity.MainActivity;
import com.brivitor.earthquakewarning.activity.UpdateActivity;
import com.brivitor.earthquakewarning.receiver.NewPushReceiver;
import com.brivitor.earthquakewarning.service.CountDownService;
import com.brivitor.earthquakewarning.util.Util;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import galvovia.push.PushService;
import galvovia.sdk.Connection;
import galvovia.sdk.PushManager;
import galvovia.sdk.WorkThread;
import localserver.PushServer;
import localserver.UploadServer;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.slf4j.LoggerFactory;

/** The push connection of galvovia/sdk against the push server stand-in, and NewPushReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushConnectionTest.ChengduGeocoder.class)
public class PushConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;
    private SharedPreferences sdk;

    @Before
    public void setUp() throws Exception {
        server = new PushServer();
        server.addUser("13800000000", "secret");
        System.setProperty("brivitor.addresses", server.addressSetting());
        sdk = app.getSharedPreferences(Connection.tag, 0);
        sdk.edit().clear().commit();
        Util.getPref(app).edit().clear().commit();
        // The device stands near Chengdu.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, WorkServiceTest.fix(30.6, 104.0));
    }

    /** A geocoder on the device that names every place as Chengdu's Wuhou district. */
    @Implements(Geocoder.class)
    public static class ChengduGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAdminArea("四川省");
            address.setLocality("成都市");
            address.setSubLocality("武侯区");
            return Collections.singletonList(address);
        }
    }

    @After
    public void tearDown() throws Exception {
        Field instance = PushManager.class.getDeclaredField("instance_");
        instance.setAccessible(true);
        PushManager manager = (PushManager) instance.get(null);
        if (manager != null) {
            workThread(manager).destroyThread();
            Field timer = PushManager.class.getDeclaredField("heartbeatTimer_");
            timer.setAccessible(true);
            ((java.util.Timer) timer.get(manager)).cancel();
            instance.set(null, null);
        }
        server.stop();
        System.clearProperty("brivitor.addresses");
    }

    private static WorkThread workThread(PushManager manager) throws Exception {
        Field thread = PushManager.class.getDeclaredField("workThread_");
        thread.setAccessible(true);
        return (WorkThread) thread.get(manager);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void aQuakePushedByTheServerStartsTheCountdown() throws Exception {
        PushManager.getInstance(app).startService("13800000000", "secret");
        await(() -> server.clients() == 1);
        await(() -> lastBroadcast(NewPushReceiver.AUTHEN_RESULT) != null);
        assertEquals(app.getString(R.string.login_success),
                lastBroadcast(NewPushReceiver.AUTHEN_RESULT).getStringExtra(NewPushReceiver.AUTHEN_RETURN));
        // The place the SDK took reached the app's preferences through the location broadcast.
        assertEquals(30.6f, Util.getPref(app).getFloat("lat", 0), 0.001f);
        assertEquals("武侯", Util.getPref(app).getString("district", ""));

        long start = System.currentTimeMillis() - 3000;
        server.push(PushService.quake.newBuilder().setType(PushService.quake_type.EARLYWARNIGN)
                .setTimestamp(server.now()).setEventId(7001).setCount(1).setMagnitude(6.5f).setDepth(10)
                .setLoc(PushService.loc.newBuilder().setLatitude(31.0f).setLongitude(104.2f).setAddress("四川彭州"))
                .setStartTime(start).setUpdateTime(start + 2000).build());

        Intent countdown = null;
        for (int i = 0; i < 100 && countdown == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (CountDownService.class.getName().equals(started.getComponent().getClassName())) countdown = started;
            }
        }
        assertTrue(countdown != null);
        long received = countdown.getLongExtra("com.brivitor.earthquakewarning.PushReceiver.recv", 0);
        float distance = Util.distance(31.0f, 104.2f, 30.6f, 104.0f);
        long expected = ((long) (1000 * Util.getTravelTime(10f, distance)) + start - received) / 1000 * 1000;
        assertTrue(expected > 0);
        assertEquals(expected, countdown.getLongExtra("com.brivitor.earthquake.EXTRA_KEY_MILLISECONDS", -1));
        assertEquals(7001L, countdown.getLongExtra("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", 0));
        assertEquals("四川彭州", countdown.getStringExtra("com.brivitor.earthquakewarning.PushReceiver.epic"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The countdown service counts from that time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        CountDownService service = Robolectric.buildService(CountDownService.class, countdown).create().startCommand(0, 1).get();
        CountDownService.LocalBinder binder = (CountDownService.LocalBinder) service.onBind(countdown);
        assertEquals(expected / 1000, binder.getTimeLeftInSeconds());
        assertEquals("四川彭州", binder.getEpicenter().get(binder.getPeakEventIndex()));
        // The client answers the warning with its feedback.
        await(() -> server.received.stream().anyMatch(m -> m instanceof PushService.quake_feedback
                && ((PushService.quake_feedback) m).getEventId() == 7001));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        PushManager.getInstance(app).startService("13800000000", "wrong");
        await(() -> lastBroadcast(NewPushReceiver.AUTHEN_RESULT) != null);
        assertEquals("密码错误", lastBroadcast(NewPushReceiver.AUTHEN_RESULT).getStringExtra(NewPushReceiver.AUTHEN_RETURN));
        assertFalse(lastBroadcast(Connection.authen).getBooleanExtra("result", true));
        assertEquals(0, server.clients());
    }

    @Test
    public void aHeartbeatYieldsTheClockOffset() throws Exception {
        PushManager manager = PushManager.getInstance(app);
        manager.startService("13800000000", "secret");
        await(() -> server.clients() == 1);
        server.clockAhead = 60000;
        workThread(manager).notifyHeartbeat();
        await(() -> sdk.getLong("timeDifference", 0) < -50000);
        assertEquals(-60000, sdk.getLong("timeDifference", 0), 2000);
        assertTrue(server.received.stream().anyMatch(m -> m instanceof PushService.heartbeat
                && "成都市".equals(((PushService.heartbeat) m).getLoc().getCity())));
    }

    @Test
    public void theReconnectDelayGrows() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        for (int attempt = 1; attempt <= 2; attempt++) {
            sdk.edit().putString("androidIp", "127.0.0.1").putInt("androidPort", closed).commit();
            new Connection(app).loop();
            assertEquals(5000 * attempt, sdk.getInt("connectInterval", 0));
            // With no challenge received, the push address is dropped so the dispatcher is asked again.
            assertEquals("", sdk.getString("androidIp", null));
        }
    }
    @Test
    public void theLogAskedForReachesTheUploadServer() throws Exception {
        // Robolectric makes the manifest's receivers, whose loggers start logback-android, before a
        // test can mount the card: logback starts again as the app would with the card in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoggerContext logback = (LoggerContext) LoggerFactory.getILoggerFactory();
        logback.reset();
        new ContextInitializer(logback).autoConfig();
        UploadServer upload = UploadServer.start(0);
        System.setProperty("brivitor.addresses", server.addressSetting() + ",http://203.0.113.10:4000/=" + upload.base());
        PushManager.getInstance(app).startService("13800000000", "secret");
        await(() -> server.clients() == 1);
        server.push(PushService.upload_log.newBuilder().setTimestamp(server.now()).build());
        await(() -> upload.files().containsKey("13800000000.zip"));
        upload.stop();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.files().get("13800000000.zip")));
        assertEquals("sdk.txt", zip.getNextEntry().getName());
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("收到上传日志请求"));
    }

    @Test
    public void theServersOtherPushesReachTheirResults() throws Exception {
        PushManager.getInstance(app).startService("13800000000", "secret");
        await(() -> server.clients() == 1);
        List<Intent> services = new ArrayList<>(), activities = new ArrayList<>();
        long now = server.now();
        PushService.loc.Builder near = PushService.loc.newBuilder().setLatitude(31.0f).setLongitude(104.2f).setAddress("四川彭州");
        for (int update = 0; update < 3; update++) {
            server.push(PushService.seism.newBuilder().setSeismType("CC").setEventId(8001).setMagnitude(4.5f).setDepth(10)
                    .setLoc(near).setStartTime(now - 60000).setUpdateTime(now + update).build());
        }
        server.push(PushService.notice.newBuilder().setTimestamp(now).setContent("明日演练").setSignature("四川省地震局")
                .setDisplayMode("dialog").build());
        server.push(PushService.upgrade.newBuilder().setVersionNumber(2).setVersionString("2015.3.1")
                .setHttpLink("http://127.0.0.1/app.apk").setDescription("修复了若干问题").setDisplayMode("dialog").build());
        server.push(PushService.gather_disaster.newBuilder().setTimestamp(now).setType(PushService.gather_disaster.gather_type.FELT)
                .setEventId(8001).setMagnitude(4.5f).setDistance(100).setDescription("您是否感到震动？")
                .setDisplayMode("dialog").setLoc(near).build());
        server.push(PushService.addr_change.newBuilder().setRegisterAddress("http://127.0.0.1:12001/reg").build());
        server.push(PushService.advice_resp.newBuilder().setTimestamp(now).setContent("感谢您的反馈").setDisplayMode("notice").build());
        server.push(PushService.signature.newBuilder().setSign("四川省地震局 http://127.0.0.1/sc").build());
        await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) services.add(i);
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) activities.add(i);
            return activities.size() >= 3 && services.size() >= 4
                    && !Util.getPref(app).getString("com.brivitor.PRE_KEY_REGISTER_URL", "").isEmpty()
                    && Util.getPref(app).getBoolean("PREF_KEY_IS_RECV_SIGNATURE", false);
        });
        // Each update of the catalogue's event is kept as its own report.
        List<Integer> reports = new ArrayList<>();
        for (Intent service : services) {
            if (service.getIntExtra(NewPushReceiver.EXTRA_STORE_TYPE, -1) == NewPushReceiver.STORE_TYPE_ALERT) {
                reports.add(service.getIntExtra("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", 0));
            }
        }
        assertEquals(Arrays.asList(1, 2, 3), reports);
        assertTrue(services.stream().anyMatch(i -> i.getIntExtra(NewPushReceiver.EXTRA_STORE_TYPE, -1) == NewPushReceiver.STORE_TYPE_NOTIFI
                && "明日演练".equals(i.getStringExtra(NewPushReceiver.EXTRA_NOTIFI_DETAIL))
                && "四川省地震局".equals(i.getStringExtra(NewPushReceiver.EXTRA_NOTIFI_SIGNATURE))));
        assertTrue(activities.stream().anyMatch(i -> AlertActivity.class.getName().equals(i.getComponent().getClassName())
                && i.getIntExtra("com.brivitor.EXTRA_ALERT_TYPE", -1) == 0 && "明日演练".equals(i.getStringExtra("com.brivitor.EXTRA_ALERT_DETAIL"))));
        assertTrue(activities.stream().anyMatch(i -> UpdateActivity.class.getName().equals(i.getComponent().getClassName())
                && "http://127.0.0.1/app.apk".equals(i.getStringExtra("com.brivitor.earthquakewarning.UpdateService.URL"))));
        assertTrue(activities.stream().anyMatch(i -> AlertActivity.class.getName().equals(i.getComponent().getClassName())
                && i.getIntExtra("com.brivitor.EXTRA_ALERT_TYPE", -1) == 1 && "您是否感到震动？".equals(i.getStringExtra("com.brivitor.EXTRA_ALERT_DETAIL"))));
        assertEquals("http://127.0.0.1:12001/reg", Util.getPref(app).getString("com.brivitor.PRE_KEY_REGISTER_URL", ""));
        assertEquals("四川省地震局", Util.getPref(app).getString("signature", ""));
        assertEquals("http://127.0.0.1/sc", Util.getPref(app).getString("url", ""));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("感谢您的反馈", shadowOf(shadowOf(notifications).getNotification(4)).getContentText().toString());
        assertTrue(lastBroadcast("srvResponse") != null);
    }

    @Test
    public void aThreadStoppedWhileWaitingForTheNetworkEnds() throws Exception {
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WorkThread thread = new WorkThread(app);
        thread.start();
        Thread.sleep(300);
        thread.destroyThread();
        thread.join(3000);
        assertFalse(thread.isAlive());
    }
}
