package com.brivitor.earthquakewarning.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.brivitor.earthquakewarning.database.DBOpenHelper;
import com.brivitor.earthquakewarning.database.DatabaseManager;
import com.brivitor.earthquakewarning.domain.AlertItem;
import com.brivitor.earthquakewarning.domain.AlertItemStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CountDownServiceTest {
    private Application app;
    private final List<Integer> ticks = new ArrayList<>();
    private boolean ended;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] {DBOpenHelper.class, DatabaseManager.class, AlertItemStore.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // Each tone (dingdong, then the level's countdown voice) plays one second here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(CountDownService.ACTION_ON_TICK);
        filter.addAction(CountDownService.ACTION_END);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (CountDownService.ACTION_END.equals(intent.getAction())) {
                    ended = true;
                } else {
                    ticks.add(intent.getIntExtra(CountDownService.EXTRA_KEY_TIME_LEFT_IN_SECONDS, 99));
                }
            }
        }, filter);
    }

    private void runFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A pushed warning, as PushReceiver starts the service with it. */
    private Intent warning(long eventId, float intensity, long millis) {
        return new Intent(app, CountDownService.class)
                .putExtra("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", eventId)
                .putExtra("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", 1)
                .putExtra("com.brivitor.earthquakewarning.PushReceiver.epic", "Sichuan")
                .putExtra("com.brivitor.earthquakewarning.PushReceiver.intensity", intensity)
                .putExtra("com.brivitor.earthquake.EXTRA_KEY_MILLISECONDS", millis);
    }

    @Test
    public void aWarningCountsDownEachSecondAndEndsAfterTheCountdown() {
        ServiceController<CountDownService> controller = Robolectric.buildService(CountDownService.class,
                warning(7L, 4.0f, 3000L));
        CountDownService service = controller.create().startCommand(0, 1).get();
        CountDownService.LocalBinder binder = (CountDownService.LocalBinder) service.onBind(null);
        assertEquals(3, binder.getTimeLeftInSeconds());
        assertEquals(1, binder.getCount());

        runFor(3100);
        assertEquals(List.of(2, 1, 0), ticks);
        assertFalse(ended);

        // The timer runs on 4 s past zero, showing -1, then ends the countdown.
        runFor(4500);
        assertEquals(Integer.valueOf(-1), ticks.get(ticks.size() - 1));
        assertTrue(ended);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aNewerWarningKeepsCountingWhenTheEarlierOnesTenSecondEndComes() throws Exception {
        // The earlier warning's sound and service are to end 10 s after it came.
        ServiceController<CountDownService> controller = Robolectric.buildService(CountDownService.class,
                warning(7L, 3.0f, 3000L).putExtra("com.brivitor.earthquakewarning.PushReceiver.advance", true)
                        .putExtra("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION", true));
        CountDownService service = controller.create().startCommand(0, 1).get();
        controller.withIntent(warning(9L, 5.0f, 30000L)).startCommand(0, 2);
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ended);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aReplayShowsEachReportWithTheTimeItWasReceived() {
        AlertItemStore store = AlertItemStore.sharedInstance(app);
        for (int report = 1; report <= 2; report++) {
            Bundle bundle = new Bundle();
            bundle.putLong("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", 8);
            bundle.putBoolean("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION", report == 1);
            bundle.putLong("com.brivitor.earthquakewarning.PushReceiver.time", 1000000L);
            bundle.putLong("com.brivitor.earthquakewarning.PushReceiver.timeSent", 1000000L + report * 2000);
            bundle.putLong("com.brivitor.earthquakewarning.PushReceiver.recv", 1000000L + report * 2000 + 700);
            bundle.putFloat("com.brivitor.earthquakewarning.PushReceiver.intensity", 2.0f + report);
            bundle.putInt("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", report);
            bundle.putInt("com.brivitor.earthquakewarning.PushReceiver.wt", 6 - report * 2);
            store.createAlertSubitem(bundle);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertItem item = store.getItems().get(0);
        assertEquals(2, item.getSubitems().size());

        CountDownService service = Robolectric.buildService(CountDownService.class,
                new Intent(app, CountDownService.class)
                        .putExtra("com.brivitor.earthquakewarning.PushReceiver.city", "Chengdu")
                        .putExtra("com.brivitor.earthquakewarning.PushReceiver.wt", new int[] {4, 2})
                        .putExtra("com.brivitor.earthquakewarning.PushReceiver.tsd", new long[] {0, 2000})
                        .putExtra("com.brivitor.earthquakewarning.PushReceiver.si", 0)
                        .putExtra("com.brivitor.earthquakewarning.PushReceiver.TIME_SPAN", 4000L))
                .create().startCommand(0, 1).get();
        CountDownService.LocalBinder binder = (CountDownService.LocalBinder) service.onBind(null);
        assertEquals(4, binder.getTimeLeftInSeconds());
        assertEquals(Long.valueOf(1002700L), binder.getReceivedTime().get(0));

        // At 2 s the second report takes over with its own warning time.
        runFor(2100);
        assertEquals(List.of(3, 2, 2), ticks);
        assertEquals(Integer.valueOf(2), binder.getReportNumber().get(0));
        assertEquals(Long.valueOf(1004700L), binder.getReceivedTime().get(0));

        runFor(4500);
        assertTrue(ended);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aWarningDuringAReplayTakesItsPlace() {
        Bundle bundle = new Bundle();
        bundle.putLong("com.brivitor.earthquakewarning.EXTRA_KEY_EVENT_ID", 8);
        bundle.putBoolean("com.brivitor.earthquake.EXTRA_KEY_REQUIRE_ITEM_CREATION", true);
        bundle.putInt("com.brivitor.earthquake.EXTRA_KEY_REPORT_NUMBER", 1);
        AlertItemStore.sharedInstance(app).createAlertSubitem(bundle);
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<CountDownService> controller = Robolectric.buildService(CountDownService.class,
                new Intent(app, CountDownService.class)
                        .putExtra("com.brivitor.earthquakewarning.PushReceiver.city", "Chengdu")
                        .putExtra("com.brivitor.earthquakewarning.PushReceiver.wt", new int[] {4})
                        .putExtra("com.brivitor.earthquakewarning.PushReceiver.tsd", new long[] {0}));
        CountDownService service = controller.create().startCommand(0, 1).get();

        controller.withIntent(warning(7L, 4.0f, 3000L)).startCommand(0, 2);
        CountDownService.LocalBinder binder = (CountDownService.LocalBinder) service.onBind(null);
        assertEquals(1, binder.getCount());
        assertEquals(List.of("Sichuan"), binder.getEpicenter());
        assertEquals(3, binder.getTimeLeftInSeconds());
    }
}
