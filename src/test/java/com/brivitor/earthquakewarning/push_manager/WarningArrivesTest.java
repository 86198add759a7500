package com.brivitor.earthquakewarning.push_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activities.floatview.QuakeActivity;
import com.brivitor.earthquakewarning.activities.home.HomeActivity;
import com.brivitor.earthquakewarning.activities.home.fragments.home.HomeFragment;
import com.brivitor.earthquakewarning.activities.home.fragments.home.list.WarningListFragment;
import com.brivitor.earthquakewarning.db.MhDatebase;
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity;
import com.brivitor.earthquakewarning.utils.CalcCountdown;
import com.brivitor.earthquakewarning.utils.EarthquakeUtils;
import com.brivitor.earthquakewarning.utils.PreferencesHelper;
import com.xiaomi.mipush.sdk.MiPushClient;

import com.blankj.utilcode.util.TimeUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WarningArrivesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private final TestScheduler clock = new TestScheduler();

    @Before
    public void freshSingletons() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        for (Class<?> type : new Class<?>[]{MhDatebase.class, IPushManager.Companion.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PreferencesHelper.INSTANCE.putFloat("latitude", 30.0f);
        PreferencesHelper.INSTANCE.putFloat("longitude", 104.0f);
        PreferencesHelper.INSTANCE.putString("location", "成都");
        PreferencesHelper.INSTANCE.putFloat("dayMagnitude", 4f);
        PreferencesHelper.INSTANCE.putFloat("dayIntensity", 2f);
        PreferencesHelper.INSTANCE.putFloat("nightMagnitude", 4f);
        PreferencesHelper.INSTANCE.putFloat("nightIntensity", 3f);
    }

    @After
    public void realSchedulers() {
        RxJavaPlugins.reset();
    }

    private void tick(long seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(long eventId, double magnitude, double latitude, double longitude, long startAt, long updateAt) {
        return "{\"eventId\":" + eventId + ",\"updates\":1,\"longitude\":" + longitude + ",\"latitude\":" + latitude
                + ",\"epicenter\":\"四川某地\",\"depth\":10,\"magnitude\":" + magnitude
                + ",\"startAt\":" + startAt + ",\"updateAt\":" + updateAt + "}";
    }

    @Test
    public void aWarningAboveTheThresholdsOpensTheCountdownAndIsStored() {
        long now = System.currentTimeMillis();
        MiPushClient.pushPassThrough(app, message(42, 6.5, 30.5, 104.5, now - 3000, now));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QuakeActivity.class.getName(), started.getComponent().getClassName());
        EarthquakeEntity sent = started.getParcelableExtra("entity");
        float distance = CalcCountdown.distance(30.0f, 104.0f, 30.5f, 104.5f);
        int theory = EarthquakeUtils.INSTANCE.getTheoryCountdown(
                CalcCountdown.getCountDownSeconds(10f, distance), now - 3000, now);
        assertTrue(sent.getCurDelay() <= 1);
        int countdown = theory - sent.getCurDelay();
        assertEquals(Integer.valueOf(countdown), sent.getCurCountdown());
        assertEquals(0, started.getIntExtra("strategy", -1));

        List<EarthquakeEntity> rows = MhDatebase.Companion.getInstance(app).earthquakeDao().getAllById(42);
        assertEquals(1, rows.size());
        assertEquals(Integer.valueOf(countdown), rows.get(0).getCurCountdown());
        assertEquals("成都", rows.get(0).getCurLocation());

        QuakeActivity quake = Robolectric.buildActivity(QuakeActivity.class, started).setup().get();
        assertEquals(String.valueOf(countdown), ((TextView) quake.findViewById(R.id.quake_tvCountdown)).getText().toString());
        assertTrue(((TextView) quake.findViewById(R.id.quake_tvDistance)).getText().toString()
                .contains(String.valueOf(Math.round(distance))));
        tick(0);
        assertEquals(String.valueOf(countdown), ((TextView) quake.findViewById(R.id.quake_tvCountdown)).getText().toString());
        assertEquals(3000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        tick(1);
        assertEquals(String.valueOf(countdown - 1), ((TextView) quake.findViewById(R.id.quake_tvCountdown)).getText().toString());
        tick(countdown - 1);
        assertEquals("地震横波已到达", ((TextView) quake.findViewById(R.id.quake_tvCountdown)).getText().toString());

        tick(9);
        assertEquals(View.VISIBLE, quake.findViewById(R.id.quake_icon_qr).getVisibility());
        assertTrue(((TextView) quake.findViewById(R.id.quake_tvLocation)).getText().toString().contains("四川某地附近6.5级左右地震"));
        tick(59);
        assertFalse(quake.isFinishing());
        tick(1);
        assertTrue(quake.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(quake).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstTapOnARedWarningSilencesItTheSecondClosesIt() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        long now = System.currentTimeMillis();
        MiPushClient.pushPassThrough(app, message(44, 5.5, 30.5, 104.5, now - 3000, now));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(0, started.getIntExtra("strategy", -1));
        QuakeActivity quake = Robolectric.buildActivity(QuakeActivity.class, started).setup().get();
        tick(0);
        View close = quake.findViewById(R.id.quake_btnClose);
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertEquals("已关闭预警声音", ShadowToast.getTextOfLatestToast());
        assertFalse(quake.isFinishing());
        close.performClick();
        assertEquals("已关闭预警弹窗", ShadowToast.getTextOfLatestToast());
        assertTrue(quake.isFinishing());
    }

    @Test
    public void aWarningBelowTheThresholdsOnlyRefreshesTheReceivedList() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        HomeFragment records = (HomeFragment) home.getMFragments().get(0);
        ViewPager lists = records.getView().findViewById(R.id.fragment_home_viewPager);
        lists.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lists.getCurrentItem()); // the received list, loaded empty, turns to the first

        long now = System.currentTimeMillis();
        MiPushClient.pushPassThrough(app, message(43, 3.0, 39.9, 116.4, now - 3000, now));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedActivity());
        List<EarthquakeEntity> rows = MhDatebase.Companion.getInstance(app).earthquakeDao().getAllById(43);
        assertEquals(1, rows.size());
        assertEquals(Integer.valueOf(2), rows.get(0).getCurStrategy());
        assertEquals(1, lists.getCurrentItem());
        RecyclerView received = ((WarningListFragment) records.getFragments().get(1)).getView()
                .findViewById(R.id.fragment_warningList_recyclerView);
        assertEquals(2, received.getAdapter().getItemCount());
    }

    @Test
    public void dayRunsFromEightToTwentyAndEachHalfHasItsThresholds() {
        PreferencesHelper.INSTANCE.putFloat("dayMagnitude", 4f);
        PreferencesHelper.INSTANCE.putFloat("dayIntensity", 2f);
        PreferencesHelper.INSTANCE.putFloat("nightMagnitude", 6f);
        PreferencesHelper.INSTANCE.putFloat("nightIntensity", 8f);
        SimpleDateFormat clock = TimeUtils.getSafeDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone zone = clock.getTimeZone();
        int[] hours = {7, 8, 19, 20};
        int[] strategies = {2, 0, 0, 2};
        try {
            for (int i = 0; i < hours.length; i++) {
                long now = System.currentTimeMillis();
                long utcHour = now / 3600_000 % 24;
                clock.setTimeZone(new SimpleTimeZone((int) ((hours[i] - utcHour) * 3600_000), "test"));
                MiPushClient.pushPassThrough(app, message(80 + i, 5.0, 30.2, 104.2, now - 3000, now));
                shadowOf(Looper.getMainLooper()).idle();
                EarthquakeEntity row = MhDatebase.Companion.getInstance(app).earthquakeDao().getAllById(80 + i).get(0);
                assertEquals("hour " + hours[i], Integer.valueOf(strategies[i]), row.getCurStrategy());
                assertEquals(Float.valueOf(strategies[i] == 0 ? 4f : 6f), row.getThresholdMagnitude());
            }
        } finally {
            clock.setTimeZone(zone);
        }
    }
}
